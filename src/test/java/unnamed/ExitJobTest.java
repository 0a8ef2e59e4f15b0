/*
 * Chooses Exit from the menu, then checks that the score was saved, the loop stopped and the
 * emulator's launcher took over.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import escape.Escape;

/** Exit ends the MIDlet, so it has a phone of its own. */
public class ExitJobTest {
	@Test
	public void job14Exit() {
		menu(6);
		Escape.game.player.score = 4321;
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Escape);
		// Index 12 holds the platform's FIRE code, which picks the selected option.
		press(12);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher); // the launcher comes back
		assertEquals(4321, Engine.readInt(Engine.readRecord("ESCAPE")[0], 0));
		assertEquals(Boolean.FALSE, get(engine, "running"));
	}
}
