/*
 * Builds the shared canvas and scene, forwards the platform lifecycle calls to the canvas, and
 * leaves the game callbacks to subclasses. It also keeps a fixed 32-slot stack of scene ids, and
 * its push, replace and pop calls report each transition through onLeave and onSceneChanged.
 * Static helpers store one byte array as a record and draw random ints.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameMidlet extends MIDlet {
	
	public static Scene stage;
	public static GameCanvas canvas;
	
	private static Random random;
	
	/**
	 * Slot 0 holds the bottom scene and starts at 0, and historyTop indexes the current scene, so
	 * the stack holds at most 32 entries.
	 */
	private static int[] history = new int[32];
	private static int historyTop;
	
	public GameMidlet() {
		canvas = new GameCanvas(this);
		stage = new Scene(canvas);
		canvas.stage = stage;
		random = new Random();
		random.setSeed(System.currentTimeMillis());
	}
	
	public abstract void onCreate();
	public abstract void onShow();
	public abstract void onHide();
	
	public abstract boolean onKeyHeld(int key);
	public abstract void onUpdate(int delta);
	public abstract void onRender();
	
	public abstract void onLoaded(ResourceLoader cache, int index);
	
	public abstract void onSceneChanged(int scene, int previous);
	public abstract void onLeave(int scene);
	
	// lifecycle calls are forwarded to the canvas
	public final void startApp() {
		canvas.resumeGame();
	}
	
	public final void pauseApp() {
		canvas.pauseGame();
	}
	
	public final void destroyApp(boolean unconditional) {
		canvas.requestQuit();
	}
	
	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
	
	public static final void saveRecord(byte[] data) {
		RecordStore store = null;
		try {
			// The data is kept as a single record, id 1, in the "prefs" store. A failure is
			// printed and the store closed.
			store = RecordStore.openRecordStore("prefs", true);
			// record already exists
			if(store.getNumRecords() > 0) {
				// reuse exising record slot
				store.setRecord(1, data, 0, data.length);
			}
			// add the only record we'll ever add
			else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch(Exception e) {
			e.printStackTrace();
			try {
				store.closeRecordStore();
			}
			catch(Exception x) {
			}
		}
	}
	
	public static final byte[] loadRecord() {
		try {
			byte[] data = null;
			RecordStore store = RecordStore.openRecordStore("prefs", true);
			// read the record if it exists
			if(store.getNumRecords() > 0) {
				// RecordStore ids start at 1, so the single record added by saveRecord is always
				// id 1.
				data = store.getRecord(1);
			}
			store.closeRecordStore();
			return data;
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * target counts back from the top: 0 gives the current scene and 1 the one before it. A target
	 * deeper than the stack returns -1.
	 */
	public final int peekHistory(int target) {
		if(target <= historyTop) {
			return history[historyTop - target];
		}
		return -1;
	}
	
	public final void replaceHistory(int scene) {
		int previous = history[historyTop];
		history[historyTop] = scene;
		onLeave(previous);
		onSceneChanged(scene, previous);
	}
	
	public final void pushHistory(int scene) {
		int previous = history[historyTop];
		// At 32 entries the new scene is not stored, but onSceneChanged is still called with it.
		// Unlike replace and pop, push calls no onLeave.
		if(historyTop < 31) {
			history[++historyTop] = scene;
		}
		onSceneChanged(scene, previous);
	}
	
	public final void popHistory() {
		// The bottom entry is never popped, so with historyTop at 0 nothing happens and no
		// callback fires.
		if(historyTop > 0) {
			int from = history[historyTop];
			int to = history[--historyTop];
			onLeave(from);
			onSceneChanged(to, from);
		}
	}
	
	public final int randomInt(int max) {
		// A max of zero throws ArithmeticException from the modulo.
		return Math.abs(random.nextInt()) % max;
	}
}
