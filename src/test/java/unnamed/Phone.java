/*
 * Starts the emulator once, headless with in-memory record stores, when the class first loads, and
 * hands tests the running Engine. Key helpers call the engine's handlers with mapped codes,
 * waitFor polls conditions under the engine's lock, and screen captures paint a frame into an
 * offscreen image. Reflection helpers reach private fields such as the game's state.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import escape.Escape;

/** Boots Escape in MicroEmulator without a window and drives it like a player. */
class Phone {
	static final Engine engine;

	static {
		// With in-memory stores, no record outlasts the test run.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "escape.Escape" });
		engine = Engine.instance;
		// Holds back every test until the game has made its help screen and loaded its texts.
		waitFor(() -> Escape.help != null && Escape.texts != null);
	}

	/** Checks under the engine's lock, so no screen is seen halfway through a switch. */
	static void waitFor(BooleanSupplier done) {
		// Polls every 10 ms and fails after 30 seconds.
		for (long end = System.currentTimeMillis() + 30000; !check(done); sleep(10))
			if (System.currentTimeMillis() > end) fail("timed out");
	}

	private static boolean check(BooleanSupplier done) {
		synchronized (engine) {
			return done.getAsBoolean();
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Holds key index i for three frames. */
	static void press(int i) {
		// keyPressed also calls the screen's onKey at once, on the test thread.
		hold(i);
		sleep(150);
		release(i);
	}

	static void hold(int i) {
		engine.keyPressed(engine.keyCodes[i]);
	}

	static void release(int i) {
		engine.keyReleased(engine.keyCodes[i]);
	}

	/** The main menu, once the intro is over, on the given option. */
	static void menu(int selection) {
		// The private phase is compared with a boxed byte, since a Byte never equals an Integer.
		waitFor(() -> get(Escape.mainMenu, "phase").equals((byte) 1));
		show(Escape.mainMenu);
		Escape.mainMenu.selection = (byte) selection;
	}

	/** Starts a new game from the level picker and waits for "Level N". */
	static void start(int level) {
		// Option 9 is the level picker and index 12 confirms it. Level 1 first shows the help
		// text, which needs a second confirm.
		Escape.game.startLevel = (short) level;
		menu(9);
		press(12);
		if (level == 1) {
			waitFor(() -> Escape.help.active);
			press(12);
		}
		waitFor(() -> Escape.game.active && state() == 1);
	}

	static byte state() {
		return ((Byte) get(Escape.game, "state")).byteValue();
	}

	/** Switches to s through the engine's loop. */
	static void show(Screen s) {
		engine.setScreen(s);
		// Waits until the loop has taken the request and activated s. The 60 ms that follow cover
		// one more 50 ms frame.
		waitFor(() -> s.active && get(engine, "nextScreen") == null);
		sleep(60);
	}

	/** What the game shows: 0xRRGGBB pixels, row by row. */
	static int[] screen() {
		// Paints a frame on the test thread, under the engine's lock that paint takes, then masks
		// off alpha so values compare as 0xRRGGBB.
		Image img = Image.createImage(engine.getWidth(), engine.getHeight());
		engine.paint(img.getGraphics());
		int[] rgb = pixels(img);
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xFFFFFF;
		return rgb;
	}

	static int[] pixels(Image img) {
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return rgb;
	}

	static int pixel(int x, int y) {
		// Pixels are stored row by row: at width 176, pixel (88, 110) is index 110 * 176 + 88 =
		// 19448.
		return screen()[y * engine.getWidth() + x];
	}

	/**
	 * Failures become AssertionError, so a bad field name fails the test.
	 */
	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Finds only fields declared by the object's own class, not inherited ones.
	 */
	private static Field field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
