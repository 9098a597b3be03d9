import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that runs the game loop on its own thread. Key state is kept as bitmasks in
 * which bit n stands for mapped key code n.
 */
public final class GameCanvas extends FullCanvas implements Runnable, SoundListener {
	
	// delay between frames,
	public int frameDelay = 33;
	// max elapsed millis per frame, system won't provide more than this
	public int maxFrameDelta = 200;
	private GameMidlet midlet;
	
	public Scene stage;
	private TextRenderer smallFont, mediumFont, largeFont;
	
	private ResourceLoader pendingLoader;
	private int pendingIndex = -1;
	
	// flag set to indicate that fact that a loader was launched but
	// hasn't started loading yet. Ignore this first update in queue
	private boolean loaderStarted;
	
	/**
	 * Bit i is set for key code i from mapKeyCode. Unmapped keys set bit 0, which the held loop
	 * never reports.
	 */
	private int heldKeys, pressedKeys, releasedKeys, tappedKeys;
	
	private int barHeight;
	
	private String leftLabel, rightLabel;
	
	private long lastFrameTime;
	private boolean firstStart;
	private boolean paused;
	
	private boolean quitRequested;
	
	private boolean wasHidden;
	
	private Vector sounds;
	private Sound currentSound;
	
	public GameCanvas(GameMidlet midlet) {
		super();
		this.midlet = midlet;
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		tappedKeys = 0;
		smallFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		mediumFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		largeFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
		
		barHeight = smallFont.getHeight();
		
		sounds = new Vector();
		
		quitRequested = false;
		firstStart = true;
	}
	
	public final void run() {
		try {
			while(true) {
				if(!paused) {
					// keep the backlight on at full level
					DeviceControl.setLights(0, 100);
					
					// keys that were both: pressed this frame and not released
					// are considered to be held
					heldKeys |= pressedKeys;
					pressedKeys = 0;
					// Codes 1 to 18 cover every mapped key. onKeyHeld fires on each frame a key is
					// down, and once for a tap.
					for(int i = 1; i < 19; ++i) {
						if((heldKeys & (1 << i)) != 0) {
							midlet.onKeyHeld(i);
						}
					}
					// keys that were released this
					// frame are no longer held
					heldKeys &= ~releasedKeys;
					releasedKeys = 0;
					// keys which were tapped last frame
					// have now been handled and can be cleared
					heldKeys &= ~tappedKeys;
					tappedKeys = 0;
					
					// once both update and render are done, handle quit request
					if(quitRequested) {
						// Leaving the loop ends the game thread, so no further updates or repaints
						// run.
						break;
					}
					
					// check work in progress
					processLoader();
					
					// measure elapsed time between 'update' calls
					// and throttle back to desired fps
					long now = System.currentTimeMillis();
					long diff = now - lastFrameTime;
					if(diff < frameDelay) {
						Thread.sleep(frameDelay - diff);
						now = System.currentTimeMillis();
						diff = now - lastFrameTime;
					}
					// A clock stepping back gives a negative diff. The update gets its magnitude
					// capped at maxFrameDelta, so a 500 ms stall reports 200.
					lastFrameTime = now;
					
					// frame elapsed
					midlet.onUpdate(Math.min(Math.abs((int)diff), maxFrameDelta));
					
					// repaint if anything changed
					if(stage.dirtyCount > 0) {
						repaint();
					}
				}
				// flush pending repaints
				serviceRepaints();
			}
		}
		catch(Exception e) {
			// Any exception from the loop tears the application down.
			e.printStackTrace();
			try {
				midlet.destroyApp(true);
			}
			catch(Exception x) {
			}
			midlet.notifyDestroyed();
			midlet = null;
		}
	}
	
	public final int screenWidth() {
		return getWidth();
	}
	
	public final int gameAreaHeight() {
		return getHeight() - barHeight;
	}
	
	public final int screenHeight() {
		return getHeight();
	}
	
	public final void setLabels(String left, String right) {
		leftLabel = left;
		rightLabel = right;
	}
	
	public final boolean isSoundEnabled() {
		return true;
	}
	
	public final boolean isVibraEnabled() {
		return true;
	}
	
	public final boolean isFlashEnabled() {
		return false;
	}
	
	public final int playSound(int handle) {
		try {
			// The handle comes from loadSound. A released handle holds null and an
			// out-of-range one throws, and both return 1.
			Sound sound = (Sound)sounds.elementAt(handle);
			sound.play(1);
			currentSound = sound;
		}
		catch(Exception e) {
			return 1;
		}
		return 0;
	}
	
	public final int stopSound() {
		if(currentSound != null) {
			currentSound.stop();
			currentSound = null;
		}
		return 0;
	}
	
	public final int loadSound(String path) {
		// A missing resource gives a null stream, so the read throws and -1 is returned.
		InputStream is = getClass().getResourceAsStream(path);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			int temp;
			while((temp = is.read()) != -1) {
				os.write(temp);
			}
			is.close();
		}
		catch(Exception e) {
			return -1;
		}
		// determine type
		if(path.endsWith(".nft")) {
			Sound sound = new Sound(os.toByteArray(), Sound.FORMAT_TONE);
			sound.setGain(255);
			sound.setSoundListener(this);
			sounds.addElement(sound);
			// The handle is the index into sounds. Indices are never reused or shifted.
			return sounds.size() - 1;
		}
		return -1;
	}
	
	public final void releaseSound(int handle) {
		if(handle < 0) {
			return;
		}
		// The slot is set to null rather than removed, so later handles keep their indices.
		sounds.setElementAt(null, handle);
	}
	
	public final void paint(Graphics g) {
		try {
			stage.draw(g);
			midlet.onRender();
			if(leftLabel != null || rightLabel != null) {
				// limit drawing to the label bar
				g.setClip(0, gameAreaHeight(), screenWidth(), barHeight);
				// bar background
				g.setColor(0);
				g.fillRect(0, gameAreaHeight(), screenWidth(), barHeight);
				g.setColor(255, 255, 255);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				if(leftLabel != null) {
					g.drawString(leftLabel, 1, gameAreaHeight() + 1, Graphics.LEFT | Graphics.TOP);
				}
				if(rightLabel != null) {
					g.drawString(rightLabel, screenWidth() - 1, gameAreaHeight() + 1, Graphics.TOP | Graphics.RIGHT);
				}
			}
			stage.draw(null);
		}
		catch(Exception e) {
			e.printStackTrace();
			try {
				midlet.destroyApp(true);
			}
			catch(Exception x) {
			}
			midlet.notifyDestroyed();
		}
	}
	
	/**
	 * Maps device codes to 1 to 18. Digits 1 to 9 keep their value, 0 maps to 10, hash to 11 and
	 * star to 12, the soft keys to 13 and 14, and directions to 15 to 18. Anything else maps to 0.
	 */
	private int mapKeyCode(int nokiaCode) {
		switch(nokiaCode) {
			case -6: // nokia left soft key
				return 13;
			case -7: // nokia right soft key
				return 14;
			
			case 49: // 1
				return 1;
			case 50: // 2
				return 2;
			case 51: // 3
				return 3;
			case 52: // 4
				return 4;
			case 53: // 5
				return 5;
			case 54: // 6
				return 6;
			case 55: // 7
				return 7;
			case 56: // 8
				return 8;
			case 57: // 9
				return 9;
				
			case 42: // star (asterisk)
				return 12;
				
			case 48: // 0
				return 10;
			case 35: // hash (pound)
				return 11;
		}
		// Digit keys are matched first, so a digit that also carries a game action stays a digit.
		switch(getGameAction(nokiaCode)) {
			case Canvas.LEFT:
				return 17;
				
			case Canvas.RIGHT:
				return 18;
				
			case Canvas.UP:
				return 15;
				
			case Canvas.DOWN:
				return 16;
				
			case Canvas.FIRE:
				// same code as the left soft key
				return 13;
		}
		return 0;
	}
	
	public final void keyPressed(int keyCode) {
		keyCode = 1 << mapKeyCode(keyCode);
		pressedKeys |= keyCode;
	}
	
	public final void keyReleased(int keyCode) {
		keyCode = 1 << mapKeyCode(keyCode);
		// A key pressed and released within one frame was never moved into heldKeys, so it counts
		// as a tap.
		if((heldKeys & keyCode) != 0) {
			releasedKeys |= keyCode;
		}
		else {
			// if wasn't held last frame then this is actually a tap
			tappedKeys |= keyCode;
		}
	}
	
	public final TextRenderer getFontFor(int size) {
		switch(size) {
			default:
				return smallFont;
				
			case 1:
				return mediumFont;
				
			case 2:
				return largeFont;
		}
	}
	
	/**
	 * Only one load runs at a time. A call made while another is pending is ignored.
	 */
	public final void startLoad(ResourceLoader loader, int index) {
		if(pendingLoader == null) {
			loaderStarted = true;
			pendingLoader = loader;
			pendingIndex = index;
		}
	}
	
	private void processLoader() {
		if(pendingLoader == null) {
			return;
		}
		// The first call after startLoad does no stepping.
		if(loaderStarted) {
			loaderStarted = false;
			return;
		}
		// step until done or 100 ms have passed
		long now = System.currentTimeMillis();
		// stop stepping if pause requested
		do {
			// At least one step runs, then stepping continues for up to 100 ms per frame.
			pendingLoader.stepLoad(pendingIndex);
		} while(pendingLoader.getProgress(pendingIndex) != 100 &&
				(System.currentTimeMillis() - now) < 100 && !paused);
		// notify midlet if resource(s)
		// have been fully loaded
		if(pendingLoader.getProgress(pendingIndex) == 100) {
			// The pending state is cleared before onLoaded, so the callback can start the next
			// load.
			ResourceLoader cache = pendingLoader;
			int index = pendingIndex;
			pendingLoader = null;
			pendingIndex = -1;
			midlet.onLoaded(cache, index);
		}
	}
	
	public final int getLoadProgress() {
		if(pendingLoader != null) {
			return pendingLoader.getProgress(pendingIndex);
		}
		return 100;
	}
	
	public final void requestQuit() {
		quitRequested = true;
	}
	
	public final void pauseGame() {
		paused = true;
		midlet.onHide();
	}
	
	public final void resumeGame() {
		// The first resume starts the loop thread and calls onCreate. Later resumes call onShow.
		if(firstStart) {
			firstStart = false;
			new Thread(this).start();
			Display.getDisplay(midlet).setCurrent(this);
			// zero-length vibration, failures are ignored
			try {
				DeviceControl.startVibra(0, 0);
			}
			catch(Exception e) {
			}
			midlet.onCreate();
		}
		else {
			midlet.onShow();
		}
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		tappedKeys = 0;
		paused = false;
		// This resets the frame clock, so the first delta after a pause is not the pause length.
		lastFrameTime = System.currentTimeMillis();
	}
	
	public final void hideNotify() {
		wasHidden = true;
		pauseGame();
	}
	
	public final void showNotify() {
		// Only resumes after a hide, so the showNotify that follows setCurrent on first start does
		// not resume twice.
		if(wasHidden) {
			wasHidden = false;
			resumeGame();
		}
	}
	
	public final void soundStateChanged(Sound sound, int state) {
		if(state == Sound.SOUND_STOPPED) {
			// Clearing this keeps stopSound from stopping a sound that has already finished.
			currentSound = null;
		}
	}
}
