/*
 * Plays each player-facing job in name order on the one emulator that Phone shares, so a test
 * starts from the state the previous one left. Most tests first call menu or start to reach a
 * known screen. Each test acts only through key indexes it holds or presses, then polls fields,
 * screen pixels or the saved ESCAPE record under the engine's lock.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import escape.Escape;

/** One test a job of JOBS.md, played through the keys; Exit is in ExitJobTest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	static final Engine engine = Phone.engine;
	static final GameScreen game = Escape.game;
	static final MenuScreen menu = Escape.mainMenu;
	static final TextScreen help = Escape.help;

	/**
	 * Reads GameScreen's private map field by reflection.
	 */
	static Level map() {
		return (Level) get(game, "map");
	}

	/**
	 * The first record holds three big-endian ints at offsets 0, 4 and 8, which the tests compare
	 * with the score, the highest level and the sound setting.
	 */
	static int[] record() {
		byte[] r = Engine.readRecord("ESCAPE")[0];
		return new int[] { Engine.readInt(r, 0), Engine.readInt(r, 4), Engine.readInt(r, 8) };
	}

	@Test
	public void job01Start() {
		// Each wait samples one pixel's colour, and the five must appear in this order, each
		// within 30 seconds.
		waitFor(() -> pixel(88, 110) == 0x203080); // operator logo
		waitFor(() -> pixel(88, 110) == 0x2080C0); // splash
		waitFor(() -> pixel(2, 110) == 0xFF6600); // the pieces fall onto the body
		waitFor(() -> pixel(105, 90) == 0xFFFF00); // and settle
		waitFor(() -> pixel(88, 2) == 0x802020); // the menu under the title
		assertEquals("Start", menu.menuItems[menu.selection]);
	}

	@Test
	public void job02MainMenu() {
		menu(0);
		menu.saveData = null;
		// Right (index 11) steps through 0, 2, 4, 5, 6 and wraps back to 0. With no save data,
		// options 1 and 3 are skipped.
		for (int next : new int[] { 2, 4, 5, 6, 0 }) {
			press(11);
			assertEquals(next, menu.selection);
		}
		// Left (index 10) from 0 wraps to 6, and key 5 (index 4) on Start opens the level picker,
		// option 9.
		press(10);
		assertEquals(6, menu.selection);
		menu.selection = 0;
		press(4);
		assertEquals(9, menu.selection);
	}

	@Test
	public void job03StartAndLevelPicker() {
		game.maxLevel = 3;
		game.startLevel = 1;
		menu(9);
		// With maxLevel 3 the picker cycles 1 to 3 and wraps, and left from 1 goes to 3. Index 14
		// then goes back to the menu with Start selected.
		for (int next : new int[] { 2, 3, 1 }) {
			press(11);
			assertEquals(next, game.startLevel);
		}
		press(10);
		assertEquals(3, game.startLevel);
		press(14);
		assertEquals(0, menu.selection);

		start(1); // scrolls the help text first
		start(2);
		assertFalse(help.active);
		assertEquals(2, game.level);
	}

	@Test
	public void job04PlayALevel() {
		start(1);
		// Holding key 2 (index 0) thrusts: the ship climbs over 50 pixels, burns fuel below the
		// full 128 and pulls the camera up, while the lava rises.
		int y = game.player.y, lava = map().lavaY;
		sleep(300);
		assertEquals(y, game.player.y); // "Level 1" waits for a key
		hold(0);
		waitFor(() -> game.player.y < y - 50 && game.player.fuel < 128 && map().cameraY < y);
		assertTrue(map().lavaY < lava);
		waitFor(() -> state() == 3); // "Well done"
		// After "Well done" the next level's intro, state 1, comes back with level 2.
		waitFor(() -> game.level == 2 && state() == 1);
		release(0);
	}

	@Test
	public void job05Crash() {
		start(1);
		// A press of key 8 (index 1) on level 1 ends in a crash that costs a life, and then the
		// level restarts from its start height.
		press(1);
		waitFor(() -> game.player.dead);
		assertEquals(2, game.player.lives);
		waitFor(() -> state() == 1 && !game.player.dead); // the level restarts
		assertEquals(map().startY, game.player.y);

		// On the last life a crash ends the game and returns to the menu on Start, after saving
		// the score and maxLevel.
		game.player.lives = 1;
		game.player.score = 777;
		press(1);
		waitFor(() -> game.player.dead);
		waitFor(() -> pixel(88, 110) == 0xC00000); // game over
		waitFor(() -> menu.active);
		assertEquals(0, menu.selection);
		assertEquals(777, record()[0]);
		assertEquals(game.maxLevel, record()[1]);
	}

	@Test
	public void job06LeaveAndResume() {
		start(1);
		// The right-hand soft key (index 13) during a level leaves for the menu with option 1
		// selected. Picking that option brings the game back paused at the same height.
		press(1);
		press(13);
		waitFor(() -> menu.active);
		assertEquals(1, menu.selection);
		int y = game.player.y;
		press(12);
		waitFor(() -> game.active);
		sleep(200);
		assertTrue(engine.paused); // "Paused"
		assertEquals(y, game.player.y);
		press(1);
		assertFalse(engine.paused);

		// Hiding and then showing the canvas leaves the game paused until a key is pressed.
		engine.hideNotify();
		engine.showNotify();
		assertTrue(engine.paused);
		press(1);
		assertFalse(engine.paused);
	}

	@Test
	public void job07BonusLevel() {
		// Taking every coin of level 5 leads to the bonus level. Dying there keeps the lives and
		// moves on to the next level.
		start(5);
		hold(0);
		waitFor(() -> state() == 3);
		release(0);
		assertEquals(map().coins, map().coinsCollected);
		waitFor(() -> state() == 1);
		assertEquals(Boolean.TRUE, get(game, "bonus"));
		assertEquals(5, game.level);
		int lives = game.player.lives;
		press(1);
		waitFor(() -> game.player.dead);
		waitFor(() -> state() == 6); // on to level 6, which is missing
		assertEquals(lives, game.player.lives);
	}

	@Test
	public void job08Ending() {
		start(5);
		game.player.score = 99000; // points won after the last save
		hold(0);
		// The bonus level shows as bonus set to true with state 1.
		waitFor(() -> get(game, "bonus").equals(Boolean.TRUE) && state() == 1);
		release(0);
		hold(0);
		waitFor(() -> state() == 6);
		release(0);
		assertEquals(0xC00000, pixel(88, 110)); // game over
		waitFor(() -> help.active);
		// Type 2 is the text that starts below the screen and scrolls up.
		assertEquals(2, help.type);
		int y = help.scrollY;
		waitFor(() -> help.scrollY < y); // the ending scrolls up
		waitFor(() -> menu.active);
		assertEquals(game.player.score, record()[0]); // saved at the ending
	}

	@Test
	public void job09Records() {
		menu(2);
		press(12);
		waitFor(() -> help.active);
		// Four lines: two labels from Escape.texts, each followed by its value.
		assertArrayEquals(new String[] { Escape.texts[3], "" + game.maxLevel, Escape.texts[4],
				"" + game.highScore }, help.lines);
		// Text is centred in 220 pixels of height and 176 of width. With a 16-pixel font, scrollY
		// is (220 - 64) / 2 = 78.
		assertEquals((220 - 4 * Escape.font.getHeight()) / 2, help.scrollY);
		assertEquals((176 - Escape.font.stringWidth(help.lines[0])) / 2, help.lineX[0]);
		press(13);
		waitFor(() -> menu.active);
	}

	@Test
	public void job10Help() {
		menu(4);
		press(12);
		waitFor(() -> help.active);
		assertEquals(0, help.type);
		// Down (index 9) scrolls to minScroll, up (index 8) scrolls back to 0, and key 5 leaves.
		hold(9);
		waitFor(() -> help.scrollY == help.minScroll);
		release(9);
		hold(8);
		waitFor(() -> help.scrollY == 0);
		release(8);
		press(4);
		waitFor(() -> menu.active);
	}

	@Test
	public void job11About() {
		menu(5);
		press(12);
		waitFor(() -> help.active);
		assertEquals(4, help.type);
		// The about text scrolls by itself, then stays at minScroll.
		waitFor(() -> help.scrollY == help.minScroll);
		sleep(200);
		assertEquals(help.minScroll, help.scrollY);
		press(14);
		waitFor(() -> menu.active);
	}

	@Test
	public void job12Sound() {
		// Saving once makes option 3 appear in the menu.
		game.saveSettings();
		menu(2);
		press(11);
		assertEquals(3, menu.selection); // shown once something is saved
		boolean on = menu.soundOn;
		press(12);
		assertEquals(!on, menu.soundOn);
		start(2); // saves at the level load
		// The record keeps the toggled setting: 1 while sound is on, 0 while off.
		assertEquals(on ? 0 : 1, record()[2]);
	}

	@Test
	public void job13SavedSettings() {
		// Reaching level 2 lifts the saved level to 2, and a new GameScreen reads it back as its
		// start level.
		game.maxLevel = 1;
		start(1);
		hold(0);
		waitFor(() -> game.level == 2 && state() == 1);
		release(0);
		assertEquals(2, record()[1]);
		assertEquals(2, new GameScreen().startLevel);
	}

	@Test
	public void job15DebugOverlay() {
		menu(0);
		// Slot 8 is drawn on text row 8 of the small system font, so the scan takes rows 8h to 9h
		// and finds the rightmost non-black pixel.
		DebugOverlay.debugEntries[8] = new DebugEntry() {
			public String getLabel() {
				return "fps";
			}

			public Object getValue() {
				return "20";
			}
		};
		int h = javax.microedition.lcdui.Font.getFont(0, 0, 8).getHeight(), width = 0;
		int[] s = screen();
		for (int y = 8 * h; y < 9 * h; y++)
			for (int x = 0; x < 176; x++)
				if (s[y * 176 + x] != 0) width = Math.max(width, x + 1); // white, drawn outlined on black
		DebugOverlay.debugEntries[8] = null;
		int expected = javax.microedition.lcdui.Font.getFont(0, 0, 8).stringWidth(":fps=20");
		// The measured width may fall up to two pixels short of the string's width, but never go
		// past it.
		assertTrue(width > expected - 3 && width <= expected);
	}

	@Test
	public void job16PublicHelpers() {
		boolean low = false, high = false;
		for (int i = 0; i < 500; i++) {
			// getRandom(2, 5) includes both ends, while getRandom(3) gives 0 up to but not
			// including 3. Over 500 draws, both 2 and 5 must appear.
			int r = Escape.getRandom(2, 5), s = Escape.getRandom(3);
			assertTrue(r >= 2 && r <= 5 && s >= 0 && s < 3);
			low |= r == 2;
			high |= r == 5;
		}
		assertTrue(low && high);
		assertEquals(-1, Escape.sgn(-7));
		assertEquals(0, Escape.sgn(0));
		// limit(value, max, min) clamps the value: 50 gives 10 and -3 gives 1.
		assertEquals(10, Escape.limit(50, 10, 1));
		assertEquals(1, Escape.limit(-3, 10, 1));
		// A strip loads as 10 frames, and a missing image gives null.
		assertEquals(10, Escape.loadFrames("/numeros_t.png", 6, 10).length);
		assertNull(Escape.loadFrames("/none.png", 6, 10));
		assertEquals("Exit", Escape.loadLines("/menu.txt", null, 0)[6]);
		// Lines wrapped for a width of 120 never measure wider than 120.
		for (String line : Escape.loadLines("/help.txt", Escape.font, 120))
			assertTrue(Escape.font.stringWidth(line) <= 120);
	}
}
