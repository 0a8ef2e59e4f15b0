/*
 * Sets up the game on first start: it initializes Engine, builds the menu, game and help screens,
 * loads the font and text lines, then shows the menu. Static helpers give random numbers, sign and
 * clamping, cut a sprite sheet into frames, and read a text resource into lines, optionally
 * wrapped to a pixel width.
 */
package escape;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Engine;
import unnamed.GameScreen;
import unnamed.MenuScreen;
import unnamed.TextScreen;

public class Escape extends MIDlet {

	// MAIN CLASS

	public static MenuScreen mainMenu;
	public static TextScreen help;
	public static GameScreen game;

	public static int TEXT_COLOR = 0xFFCC00;

	public static Font font;

	public static Random rand = new Random(System.currentTimeMillis());

	/**
	 * Clearing the sign bit keeps the remainder in 0..max-1; max must be positive or the modulo
	 * throws.
	 */
	public static int getRandom(int max) {
		return (rand.nextInt() & 0x7FFFFFFF) % max;
	}

	/**
	 * Inclusive at both ends: getRandom(3, 5) takes a value mod 3 and returns 3, 4 or 5.
	 */
	public static int getRandom(int min, int max) {
		return min + (rand.nextInt() & 0x7FFFFFFF) % (max - min + 1);
	}

	public static int sgn(int x) {
		if (x < 0) {
			return -1;
		}
		if (x > 0) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Swaps reversed bounds before clamping, so limit(9, 5, 1) returns 5.
	 */
	public static int limit(int x, int min, int max) {
		if (min > max) {
			int aux;
			aux = min;
			min = max;
			max = aux;
		}
		if (x < min) {
			x = min;
		}
		if (x > max) {
			x = max;
		}
		return x;
	}

	public static String[] texts;

	public void startApp() throws MIDletStateChangeException {
		System.gc();
		// Guarded by Engine.instance, so a later startApp call keeps the screens and state already
		// built.
		if (Engine.instance == null) {
			Engine.init(this);
			mainMenu = new MenuScreen();
			game = new GameScreen();
			help = new TextScreen();

			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			texts = loadLines("/texts.txt", null, 0);

			Engine.instance.setScreen(mainMenu);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean b) throws MIDletStateChangeException {
	}

	/**
	 * Cuts the sheet row by row, left to right, so a 64x32 sheet with 16x16 frames gives 8 frames
	 * with the top row at indexes 0 to 3. On any exception the array is returned null or only
	 * partly filled.
	 */
	public static Image[] loadFrames(String name, int fw, int fh) {
		int i, j, k;

		Image[] frames = null;

		Image img;
		Graphics g;

		try {
			img = Image.createImage(name);

			frames = new Image[(img.getWidth() / fw) * (img.getHeight() / fh)];

			k = 0;
			for (i = 0; i < img.getHeight(); i += fh) {
				for (j = 0; j < img.getWidth(); j += fw) {

					frames[k++] = Image.createImage(fw, fh);
					g = frames[k - 1].getGraphics();
					g.drawImage(img, -j, -i, 0);
				}
			}
		} catch (Exception e) {
		}

		return frames;
	}

	public static String[] loadLines(String filename, Font f, int screenWidth) {
		char c;
		int i, j, r, start, len, width;
		boolean readNextChar, utf16;

		char[] buffer = new char[256];
		Vector vs = new Vector();
		String[] ss = null;

		i = 0;
		start = 0;
		width = 0;
		utf16 = false;

		InputStream is;
		DataInputStream dis;
		if ((is = Engine.instance.getClass().getResourceAsStream(filename)) != null) {
			dis = new DataInputStream(is);

			c = ' ';
			try {
				// A leading 0xFE byte switches to two-byte big-endian chars: the byte after it is
				// skipped and the first character comes from readChar.
				j = dis.readByte() & 0xFF;
				if (j == 0xFE) {
					dis.readByte();
					utf16 = true;
					c = dis.readChar();
				} else {
					c = (char) j;
				}
			} catch (Exception e) {
			}

			try {
				while (true) {
					readNextChar = true;

					buffer[i] = c;

					if (c == ' ' || c == '\n') {
						start = i;
					}

					len = 0;
					if (screenWidth != 0) {
						len = f.charWidth(c);
					}

					// With a zero screenWidth every char counts as width 0, so only a newline ends
					// a line.
					if (c != '\n' && width + len <= screenWidth) {
						i++;
						width += len;
					} else {
						vs.addElement(new String(buffer, 0, start));
						// On a wrap, the text after the last space moves to the front of the
						// buffer and its width is recounted, so the broken word starts the next
						// line.
						if (screenWidth != 0 && start < i) {
							width = 0;
							start++;
							for (j = 0, r = start; r < i; j++, r++) {
								width += f.charWidth(buffer[j] = buffer[r]);
							}
							i = j;
						} else {
							width = 0;
							i = 0;
						}
						start = 0;
						// a wrapped character is processed again on the new line
						readNextChar = c == '\n';
					}

					if (readNextChar) {
						if (utf16) {
							c = dis.readChar();
						} else {
							c = (char) (dis.readByte() & 0xFF);
						}
					}
				}
			} catch (EOFException e) {
				// End of stream is the normal exit, and the pending partial line becomes the last
				// element. Any other IOException leaves the result null.
				vs.addElement(new String(buffer, 0, i));
				ss = new String[vs.size()];
				vs.copyInto(ss);
			} catch (IOException e) {
			}

			try {
				dis.close();
			} catch (IOException e) {
			}

		}
		vs.removeAllElements();

		return ss;
	}
}
