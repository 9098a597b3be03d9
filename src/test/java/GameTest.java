/*
 * Checks the game end to end through the static game, canvas and display set at boot, which every
 * test shares. Tests that move scenes start from scene 1 above base entry 0 and return there, so
 * each following test starts from the same place. Helpers poll a condition, send a timed key
 * press, read a private field by reflection and read one pixel of an Image.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.nokia.mid.sound.Sound;

/**
 * Boots the game once in MicroEmulator's Headless host and drives it as the host does. The tests
 * run in name order; the quit test ends the game, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	
	static Game game;
	static GameCanvas canvas;
	static DisplayAccess display;
	
	@BeforeClass
	public static void boot() throws Exception {
		// Set before Headless starts so AWT runs without a display.
		System.setProperty("java.awt.headless", "true");
		// The arguments name the Game MIDlet and ask for the system class loader, so the
		// GameMidlet statics read below belong to the running game.
		Headless.main(new String[] {"--appclassloader", "system", "Game"});
		game = (Game)MIDletBridge.getCurrentMIDlet();
		canvas = GameMidlet.canvas;
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Boot finishes only once onLoaded has pushed a scene above base entry 0, so every test
		// starts after the first load.
		waitFor(() -> game.peekHistory(0) > 0);
	}
	
	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls up to 100 times, 50 ms apart, so about 5 seconds, then asserts once more so a
		// timeout fails the test.
		for(int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
	
	// a press held for holdMillis, then two frames to see it
	static void key(int code, long holdMillis) throws Exception {
		display.keyPressed(code);
		// With 0 the release follows at once, a plain tap.
		if(holdMillis > 0) {
			Thread.sleep(holdMillis);
		}
		display.keyReleased(code);
		Thread.sleep(100);
	}
	
	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, so the field must be declared
		// there and not in a superclass.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
	
	static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so results compare with plain RGB values such as 0xFFFFFF
		// for white and 0 for black.
		return pixel[0] & 0xFFFFFF;
	}
	
	@Test
	public void test01StartLoadsGroupAndShowsSceneOneWithLabels() throws Exception {
		assertEquals(100, canvas.getLoadProgress());
		assertEquals(1, game.peekHistory(0));
		assertEquals(0, game.peekHistory(1));
		assertEquals("Next", field(canvas, "leftLabel"));
		assertEquals("Back", field(canvas, "rightLabel"));
	}
	
	@Test
	public void test02PaintDrawsSceneAndLabelBarAndCleansStage() throws Exception {
		// Pausing keeps the game's own frames from painting or resetting dirtyCount while the test
		// paints its frame; startApp resumes them.
		MIDletBridge.getMIDletAccess().pauseApp();
		Image frame = Image.createImage(canvas.screenWidth(), canvas.screenHeight());
		++GameMidlet.stage.dirtyCount;
		canvas.paint(frame.getGraphics());
		assertEquals(0, GameMidlet.stage.dirtyCount);
		MIDletBridge.getMIDletAccess().startApp();
		// the bar takes the small font's height at the bottom of the screen
		int bar = canvas.gameAreaHeight();
		assertEquals(canvas.screenHeight() - canvas.getFontFor(0).getHeight(), bar);
		// The row just above the bar is the white game area that Scene.draw clears; the bar's
		// first row is black.
		assertEquals(0xFFFFFF, rgb(frame, canvas.screenWidth() / 2, bar - 1));
		assertEquals(0, rgb(frame, canvas.screenWidth() / 2, bar));
		boolean label = false, text = false;
		int line = canvas.getFontFor(1).getHeight();
		// Scans the left 40 columns for any non-black label pixel below the bar and any non-white
		// text pixel on the second line.
		for(int x = 0; x < 40; ++x) {
			for(int y = 0; y < line; ++y) {
				// The height check keeps reads inside the image when the bar is shorter than a
				// large-font line.
				label |= bar + 1 + y < canvas.screenHeight() && rgb(frame, x, bar + 1 + y) != 0;
				// the second line shows the loaded text
				text |= rgb(frame, x, 2 + line + y) != 0xFFFFFF;
			}
		}
		assertTrue(label);
		assertTrue(text);
	}
	
	@Test
	public void test03KeysMoveBetweenScenesOncePerTapOrHold() throws Exception {
		// a held key acts while it is down, and once
		display.keyPressed(-6);
		// 300 ms spans several frames, yet Next has pushed only one scene, and the release adds
		// none.
		Thread.sleep(300);
		assertEquals(2, game.peekHistory(0));
		display.keyReleased(-6);
		Thread.sleep(100);
		assertEquals(2, game.peekHistory(0));
		key(-7, 300);
		assertEquals(1, game.peekHistory(0));
		// Twenty taps from scene 1 push 2 through 21; twenty Backs pop down to 1 without reaching
		// the base, so the game does not quit.
		for(int i = 0; i < 20; ++i) {
			key(-6, 0);
		}
		assertEquals(21, game.peekHistory(0));
		for(int i = 0; i < 20; ++i) {
			key(-7, 0);
		}
		assertEquals(1, game.peekHistory(0));
	}
	
	@Test
	public void test04RecordKeepsSceneAndLoadStartsThere() throws Exception {
		key(-6, 0);
		// Each scene change saves the scene in the record, so Next from 1 stores 2.
		assertEquals(2, GameMidlet.loadRecord()[0]);
		GameMidlet.saveRecord(new byte[] {7});
		// The fresh load calls onLoaded again, which pushes the recorded 7 above 2, so two pops
		// return to scene 1.
		canvas.startLoad(new GameLoader(canvas), 0);
		waitFor(() -> game.peekHistory(0) == 7);
		game.popHistory();
		game.popHistory();
		assertEquals(1, game.peekHistory(0));
	}
	
	@Test
	public void test05SoundPlaysOnFiveAndEndsThroughListener() throws Exception {
		key(53, 0);
		Sound sound = (Sound)field(canvas, "currentSound");
		assertNotNull(sound);
		sound.stop();
		// Stopping the stub Sound reports SOUND_STOPPED to its listener, which must clear
		// currentSound.
		assertNull(field(canvas, "currentSound"));
	}
	
	@Test
	public void test06PauseHidesAndStopsLoopAndResumeShows() throws Exception {
		key(53, 0);
		MIDletBridge.getMIDletAccess().pauseApp();
		// Pausing runs onHide, which stops the sound.
		assertNull(field(canvas, "currentSound"));
		canvas.startLoad(new GameLoader(canvas), 0);
		canvas.playSound(0);
		Thread.sleep(300);
		// While paused the load takes no step, so progress stays 0.
		assertEquals(0, canvas.getLoadProgress());
		MIDletBridge.getMIDletAccess().startApp();
		// the load has ended when onLoaded has pushed the saved scene again
		waitFor(() -> game.peekHistory(2) == 0);
		assertNotNull(field(canvas, "currentSound"));
		// The record held 1, so the reload left 1 on top of 1, and one pop restores the single
		// scene 1.
		game.popHistory();
		assertEquals(1, game.peekHistory(0));
	}
	
	@Test
	public void test07RandomIntStaysBelowMax() {
		// In 1000 draws every value 0 to 5 should appear; a result of 6 or more, or below 0, would
		// throw ArrayIndexOutOfBoundsException.
		boolean[] seen = new boolean[6];
		for(int i = 0; i < 1000; ++i) {
			seen[game.randomInt(6)] = true;
		}
		for(int i = 0; i < 6; ++i) {
			assertTrue(seen[i]);
		}
	}
	
	@Test
	public void test08KeyMapping() throws Exception {
		// mapKeyCode is private, so it is reached by reflection, and invoke returns its int boxed
		// as an Integer for the comparison.
		Method map = GameCanvas.class.getDeclaredMethod("mapKeyCode", int.class);
		map.setAccessible(true);
		// Soft keys give 13 and 14, digits 1 to 9 themselves, 0 gives 10, # 11, * 12, directions
		// 15 to 18, fire 13 like the left soft key, and an unknown code 0.
		int[][] codes = {{-6, 13}, {-7, 14}, {49, 1}, {50, 2}, {57, 9}, {48, 10}, {35, 11}, {42, 12},
				{canvas.getKeyCode(Canvas.UP), 15}, {canvas.getKeyCode(Canvas.DOWN), 16},
				{canvas.getKeyCode(Canvas.LEFT), 17}, {canvas.getKeyCode(Canvas.RIGHT), 18},
				{canvas.getKeyCode(Canvas.FIRE), 13}, {1000, 0}};
		for(int i = 0; i < codes.length; ++i) {
			assertEquals(codes[i][1], map.invoke(canvas, codes[i][0]));
		}
	}
	
	@Test
	public void test09HistoryKeepsBaseAndDepthAndLeavesOnReplaceAndPop() throws Exception {
		game.popHistory();
		// The record is set to 99 so the next pop can show that it saves no scene.
		GameMidlet.saveRecord(new byte[] {99});
		// the base is never popped, and popping it changes no scene
		game.popHistory();
		assertEquals(0, game.peekHistory(0));
		assertEquals(-1, game.peekHistory(1));
		assertEquals(99, GameMidlet.loadRecord()[0]);
		for(int i = 1; i < 32; ++i) {
			game.pushHistory(i);
		}
		canvas.playSound(0);
		// at depth 31 a push is not stored but still changes scene, and a push leaves no scene
		game.pushHistory(40);
		assertEquals(31, game.peekHistory(0));
		assertEquals(40, GameMidlet.loadRecord()[0]);
		assertNotNull(field(canvas, "currentSound"));
		// replaceHistory swaps the top entry 31 for 32 and keeps 30 under it; leaving scene 31
		// stops the sound.
		game.replaceHistory(32);
		assertEquals(32, game.peekHistory(0));
		assertEquals(30, game.peekHistory(1));
		assertNull(field(canvas, "currentSound"));
		canvas.playSound(0);
		game.popHistory();
		// Popping 32 lands on 30, because 40 was never stored.
		assertEquals(30, game.peekHistory(0));
		assertNull(field(canvas, "currentSound"));
		// Pops until the entry below is the base, leaving scene 1 for the next tests.
		while(game.peekHistory(1) > 0) {
			game.popHistory();
		}
		assertEquals(1, game.peekHistory(0));
	}
	
	@Test
	public void test10LoaderRetriesSkipsAndReleases() {
		// Item 0 and sound 0 name resources that do not exist; item 1 and sound 1 are the game's
		// real ones.
		ResourceLoader loader = new ResourceLoader(canvas, new String[] {"/missing", "/text.txt"},
				new String[] {"/missing.nft", "/tone.nft"}, null, 1) {};
		// Group 0 needs the missing item, group 1 the real item and both sounds, group 2 nothing.
		loader.queues = new LoadQueue[] {new LoadQueue(loader, new int[] {0}, new int[0]),
				new LoadQueue(loader, new int[] {1}, new int[] {0, 1}), new LoadQueue(loader, new int[0], new int[0])};
		// a missing item is retried while keepGoingOnError is false, and skipped when it is true
		assertTrue(loader.stepLoad(0) != 0);
		assertTrue(loader.stepLoad(0) != 0);
		assertEquals(0, loader.getProgress(0));
		loader.keepGoingOnError = true;
		loader.stepLoad(0);
		assertEquals(100, loader.getProgress(0));
		assertNull(loader.getCache(0));
		// a missing sound is skipped with handle -1
		for(int i = 0; i < 3; ++i) {
			// One step per queued entry covers group 1's item and two sounds.
			loader.stepLoad(1);
		}
		assertEquals(100, loader.getProgress(1));
		assertEquals(-1, loader.getHandle(0));
		assertEquals("Ready.", new String(loader.getCache(1).data));
		assertEquals(0, canvas.playSound(loader.getHandle(1)));
		canvas.stopSound();
		// A group with nothing queued reports 100 without a step.
		assertEquals(100, loader.getProgress(2));
		// releasing frees the group's items, and it can be loaded again
		loader.releaseGroup(1);
		assertNull(loader.getCache(1));
		// The released handle no longer plays, so playSound returns 1 instead of 0.
		assertEquals(1, canvas.playSound(loader.getHandle(1)));
		assertEquals(0, loader.getProgress(1));
	}
	
	@Test
	public void test11BackAtFirstSceneQuits() throws Exception {
		key(-7, 0);
		// Back at scene 1, with the base below it, calls quit, so this MIDlet is no longer
		// current.
		assertNotSame(game, MIDletBridge.getCurrentMIDlet());
		// the loop has ended, so a load no longer steps
		canvas.startLoad(new GameLoader(canvas), 0);
		Thread.sleep(300);
		assertEquals(0, canvas.getLoadProgress());
	}
}
