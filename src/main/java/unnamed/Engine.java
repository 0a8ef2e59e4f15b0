/*
 * Runs a fixed-rate game loop on its own thread: each frame it applies any screen requested
 * through setScreen, updates the current screen unless paused, then repaints and sleeps out the
 * rest of frameMillis. Screen switches happen under the engine's lock, the same lock paint holds,
 * so a frame is never drawn halfway through a switch. Platform key events set and clear bits in
 * keyStates, which screens poll through isPressed, and keyPressed also passes each code straight
 * to the current screen. Static helpers read resources, splice a stored palette back into a PNG,
 * and keep byte records in RMS stores holding big-endian ints.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas running the game loop: it switches, updates and draws the screens, keeps
 * the key states and loads resources and records.
 */
public final class Engine extends Canvas implements Runnable {

	/**
	 * The running engine.
	 */
	public static Engine instance;

	// Milliseconds per frame.
	public int frameMillis = 50;

	// While set, the screen is drawn but not updated.
	public boolean paused;

	/**
	 * Key codes by key index. Key index i is bit 1 << i of keyStates while it is held.
	 */
	public int[] keyCodes = new int[15];
	/**
	 * Set by keyPressed and cleared by keyReleased. One key code sets every index that holds it,
	 * so a code stored at two indexes sets two bits.
	 */
	public int keyStates;

	private MIDlet midlet;
	/**
	 * screen is the one updated and drawn. nextScreen holds a request until the loop takes it, and
	 * it is only read or written under the engine's lock.
	 */
	private Screen screen, nextScreen;
	/**
	 * Cleared by setPaused(true), which makes run() return after its current frame.
	 */
	private boolean running = true;

	private Engine(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);

		// Keys 2, 8, 4, 6 and 5, then the game actions, then the soft keys.
		int[] numbers = { KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5 };
		int[] actions = { UP, DOWN, LEFT, RIGHT, FIRE };
		// Indexes 0 to 4 get the number keys and 8 to 12 get the platform's codes for the game
		// actions, in the same order. Index i and index i + 8 therefore mean the same move, and
		// indexes 5 to 7 stay 0.
		for (int i = 0; i < 5; i++) {
			keyCodes[i] = numbers[i];
			keyCodes[i + 8] = getKeyCode(actions[i]);
		}
		keyCodes[13] = -6;
		keyCodes[14] = -7;
	}

	/**
	 * Make the engine, show it and start the loop.
	 */
	public static void init(MIDlet midlet) {
		// The instance is set before the thread starts, so the loop and any reader of
		// Engine.instance see the same object.
		instance = new Engine(midlet);
		Display.getDisplay(midlet).setCurrent(instance);
		// run() executes on this new thread, apart from the platform's own calls to paint and the
		// key handlers.
		new Thread(instance).start();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();

			// Switch screens while no frame is drawn.
			synchronized (this) {
				// The old screen is reset and deactivated before the new one is activated. The new
				// screen then gets one step() before its first update; for TextScreen that sets
				// the scroll bounds, as RulesTest shows.
				if (nextScreen != null) {
					if (screen != null) {
						screen.reset();
						screen.deactivate();
					}
					screen = nextScreen;
					nextScreen = null;
					screen.activate();
					screen.step();
				}
			}

			// Pausing skips only the update, and repaint still runs so a paused screen stays on
			// show.
			if (screen != null && !paused) {
				screen.update();
			}
			repaint();
			// serviceRepaints blocks until the pending paint has run, so the frame's time includes
			// the draw.
			serviceRepaints();

			// Sleeps the remainder of the frame: with frameMillis 50 and a 20 ms frame it waits 30
			// ms, and a frame that overran still sleeps 1 ms.
			long wait = frameMillis - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Ask for a screen; the loop switches to it before its next update.
	 */
	public synchronized void setScreen(Screen s) {
		// Only the last request before the next frame takes effect, because an earlier one is
		// overwritten.
		nextScreen = s;
	}

	/**
	 * Pausing for good stops the loop and ends the MIDlet.
	 */
	public void setPaused(boolean paused) {
		// setPaused(false) only clears the flag. hideNotify sets the same flag without ending
		// anything.
		this.paused = paused;
		if (paused) {
			// run() finishes the frame it is in and then returns.
			running = false;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Holds the engine's lock, so it never draws while run() switches screens. The overlay is
	 * drawn on top every time, even when no screen is set.
	 */
	protected synchronized void paint(Graphics g) {
		if (screen != null) {
			screen.render(g);
		}
		DebugOverlay.drawDebugInfo(g);
	}

	protected void showNotify() {
		if (screen != null) {
			screen.onVisibility(true);
		}
	}

	protected void hideNotify() {
		// showNotify leaves this set, so updates stay stopped until a key on the screen clears it,
		// as job06LeaveAndResume shows.
		paused = true;
		if (screen != null) {
			screen.onVisibility(false);
		}
	}

	protected void keyPressed(int keyCode) {
		// The bits are set before the screen sees the key, so onKey can already read isPressed for
		// it.
		keyStates |= keyBits(keyCode);
		if (screen != null) {
			screen.onKey(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		// Clears every index holding this code; a code held at no index changes nothing.
		keyStates &= ~keyBits(keyCode);
	}

	// The bits of the key indexes that have this key code.
	private int keyBits(int keyCode) {
		// For the code of '6' only index 3 matches, giving 1 << 3 = 8. A code held at no index
		// gives 0.
		int bits = 0;
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCodes[i] == keyCode) {
				bits |= 1 << i;
			}
		}
		return bits;
	}

	/**
	 * Check whether key index i is held.
	 */
	public boolean isPressed(int i) {
		// i is a key index from 0 to 14, not a key code.
		return (keyStates & (1 << i)) != 0;
	}

	/**
	 * Read a whole resource, or null if there is none.
	 */
	public static byte[] readBytes(String name) {
		// The name is resolved through Engine's class, so a name starting with / is read from the
		// root of the jar.
		InputStream is = Engine.class.getResourceAsStream(name);
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		try {
			// Copies the stream in 512-byte chunks until read returns no more bytes.
			for (int n; (n = is.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			is.close();
		} catch (IOException e) {
			// A read failure gives null, the same result as a missing resource.
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * Load name + ".png", or null if it can't be read.
	 */
	public static Image loadImage(String name) {
		try {
			// Image.createImage reads name + ".png" as a resource path.
			return Image.createImage(name + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Load a PNG kept without its palette: the palette file is a whole PLTE chunk, put back right
	 * after the IHDR chunk, which ends at byte 33.
	 */
	public static Image loadImage(String image, String palette) {
		// Both resources must be present, since their lengths are used directly. Example: with a
		// 1000-byte image and a 45-byte PLTE (12 length, type and CRC bytes plus 11 three-byte
		// colours), png is 1045 bytes and the image's tail starts at 33 + 45 = 78.
		byte[] data = readBytes(image);
		byte[] plte = readBytes(palette);
		byte[] png = new byte[data.length + plte.length];

		System.arraycopy(data, 0, png, 0, 33);
		System.arraycopy(plte, 0, png, 33, plte.length);
		System.arraycopy(data, 33, png, 33 + plte.length, data.length - 33);
		return Image.createImage(png, 0, png.length);
	}

	/**
	 * Read all records of a store, or null if it doesn't exist.
	 */
	public static byte[][] readRecord(String name) {
		try {
			// false means a missing store throws, and the catch turns that into null.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			// Record IDs start at 1, so array index i reads ID i + 1. This expects IDs 1 to n with
			// no gaps, as writeRecord produces by rebuilding the store.
			byte[][] records = new byte[rs.getNumRecords()][];
			for (int i = 0; i < records.length; i++) {
				records[i] = rs.getRecord(i + 1);
			}
			rs.closeRecordStore();
			return records;
		} catch (Exception e) {
			// Any failure, including a missing store, gives null, so callers can't tell one case
			// from another.
			return null;
		}
	}

	/**
	 * Replace a store's records with the given ones.
	 */
	public static void writeRecord(String name, byte[][] records) {
		try {
			// Deleting first drops all old records and restarts IDs at 1. RulesTest writes two
			// records, then one, and reads back only the one.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// It didn't exist yet.
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			for (int i = 0; i < records.length; i++) {
				rs.addRecord(records[i], 0, records[i].length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// Big-endian int at offset.
	public static int readInt(byte[] data, int offset) {
		// The first byte keeps its sign and fills the top eight bits. The other three are masked
		// with 0xFF so their sign doesn't spread, so FF FF FF FE reads as -2.
		return (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	/**
	 * Fills from the last byte back, shifting value right by 8 each step and keeping only its low
	 * byte. -2 becomes FF FF FF FE, which readInt reads back as -2.
	 */
	public static void writeInt(int value, byte[] data, int offset) {
		for (int i = 3; i >= 0; i--, value >>= 8) {
			data[offset + i] = (byte) value;
		}
	}

	/**
	 * Names of the saved record stores, or null while nothing was saved.
	 */
	public static String[] readSaveData() {
		// Lists every store of the MIDlet suite, not only the game's; RulesTest finds its own
		// store T here.
		return RecordStore.listRecordStores();
	}
}
