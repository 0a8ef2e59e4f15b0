package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Debug data drawing with outlined strings.
 */
public final class DebugOverlay {
	/**
	 * An entry's slot number is its screen line. Null slots are skipped but keep their line empty.
	 */
	public static Object[] debugEntries = new Object[20];

	private static final Font debugFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// Draw a text on the screen with black borders.
	private static final void drawOutlinedString(Graphics g, String text, int x, int y) {
		// Four black copies shifted by one pixel form an outline, and the white text is drawn on
		// top.
		g.setColor(0);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x, y - 1, 0);
		g.drawString(text, x, y + 1, 0);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, 0);
	}

	/**
	 * Draw debbuging data on the screen.
	 * 
	 * @param g
	 *            graphics object used for rendering.
	 */
	public static final void drawDebugInfo(Graphics g) {
		final Font orig = g.getFont();
		// Using system font.
		g.setFont(DebugOverlay.debugFont);
		// Save current clipping and translation.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int dx = g.getTranslateX();
		int dy = g.getTranslateY();
		// This undoes the caller's translation so entries are placed from the screen's top-left.
		// Both translation and clip are restored afterwards.
		g.translate(-dx, -dy);
		g.setClip(0, 0, Engine.instance.getWidth(), Engine.instance.getHeight());
		// Print all debugging data.
		for (int i = 0; i < debugEntries.length; i++) {
			if (debugEntries[i] != null) {
				if (debugEntries[i] instanceof DebugEntry) {
					DebugEntry e = (DebugEntry) debugEntries[i];
					drawOutlinedString(g, ":"
							+ (e.getLabel() + "=" + e.getValue()), 0, i
							* debugFont.getHeight());
				} else {
					drawOutlinedString(g, debugEntries[i].toString(), 0, i
							* debugFont.getHeight());
				}
			}
		}
		g.translate(dx, dy);
		g.setClip(cx, cy, cw, ch);
		g.setFont(orig);
	}
}
