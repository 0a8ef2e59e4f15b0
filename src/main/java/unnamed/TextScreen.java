/*
 * Shows help, progress, ending and about text over a striped title image, scrolling it vertically.
 * activate builds the title image, step loads and wraps the lines for the current type and sets
 * the scroll bounds and speed, update moves scrollY by scrollSpeed each tick within those bounds,
 * and render draws only the lines on screen. type must be set before step, since both step and
 * update branch on it.
 */
package unnamed;

import escape.Escape;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// text screens.
public final class TextScreen extends Screen {
	// Type of text screen.
	public byte type;

	// Title image.
	public Image titleImage;
	/**
	 * scrollY is the screen y of the first text line; update keeps it within [minScroll,
	 * maxScroll], so a negative minScroll lets long text move up past the top.
	 */
	public int scrollY, maxScroll, minScroll;
	// Scrolling steps.
	public int scrollSpeed;
	public String[] lines;
	public short[] lineX;

	// Prepare the text lines and scroll bounds for the current type.
	public final boolean step() {
		// Clearing the key states stops keys recorded before this point from passing the exit
		// check in update.
		Engine.instance.keyStates = 0;

		System.gc();

		final int screenWidth = Engine.instance.getWidth();
		final int screenHeight = Engine.instance.getHeight();

		// Load texts..
		switch (type) {
		// Help.
		case 0:
		case 3:
			lines = Escape.loadLines("/help.txt", Escape.font, screenWidth - 5);
			break;

		// Game progress.
		case 1:
			lines = new String[] { Escape.texts[3],
					String.valueOf(Escape.game.maxLevel), Escape.texts[4],
					String.valueOf(Escape.game.highScore) };
			break;

		// Ending text.
		case 2:
			lines = Escape.loadLines("/ending.txt", Escape.font,
					screenWidth - 5);
			break;
		case 4:
			lines = Escape.loadLines("/about.txt", Escape.font, screenWidth - 5);
		}

		// For example, a 12-pixel font and 30 lines give a textHeight of 360.
		final int textHeight = Escape.font.getHeight() * lines.length;

		// Screen scroll bounds.
		switch (type) {
		// Help.
		case 0:
			this.scrollY = 0;
			this.maxScroll = 0;
			this.scrollSpeed = 0;
			// Help starts at the top and can scroll up by the overflow: 360 pixels of text on a
			// 320-pixel screen gives -40, and text that fits gives 0.
			this.minScroll = -Math.max(0, textHeight - screenHeight);
			break;
		// Game progress.
		case 1:
			this.scrollY = 0;
			// Progress text is fixed and centred vertically: (320 - 4 * 12) >> 1 = 136.
			this.maxScroll = this.minScroll = (screenHeight - textHeight) >> 1;
			this.scrollSpeed = 0;
			break;
		// Ending text.
		case 2:
			this.scrollY = screenHeight;
			this.maxScroll = this.scrollY;
			// Ending text enters from below at one pixel per tick until it and 30 more pixels have
			// passed the top, when update returns to the main menu.
			this.minScroll = -textHeight - 30;
			this.scrollSpeed = -1;
			break;
		// Auto-scrolling help and about text.
		case 3:
		case 4:
			this.scrollY = screenHeight;
			this.maxScroll = this.scrollY;

			if (textHeight > screenHeight) {
				this.minScroll = -Math.max(0, textHeight - screenHeight);
			} else {
				// Text shorter than the screen scrolls up only until it is vertically centred.
				this.minScroll = (screenHeight - textHeight) >> 1;
			}

			this.scrollSpeed = -1;
			break;
		}

		// Text XY calculation for centered text.
		lineX = new short[lines.length];

		for (int i = 0; i < lines.length; i++) {
			lineX[i] = (short) ((screenWidth - Escape.font.stringWidth(lines[i])) >> 1);
		}

		return true;
	}

	public final void reset() {
		lineX = null;
		for (int i = 0; i < lines.length; i++)
			lines[i] = null;
		lines = null;
	}

	public final void activate() {
		super.activate();

		Image src = Engine.loadImage("/title");

		// Create the title image.
		titleImage = Image.createImage(src.getWidth(), src.getHeight());

		int ts = titleImage.getHeight();

		// Create and initialize the graphics object used to create the
		// transparent effect over the title.
		Graphics g = titleImage.getGraphics();

		// Clear the buffer.
		g.setColor(0);
		g.fillRect(0, 0, titleImage.getWidth(), titleImage.getHeight());

		// Draw the title image on it.
		g.drawImage(src, 0, 0, 0);

		// Make the lines effect.
		for (int x = -titleImage.getHeight(); x < titleImage.getWidth(); x += 2)
			g.drawLine(x, 0, x + ts, ts);
	}

	public final void deactivate() {
		super.deactivate();

		titleImage = null;

		// Unload title data.
		if (lines != null) {
			for (int i = lines.length - 1; i >= 0; i--) {
				lines[i] = null;
			}
		}

		lines = null;
	}

	public final void onVisibility(boolean v) {
		Engine.instance.paused = !v;
	}

	public final void update() {
		// Any key in this mask exits: type 3 returns to the game and the other types to the main
		// menu.
		if ((Engine.instance.keyStates & 0x7010) != 0) {
			if (type == 3)
				Engine.instance.setScreen(Escape.game);
			else
				Engine.instance.setScreen(Escape.mainMenu);
			return;
		}

		// Only help scrolls by hand: keys 8 and 9 change the speed by one per tick up to ±5, and
		// it eases back to 0 when neither is held.
		if (type == 0) {
			if (Engine.instance.isPressed(8)) {
				if (scrollSpeed < 5) {
					scrollSpeed++;
				}
			} else if (Engine.instance.isPressed(9)) {
				if (scrollSpeed > -5) {
					scrollSpeed--;
				}
			} else {
				if (scrollSpeed < 0) {
					scrollSpeed++;
				}
				if (scrollSpeed > 0) {
					scrollSpeed--;
				}
			}
		}

		this.scrollY += scrollSpeed;

		if (scrollY > maxScroll) {
			scrollY = maxScroll;
		}

		if (scrollY < minScroll) {
			scrollY = minScroll;
		}

		if (type == 2 && scrollY <= minScroll) {
			Engine.instance.setScreen(Escape.mainMenu);
		}
	}

	// MAIN RENDER METHOD.
	public final void render(Graphics g) {
		if (titleImage != null) {
			int screenHeight = Engine.instance.getHeight();
			g.setColor(0);
			g.fillRect(0, 0, Engine.instance.getWidth(),
					Engine.instance.getHeight());
			// Draw the title image.
			g.drawImage(titleImage, Engine.instance.getWidth() >> 1, 0,
					Graphics.TOP | Graphics.HCENTER);

			// Draw texts.
			g.setFont(Escape.font);

			final int height = Escape.font.getHeight();
			// With scrollY at -40 and height 12, the first visible line is 3; a positive scrollY
			// gives a negative value, clamped to 0.
			int first = -scrollY / height;

			if (first < 0) {
				first = 0;
			}

			// Continuing the example on a 320-pixel screen, last = 3 + 360 / 12 = 33, then capped
			// at the final line.
			int last = first + (screenHeight - scrollY) / height;

			if (last >= lines.length) {
				last = lines.length - 1;
			}

			final int mx = Engine.instance.getWidth() >> 1;
			int y = scrollY + (first * height);

			for (int i = first; i <= last; i++) {
				// A black copy offset 2 pixels down and right is drawn before the white text as a
				// shadow.
				g.setColor(0);
				g.drawString(lines[i], mx + 2, y + 2, Graphics.TOP
						| Graphics.HCENTER);

				g.setColor(0xFFFFFF);
				g.drawString(lines[i], mx, y, Graphics.TOP | Graphics.HCENTER);

				y += height;
			}
		}
	}
}
