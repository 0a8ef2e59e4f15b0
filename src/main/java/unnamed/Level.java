package unnamed;

import escape.Escape;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game level containing tile map, collisions and rendering.
 */
public final class Level {

	/**
	 * Tile sheet images, one array per level.
	 */
	public Image[][] tileSheets;

	/**
	 * Current level tiles list.
	 */
	public Image[] tiles;

	/**
	 * Current level width in tiles.
	 */
	public int columns;
	/**
	 * Current level height in tiles.
	 */
	public int rows;

	/**
	 * Current level width in pixels.
	 */
	public int mapWidth;
	/**
	 * Current level height in pixels.
	 */
	public int mapHeight;

	/**
	 * Level map data.<br>
	 * Items of this matrix tell the current level tile type.
	 */
	public byte[] tileMap = new byte[32 * 32];

	/**
	 * Level view width in pixels.
	 */
	public int viewWidth;
	/**
	 * Level view height in pixels.
	 */
	public int viewHeight;

	// Half of the view size.
	public int halfViewWidth, halfViewHeight;

	// Last position on the screen.
	public int prevX, prevY;

	// Map offsets.
	private int offsetX, offsetY;

	// Scroll buffers and graphics for double buffering.
	private Image frontBuffer, backBuffer;
	private Graphics frontGraphics, backGraphics;

	/**
	 * Level hit boxes.
	 */
	private Hitbox[][] hitboxes;

	// Gold coins.
	public short coins, coinsCollected;

	// Animated sprites.
	private AnimatedSprite goldSprite, fuelSprite, lifeSprite;

	// Lava.
	private Image lavaImage;
	private Image finishImage;
	private Image arrowImage;
	private byte animFrame;
	private SpikeField spikes = new SpikeField(this);
	public short lavaY;
	private short lavaLevelFixed;
	public byte lavaSpeed;

	public byte lavaFrame, frameCounter;

	public short startX, startY;

	/**
	 * Load hit boxes for a given tiles sheet.
	 *
	 * @param sheet
	 *            hit-boxes file path.
	 */
	private static Hitbox[][] loadHitboxes(String sheet) {
		Hitbox[][] boxes = null;
		byte[] data = Engine.readBytes(sheet); // Read the hit boxes
														// file data.

		if (data != null) {
			// The file starts with one byte giving the number of hit box arrays. Each array then
			// has one count byte and four bytes per box, passed to Hitbox in file order. All
			// values are read as signed Java bytes.
			int cursor = 0, count = data[cursor++]; // Total of hit boxes arrays.

			// Create an array of hit boxes arrays.
			boxes = new Hitbox[count][];

			// For each array of hit boxes.
			for (int i = 0; i < count; i++) {
				int amount = data[cursor++]; // Total hit boxes of the current
												// array.

				// If its not empty (the array of hit boxes), create it on the
				// array of hit boxes.
				if (amount != 0) {
					boxes[i] = new Hitbox[amount];

					// For each hit box.
					for (int j = 0; j < amount; j++) {
						// Create and read one hit box from the data array.
						boxes[i][j] = new Hitbox(data[cursor], data[cursor + 1],
								data[cursor + 2], data[cursor + 3]);
						cursor += 4;
					}
				}
			}
		}
		return boxes;
	}

	/**
	 * Load level tile sheets and data.
	 */
	public final void load() {
		try {
			// Read and create tiles sheets.
			Image img = Engine.loadImage("/tiles_t.i", "/tiles_t.p0");

			// Divide sheet image on separated tile images.
			tiles = new Image[(img.getWidth() / 24) * (img.getHeight() / 24)];

			for (int y = 0, i = 0; y < img.getHeight(); y += 24) {
				for (int x = 0; x < img.getWidth(); x += 24, i++) {
					(tiles[i] = Image.createImage(24, 24)).getGraphics()
							.drawImage(img, -x, -y, 0);
				}
			}

			// Collect the garbage.
			System.gc();

			// Read hit boxes file.
			hitboxes = loadHitboxes("/tiles_t.box");

			// Load special sprites.
			goldSprite = new AnimatedSprite(Image.createImage("/gold_t.png"),
					-6, -6, 4, 0, 2);
			fuelSprite = new AnimatedSprite(Image.createImage("/fuel_t.png"),
					-1, -1, 3, 0, 2);
			lifeSprite = new AnimatedSprite(Image.createImage("/life_t.png"),
					-4, -3, 3, 0, 2);

			lavaImage = Image.createImage("/lava_t.png");
			arrowImage = Image.createImage("/flecha.png");
			finishImage = Image.createImage("/finish.png");
		} catch (final Exception e) {
			// Loading errors are ignored.
		}

		// A huge previous position makes the first incremental scroll see a shift larger than the
		// view, so the whole exposed area is drawn.
		prevX = prevY = Integer.MAX_VALUE;
	}

	/**
	 * Unload level tile sheets and data.
	 */
	public final void unload() {
		// If level sheets array exists.
		if (tileSheets != null) {
			// Unload each level tile sheet.
			for (int i = 0; i < tileSheets.length; i++) {
				// Unload the tile sheets of the current level.
				if (tileSheets[i] != null) {
					for (int j = 0; j < tileSheets[i].length; j++) {
						tileSheets[i][j] = null;
					}
				}

				tileSheets[i] = null;
			}
		}
		tileSheets = null;

		if (tiles != null) {
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = null;
			}
		}
		tiles = null;

		// If level hit boxes array exists.
		if (hitboxes != null) {
			for (int i = 0; i < hitboxes.length; i++) {
				// Unload level hit boxes.
				if (hitboxes[i] != null) {
					for (int j = 0; j < hitboxes[i].length; j++) {
						hitboxes[i][j] = null;
					}
				}

				hitboxes[i] = null;
			}
		}
		hitboxes = null;

		// This requires load() to have created the sprites; otherwise these calls throw.
		goldSprite.release();
		fuelSprite.release();
		lifeSprite.release();

		lifeSprite = null;
		fuelSprite = null;
		goldSprite = null;

		arrowImage = null;

		lavaImage = null;

		// Zeroing the size makes the next setViewSize call rebuild the buffers, since it only
		// allocates when the size changes.
		viewWidth = viewHeight = 0;

		frontGraphics = backGraphics = null;
		frontBuffer = backBuffer = null;
	}

	// Set view size and create scrolling buffer.
	public final void setViewSize(int width, int height) {
		// New buffers start blank, and nothing is redrawn into them here.
		if (width != viewWidth || height != viewHeight) {
			viewWidth = width;
			halfViewWidth = width >> 1;
			viewHeight = height;
			halfViewHeight = height >> 1;

			frontGraphics = (frontBuffer = Image.createImage(width, height))
					.getGraphics();
			backGraphics = (backBuffer = Image.createImage(width, height))
					.getGraphics();
		}
	}

	/**
	 * Convert level position to a screen position with offset.
	 *
	 * @param x
	 *            level X coordinate.
	 * @return converted X coordinate.
	 */
	public final int screenX(int x) {
		return offsetX + x;
	}

	/**
	 * Convert level position to a screen position with offset.
	 *
	 * @param y
	 *            level Y coordinate.
	 * @return converted Y coordinate.
	 */
	public final int screenY(int y) {
		return offsetY + y;
	}

	/**
	 * Get the map index of the tile under level pixel coordinates.
	 *
	 * @param x
	 *            level X coordinate.
	 * @param y
	 *            level Y coordinate.
	 * @return converted index.
	 */
	private int tileIndex(int x, int y) {
		// Integer division maps pixels to cells. For example, x=50, y=30 with 20 columns gives 1 *
		// 20 + 2 = 22.
		return (y / 24) * columns + (x / 24);
	}

	/**
	 * Check if a hit box intersects other hit box.
	 */
	public static boolean overlaps(short x, short y, Hitbox a, short x2,
			short y2, Hitbox b) {
		// The bounds are inclusive, so boxes whose edges just touch count as overlapping.
		if (x + a.left <= x2 + b.right && y + a.top <= y2 + b.bottom
				&& x + a.right >= x2 + b.left && y + a.bottom >= y2 + b.top) {
			return true;
		}
		return false;
	}

	/**
	 * Check if a hit box intersects any hit box on other array of hit boxes.
	 */
	private boolean overlapsAny(short x, short y, Hitbox a, short x2, short y2,
			Hitbox array[]) {
		for (int i = array.length - 1; i >= 0; i--) {
			if (overlaps(x, y, a, x2, y2, array[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if a hit box collides with the level tiles or spikes.
	 *
	 * @param x
	 *            current hit box level X coordinate.
	 * @param y
	 *            current hit box level Y coordinate.
	 * @param box
	 *            the hit box.
	 *
	 * @return the colliding tile index or -2 for spike collision or -1 for non
	 *         collision.
	 */
	public final int findCollision(short x, short y, Hitbox box) {
		// A spike hit wins over any tile hit.
		if (spikes.collides(x, y, box)) {
			return -2;
		}

		int index;
		short x2, y2;

		// Only the tiles under the four corners are tested. This covers every tile the box touches
		// as long as the box is at most 24 pixels on each side. Every map value must be a valid
		// index into hitboxes.
		index = tileIndex(x + box.left, y + box.top);
		// This is the tile's top-left corner in level pixels. For example, index 22 with 20
		// columns gives x2=48, y2=24.
		x2 = (short) ((index % columns) * 24);
		y2 = (short) ((index / columns) * 24);

		Hitbox[] boxes = hitboxes[tileMap[index]];

		if (boxes != null && overlapsAny(x, y, box, x2, y2, boxes)) {
			return index;
		}

		index = tileIndex(x + box.right, y + box.top);
		x2 = (short) ((index % columns) * 24);
		y2 = (short) ((index / columns) * 24);

		boxes = hitboxes[tileMap[index]];

		if (boxes != null && overlapsAny(x, y, box, x2, y2, boxes)) {
			return index;
		}

		index = tileIndex(x + box.left, y + box.bottom);
		x2 = (short) ((index % columns) * 24);
		y2 = (short) ((index / columns) * 24);

		boxes = hitboxes[tileMap[index]];

		if (boxes != null && overlapsAny(x, y, box, x2, y2, boxes)) {
			return index;
		}

		index = tileIndex(x + box.right, y + box.bottom);
		x2 = (short) ((index % columns) * 24);
		y2 = (short) ((index / columns) * 24);

		boxes = hitboxes[tileMap[index]];

		if (boxes != null && overlapsAny(x, y, box, x2, y2, boxes)) {
			return index;
		}

		return -1;
	}

	/**
	 * Load given level map and initialize spikes, animated tiles, gold coins
	 * and lava.
	 *
	 * @param level
	 *            level file path.
	 *
	 * @return result for load processing.
	 */
	public final boolean loadLevel(String level) {
		// Clears the spikes left over from the previous level.
		spikes.count = 0;

		try {
			// Dropping the old array before allocating lets it be collected first. The 32 * 32
			// size caps columns * rows at 1024.
			tileMap = null;

			// Create the level array and put current map data into it.
			tileMap = new byte[32 * 32];

			System.gc();

			InputStream rd;

			// Load the level file.
			if ((rd = getClass().getResourceAsStream(level)) == null) {
				return false;
			}

			// Read next vars.
			columns = rd.read();

			mapWidth = columns * 24;
			rows = rd.read();
			mapHeight = rows * 24;
			// Values of 128 to 255 become negative after the byte cast.
			lavaSpeed = (byte) rd.read();

			// Read the map matrix.
			new DataInputStream(rd).readFully(tileMap, 0, columns * rows);
			rd.close();
		} catch (final Exception e) {
			// The error is only printed. Scanning goes on over whatever was read, and the method
			// still returns true.
			e.printStackTrace();
		}

		// Set total coins to store and total coins already got.
		coins = coinsCollected = 0;

		// Search for some special tiles and change the ones requiring change.
		for (int y = 0, i = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++, i++) {
				switch (tileMap[i]) {
				// Spawn point (remove).
				case 50:
					// Adding 12 puts the start point at the tile's center.
					startX = (short) (x * 24 + 12);
					startY = (short) (y * 24 + 12);
					tileMap[i] = 3;
					break;

				// Randomize the tile variant (0, 1 or 2 steps further).
				case 0:
				case 3:
					// Masking with 0xF gives 0..15, and % 3 turns that into 0..2. For example, 14
					// gives 2, so tile 3 becomes 5.
					tileMap[i] += ((Escape.rand.nextInt() & 0xF) % 3);
					break;

				// Increment the total of coins in the global level data.
				case 53:
					coins++;
					break;
				}
			}
		}

		lavaY = (short) mapHeight;
		// For example, mapHeight 480 gives 4800. A short holds this only for map heights up to
		// 3276.
		lavaLevelFixed = (short) (lavaY * 10); // The fixed variable has a 10 times greater resolution.

		// Scroll the level to the start point.
		scrollTo(startX, startY, true);
		return true;
	}

	/**
	 * Draw level tiles on given buffer.
	 *
	 * @param g
	 *            the graphics object used for rendering.
	 * @param tx
	 *            horizontal start point.
	 * @param ty
	 *            vertical start point.
	 * @param width
	 *            draw area width in pixels.
	 * @param height
	 *            draw area height in pixels.
	 */
	private final void drawTiles(Graphics g, int tx, int ty, int width,
			int height) {
		// If width or height is 0, it isn't necessary to scroll.
		if (width == 0 || height == 0) {
			return;
		}

		g.setClip(tx, ty, width, height);

		// Level starting points and bounds.
		int startCol = (cameraX - halfViewWidth + tx) / 24, startRow = (cameraY
				- halfViewHeight + ty) / 24, endCol = (cameraX - halfViewWidth + tx
				+ width) / 24, endRow = (cameraY - halfViewHeight + ty + height)
				/ 24, td = columns - (endCol - startCol + 1), mx = offsetX
				+ (startCol * 24), y = offsetY + (startRow * 24);

		// Current level position index.
		int i = startRow * columns + startCol;

		for (int row = startRow; row <= endRow; row++) {
			for (int col = startCol, x = mx; col <= endCol; col++, x += 24) {
				// Draw the current tile on the buffer; unknown tiles use tile 3.
				byte tile = tileMap[i++];
				if (tile >= tiles.length) tile = 3;
				g.drawImage(tiles[tile], x, y, 0);
			}

			i += td;
			y += 24; // And go to the next row.
		}

	}

	/**
	 * Draw current level on the view space.
	 *
	 * @param g
	 *            the graphics object used for rendering.
	 */
	private final void drawLevel(Graphics g) {
		g.setClip(0, 0, viewWidth, viewHeight);

		// Current level position and index.
		int startCol = (cameraX - halfViewWidth) / 24;
		int startRow = (cameraY - halfViewHeight) / 24;
		int endCol = (cameraX - halfViewWidth + viewWidth) / 24;
		int endRow = (cameraY - halfViewHeight + viewHeight) / 24;
		int td = columns - (endCol - startCol + 1);
		final int mx = offsetX + (startCol * 24), my = offsetY + (startRow * 24);
		int i = startRow * columns + startCol;

		for (int y = my, row = startRow; row <= endRow; row++, y += 24) {
			for (int x = mx, col = startCol; col <= endCol; col++, x += 24, i++) {
				// Only values above 50 are item or hazard tiles drawn over the buffer every frame.
				// Lower values come from the scroll buffer.
				if (tileMap[i] > 50) {
					switch (tileMap[i]) {

					case 51:
						g.drawImage(arrowImage, x + 4, y + 5 - animFrame, 0);
						break;

					case 54: // Life item.
						lifeSprite.draw(x, y, g);
						break;

					case 53: // Gold coin.
						goldSprite.draw(x, y, g);

						break;

					case 52: // Fuel item sprite.
						fuelSprite.draw(x, y, g);
						break;

					case 56: // Static lance.
						g.drawImage(spikes.spikeImage, x + 11, y - 4, 0);
						break;

					case 55: // Falling lance.
						int ax = x - offsetX;
						int ay = y - offsetY;

						// A falling lance starts once the player is below the tile, within 72
						// pixels vertically and 48 horizontally of its center. The tile becomes 3
						// so this happens only once.
						if (Escape.game.player.y > ay && (Math.abs(ay + 12 - Escape.game.player.y) < 72)
								&& (Math.abs(ax + 12 - Escape.game.player.x) < 48)) {
							tileMap[i] = 3;
							spikes.addSpike((short) (ax + 11), (short) (ay - 4));
						} else {
							g.drawImage(spikes.spikeImage, x + 11, y - 4, 0);
						}

						break;

					case 57:
						g.drawImage(finishImage, x, y + 8, 0);
					}
				}
			}

			i += td;
		}

		// The player is drawn after the items and before the spikes and lava, so those cover it.
		Escape.game.player.draw(g);
		spikes.drawSpikes(g);

		// Draw generated lava.
		for (int x = mx, col = startCol, flame = lavaFrame; col <= endCol + 1; col++, x += 24) {
			int y = screenY(lavaY - 12);
			// Only draw the lava if its on screen.
			if (y < Engine.instance.getHeight()) {
				g.setClip(0, 0, viewWidth, viewHeight);
				g.clipRect(x, y, 24, 24);
				// The lava image stacks 24-pixel frames vertically: surface frames at rows 0..2
				// and body frames at rows 3..5. For example, flame 1 shifts the surface by 24 and
				// the body by 96.
				g.drawImage(lavaImage, x, y - flame * 24, 0);
				y += 24;

				int dyf = (3 + flame) * 24;
				// The count rounds down and then runs once more, so a partial row at the screen's
				// bottom is filled too.
				for (int j = ((Engine.instance.getHeight() - y) / 24); j >= 0; j--, y += 24) {
					g.setClip(0, 0, viewWidth, viewHeight);
					g.clipRect(x, y, 24, 24);
					g.drawImage(lavaImage, x, y - dyf, 0);
				}
				flame = ((flame + 1) % 3);
			}
		}

	}

	/**
	 * Scroll the data matrix to give position with or without interpolation.
	 *
	 * @param camX
	 *            destination X coordinate.
	 * @param camY
	 *            destination Y coordinate.
	 * @param fullRedraw
	 *            if true, the whole visible level is redrawn on the
	 *            backbuffer. If false, only the newly exposed parts are drawn.
	 */
	public final void scrollTo(int camX, int camY, boolean fullRedraw) {
		cameraX = Escape.limit(camX, halfViewWidth, mapWidth - halfViewWidth - 2);
		cameraY = Escape.limit(camY, halfViewHeight, mapHeight - halfViewHeight - 2);

		// The offset moves the camera center to the view center. For example, half width 88 and
		// cameraX 200 give -112, so level x 200 lands at screen x 88.
		offsetX = halfViewWidth - cameraX;
		offsetY = halfViewHeight - cameraY;

		// Rows below the lava surface are never drawn into the buffer, because lava covers them.
		int endY = Math.min(screenY(lavaY) + 1, viewHeight);

		// Full redraw: render all current map on the back buffer.
		if (fullRedraw) {
			drawTiles(backGraphics, 0, 0, viewWidth, endY);
		} else {
			// Find screen scroll space on horizontal and vertical axes.
			int sx = Math.min(viewWidth, Math.abs(prevX - cameraX));
			int sy = Math.min(endY, Math.abs(prevY - cameraY));

			// With no movement the buffers are not swapped, and the front buffer stays valid.
			if (sx == 0 && sy == 0) {
				return;
			}

			// Copy old level position.
			int bufx, bufy;

			// Moving left exposes a strip at the left edge; moving right exposes one at the right
			// edge.
			if (cameraX < prevX) {
				bufx = 0;
			} else {
				bufx = viewWidth - sx;
			}

			if (cameraY < prevY) {
				bufy = 0;
			} else {
				bufy = viewHeight - sy;
			}

			backGraphics.setClip(0, 0, viewWidth, endY);

			// The old frame is copied shifted by the movement. For example, moving right by 5
			// draws it at x = -5.
			backGraphics.drawImage(frontBuffer, prevX - cameraX, prevY - cameraY, 0);

			// Draw tiles of vertical axis and then tiles of horizontal axis.
			drawTiles(backGraphics, bufx, cameraY < prevY ? sy : 0, sx, viewHeight - sy);
			drawTiles(backGraphics, 0, bufy, viewWidth, sy);
		}

		// Swap buffers.
		Image tmpb = frontBuffer;
		frontBuffer = backBuffer;
		backBuffer = tmpb;

		Graphics tmpg = frontGraphics;
		frontGraphics = backGraphics;
		backGraphics = tmpg;

		// Set current tick position as the last one.
		prevX = cameraX;
		prevY = cameraY;
	}

	/**
	 * Refresh screen.
	 */
	public final void refresh() {
		scrollTo(cameraX, cameraY, true);
	}

	public int cameraX, cameraY;

	/**
	 * Draw level (or part of a level if its covered by screen elements) on
	 * screen.
	 *
	 * @param g
	 *            the graphics object used for rendering.
	 * @param drawX
	 *            horizontal draw offset.
	 * @param drawY
	 *            vertical draw offset.
	 */
	public final void render(Graphics g, int drawX, int drawY) {
		// Draw the background.
		int endY = Math.min(screenY(lavaY) + 1, viewHeight);

		g.setClip(drawX, drawY, viewWidth, endY);
		g.drawImage(frontBuffer, drawX, drawY, 0);

		// Draw the level elements.
		g.setClip(drawX, 0, viewWidth, viewHeight);
		g.translate(drawX, drawY);
		drawLevel(g);
		g.translate(-drawX, -drawY);

		// The lava frame advances once every four render calls, while animFrame advances on every
		// call.
		if (++frameCounter > 3) {
			lavaFrame = (byte) ((lavaFrame + 1) % 3);
			frameCounter = 0;
		}

		animFrame = (byte) ((++animFrame) % 3);

		// Update sprite animations.
		goldSprite.nextFrame();
		fuelSprite.nextFrame();
		lifeSprite.nextFrame();
	}

	/**
	 * Update.
	 */
	public final void update() {
		// Lava ascension.
		lavaLevelFixed -= lavaSpeed;
		// For example, lavaSpeed 3 over 4800 gives 4797, so lavaY is 479: the lava rises 0.3
		// pixels per update.
		lavaY = (short) (lavaLevelFixed / 10);
		spikes.updateSpikes();
	}
}
