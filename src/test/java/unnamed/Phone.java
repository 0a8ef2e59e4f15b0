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
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "escape.Escape" });
		engine = Engine.instance;
		waitFor(() -> Escape.help != null && Escape.texts != null);
	}

	static void waitFor(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); sleep(10))
			if (System.currentTimeMillis() > end) fail("timed out");
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Holds key index i for three frames. */
	static void press(int i) {
		engine.keyPressed(engine.keyCodes[i]);
		sleep(150);
		engine.keyReleased(engine.keyCodes[i]);
	}

	static void show(Screen s) {
		engine.setScreen(s);
		waitFor(() -> s.active);
		sleep(60);
	}

	/** The colour the game shows at x, y. */
	static int pixel(int x, int y) {
		Image img = Image.createImage(engine.getWidth(), engine.getHeight());
		engine.paint(img.getGraphics());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
