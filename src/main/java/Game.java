import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet that the phone launches. It loads group 0, then moves between numbered scenes with the
 * soft keys and plays the tone with 5. The scene is saved and comes back on the next start.
 */
public final class Game extends GameMidlet {
	
	private ResourceLoader loader;
	
	// bit n is set for key n while it is down, this frame and the last, so a hold acts once
	private int downKeys, lastDownKeys;
	
	public void onCreate() {
		loader = new GameLoader(canvas);
		canvas.startLoad(loader, 0);
	}
	
	public void onShow() {
		++stage.dirtyCount;
	}
	
	public void onHide() {
		canvas.stopSound();
	}
	
	public boolean onKeyHeld(int key) {
		downKeys |= 1 << key;
		if((lastDownKeys & (1 << key)) != 0) {
			return false;
		}
		if(key == 13) {
			pushHistory(peekHistory(0) + 1);
		}
		else if(key == 14) {
			// the first scene lies on the base entry, so going back from it quits
			if(peekHistory(1) == 0) {
				quit();
			}
			else {
				popHistory();
			}
		}
		else if(key == 5) {
			canvas.playSound(loader.getHandle(0));
		}
		else {
			return false;
		}
		return true;
	}
	
	public void onUpdate(int delta) {
		lastDownKeys = downKeys;
		downKeys = 0;
		// keep redrawing the progress while loading
		if(canvas.getLoadProgress() < 100) {
			++stage.dirtyCount;
		}
	}
	
	public void onRender() {
		Graphics g = stage.graphics;
		TextRenderer font = canvas.getFontFor(1);
		g.setColor(0);
		// scene 0 is the base entry: nothing is loaded yet
		if(peekHistory(0) == 0) {
			font.drawString(g, "Loading " + canvas.getLoadProgress() + "%", 2, 2, Graphics.LEFT | Graphics.TOP);
		}
		else {
			font.drawString(g, "Scene " + peekHistory(0), 2, 2, Graphics.LEFT | Graphics.TOP);
			AudioSlot text = loader.getCache(0);
			if(text != null) {
				font.drawString(g, new String(text.data), 2, 2 + font.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	public void onLoaded(ResourceLoader cache, int index) {
		canvas.setLabels("Next", "Back");
		byte[] data = loadRecord();
		pushHistory(data != null ? data[0] & 0xFF : 1);
	}
	
	public void onSceneChanged(int scene, int previous) {
		saveRecord(new byte[] {(byte)scene});
		++stage.dirtyCount;
	}
	
	public void onLeave(int scene) {
		canvas.stopSound();
	}
}
