/*
 * Checks the rules under the jobs, mostly on objects built fresh outside the running game: levels
 * from map resources, ships on them, text wrapping, palette splicing, records and key bits. Tests
 * that drive Escape.game or the menu go through Phone and share the one running emulator. Ship
 * tests set engine.keyStates directly and set it back to 0 before returning.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import escape.Escape;

/** The rules that the jobs rest on, a part at a time. */
public class RulesTest {
	static final Engine engine = Phone.engine;

	/**
	 * Builds a level with a 176 by 198 view. loadLevel returns false for a missing map, as checked
	 * below.
	 */
	static Level level(String name) {
		Level map = new Level();
		map.load();
		map.setViewSize(176, 198);
		assertTrue(map.loadLevel(name));
		return map;
	}

	/**
	 * update expects loaded sprites, starting game values and a spawn at the level's start.
	 */
	static Ship ship(Level map) {
		Ship ship = new Ship(map);
		ship.loadSprites();
		ship.initGame();
		ship.spawn();
		return ship;
	}

	// Level

	@Test
	public void levelLoadFindsStartCoinsAndLava() {
		Level map = level("/level1.map");
		// Tiles are 24 pixels and rows are 8 tiles wide. The start in column 3, row 12 is at its
		// centre (84, 300), tile index 12 * 8 + 3 = 99.
		assertEquals(3 * 24 + 12, map.startX);
		assertEquals(12 * 24 + 12, map.startY);
		assertEquals(3, map.tileMap[12 * 8 + 3]); // the start is open
		assertEquals(2, map.coins);
		assertTrue(map.tileMap[0] >= 0 && map.tileMap[0] <= 2 && map.tileMap[9] >= 3 && map.tileMap[9] <= 5);
		// The lava starts at the map's bottom, 14 rows of 24 = 336.
		assertEquals(14 * 24, map.lavaY);
		for (int i = 0; i < 10; i++)
			map.update();
		assertEquals(14 * 24 - 2, map.lavaY); // speed 2: 0.2 pixels an update
		assertFalse(map.loadLevel("/level99.map"));
	}

	@Test
	public void levelFindCollisionTellsRockOpenItemAndSpike() {
		Ship ship = new Ship(null);
		Level map = level("/level2.map");
		// -1 means clear, a tile index means a hit and -2 means a spike. The left wall is at index
		// 8 * 13 = 104, column 0 of row 13.
		assertEquals(-1, map.findCollision((short) 84, (short) 300, ship.hitbox));
		assertEquals(8 * 13, map.findCollision((short) 15, (short) 320, ship.hitbox)); // left wall
		assertEquals(56, map.tileMap[map.findCollision((short) 132, (short) 180, ship.hitbox)]);
		assertEquals(53, map.tileMap[map.findCollision((short) 36, (short) 156, ship.hitbox)]);
		((SpikeField) get(map, "spikes")).addSpike((short) 100, (short) 100);
		assertEquals(-2, map.findCollision((short) 105, (short) 110, ship.hitbox));
	}

	@Test
	public void levelScrollToClampsTheCamera() {
		Level map = level("/level1.map");
		// The camera is the view's centre, so it stays 88 and 99 pixels in from the near edges and
		// 2 more from the far ones: 192 - 88 - 2 = 102 and 336 - 99 - 2 = 235.
		map.scrollTo(0, 0, true);
		assertEquals(88, map.cameraX);
		assertEquals(99, map.cameraY);
		map.scrollTo(5000, 5000, false);
		assertEquals(8 * 24 - 88 - 2, map.cameraX);
		assertEquals(14 * 24 - 99 - 2, map.cameraY);

		// Up and sideways at once: both exposed strips are drawn whole, as a full redraw draws them.
		Graphics back = (Graphics) get(map, "backGraphics");
		// The magenta fill shows any strip that scrolling leaves undrawn, so the scrolled frame
		// must equal a full refresh.
		back.setClip(0, 0, 176, 198);
		back.setColor(0xFF00FF);
		back.fillRect(0, 0, 176, 198);
		map.scrollTo(90, 205, false);
		int[] scrolled = pixels((Image) get(map, "frontBuffer"));
		map.refresh();
		assertArrayEquals(pixels((Image) get(map, "frontBuffer")), scrolled);
	}

	// Ship

	@Test
	public void shipThrustsAgainstGravity() {
		Ship ship = ship(level("/level1.map"));
		// Setting bits directly, without key events, means only update's polling sees them.
		engine.keyStates = 1; // key 2
		// Four thrust updates give vy -3 and take 4 of the 128 fuel.
		for (int i = 0; i < 4; i++)
			ship.update();
		assertEquals(-3, ship.vy);
		assertEquals(124, ship.fuel);
		engine.keyStates = 0;
		for (int i = 0; i < 5; i++)
			ship.update();
		assertEquals(-2, ship.vy); // gravity on every fifth update
		// With no fuel, up (index 8) leaves firing false, and key 6 (index 3) pushes right to vx
		// 1.
		ship.fuel = 0;
		engine.keyStates = 1 << 8; // up
		ship.update();
		assertFalse(ship.firing);
		engine.keyStates = 1 << 3; // key 6
		ship.update();
		assertEquals(1, ship.vx);
		engine.keyStates = 0;
	}

	@Test
	public void shipTakesItemsOnceAndDiesInLava() {
		Level map = level("/level1.map");
		Ship ship = ship(map);
		int at = 12 * 8 + 3; // under the ship
		// Item 52 tops fuel up to 128 and turns the tile back to open ground, 3.
		map.tileMap[at] = 52;
		ship.fuel = 100;
		ship.update();
		assertEquals(128, ship.fuel);
		assertEquals(3, map.tileMap[at]);

		// Coin 53 adds 25 points: 4975 + 25 = 5000 reaches the bonus score, which adds a life and
		// moves the next bonus to 10000.
		map.tileMap[at] = 53;
		ship.score = 4975;
		ship.update();
		assertEquals(5000, ship.score);
		assertEquals(4, ship.lives);
		assertEquals(10000, ship.nextBonusScore);
		assertEquals(1, map.coinsCollected);

		// At 9 lives, item 54 adds no life but is still taken.
		map.tileMap[at] = 54;
		ship.lives = 9;
		ship.update();
		assertEquals(9, ship.lives);
		assertEquals(3, map.tileMap[at]);

		// Lava at the ship's height kills it within two updates.
		map.lavaY = (short) ship.y;
		ship.update();
		ship.update();
		assertTrue(ship.dead);
		assertEquals(8, ship.lives); // one life a death
	}

	// GameScreen

	@Test
	public void gameScreenSkipsTheBonusWithACoinLeft() {
		// Counting one coin more than exist makes the total unreachable, so level 5's end skips
		// the bonus. menu(0) then leaves the menu for the next test.
		start(5);
		Level map = (Level) get(Escape.game, "map");
		map.coins++;
		hold(0);
		waitFor(() -> state() == 6);
		release(0);
		assertEquals(Boolean.FALSE, get(Escape.game, "bonus"));
		assertEquals(5, Escape.game.level);
		menu(0);
	}

	// MenuScreen

	@Test
	public void menuShowsContinueAndSoundWhenThereAreAny() {
		menu(0);
		// With selectPressed and one save name, options 1 and 3 show. selectPressed is cleared
		// again afterwards.
		Escape.game.selectPressed = true;
		Escape.mainMenu.saveData = new String[] { "ESCAPE" };
		for (int next : new int[] { 1, 2, 3 }) {
			press(11);
			assertEquals(next, Escape.mainMenu.selection);
		}
		Escape.game.selectPressed = false;
	}

	// TextScreen

	@Test
	public void textScreensScrollWithinTheirBounds() {
		TextScreen t = Escape.help;
		int h = Escape.font.getHeight();
		// Type 0 scrolls from 0 down to 220 less the text's height. Type 2 starts at 220 and ends
		// 30 pixels past the text's height above the top. Type 4 stops centred.
		t.type = 0;
		t.step();
		assertEquals(0, t.maxScroll);
		assertEquals(220 - t.lines.length * h, t.minScroll);
		t.type = 2;
		t.step();
		assertEquals(220, t.scrollY);
		assertEquals(-t.lines.length * h - 30, t.minScroll);
		t.type = 4; // shorter than the screen: stops centred
		t.step();
		assertEquals((220 - t.lines.length * h) / 2, t.minScroll);
	}

	// Escape.loadLines

	@Test
	public void loadLinesWrapsWordsAndReadsUtf16() {
		// Every trimmed line fits in 80 pixels, and the words joined match the file's, so wrapping
		// changes only whitespace.
		String[] lines = Escape.loadLines("/about.txt", Escape.font, 80);
		StringBuffer words = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(Escape.font.stringWidth(lines[i].trim()) <= 80);
			words.append(lines[i].trim()).append(' ');
		}
		String text = new String(Engine.readBytes("/about.txt"));
		assertEquals(text.replaceAll("\\s+", " ").trim(), words.toString().replaceAll("\\s+", " ").trim());
		// A UTF-16 file reads as two lines, one of them with a non-ASCII character.
		assertArrayEquals(new String[] { "H\u00e9", "yo" }, Escape.loadLines("/utf16.txt", null, 0));
	}

	// Engine

	@Test
	public void engineSplicesThePaletteIntoTheTileSheet() {
		// The spliced bytes decode as a 144-pixel-wide PNG whose pixels take their colours from
		// the palette file.
		Image tiles = Engine.loadImage("/tiles_t.i", "/tiles_t.p0");
		int[] rgb = new int[2];
		tiles.getRGB(rgb, 0, 2, 0, 0, 1, 1);
		tiles.getRGB(rgb, 1, 2, 100, 0, 1, 1);
		assertEquals(144, tiles.getWidth());
		assertEquals(0x805030, rgb[0] & 0xFFFFFF);
		assertEquals(0x101020, rgb[1] & 0xFFFFFF);
	}

	@Test
	public void engineRecordsRoundTrip() {
		// A missing store gives null, and -2 survives the round trip through four bytes. A second
		// write replaces both old records with one.
		assertNull(Engine.readRecord("NONE"));
		byte[] a = new byte[4];
		Engine.writeInt(-2, a, 0);
		assertEquals(-2, Engine.readInt(a, 0));
		Engine.writeRecord("T", new byte[][] { a, { 7 } });
		Engine.writeRecord("T", new byte[][] { { 9 } });
		assertArrayEquals(new byte[][] { { 9 } }, Engine.readRecord("T"));
		assertTrue(java.util.Arrays.asList(Engine.readSaveData()).contains("T"));
	}

	@Test
	public void engineKeysSetAndClearTheirBits() {
		// The code for '6' sets bit 3 and the down code sets bit 9.
		engine.keyPressed('6');
		engine.keyPressed(engine.keyCodes[9]);
		assertTrue(engine.isPressed(3) && engine.isPressed(9));
		assertEquals(1 << 3 | 1 << 9, engine.keyStates);
		engine.keyReleased('6');
		assertEquals(1 << 9, engine.keyStates);
		// Clears bit 9, since the engine is shared with the other tests.
		release(9);
	}
}
