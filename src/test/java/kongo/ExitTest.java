/*
 * Drives the MIDlet the way the host would: pauseApp freezes the game clock and startApp restarts
 * it. It then exits through the game menu and confirms that the MIDlet is gone and the config was
 * saved.
 */
package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void hostPausesAndResumesAndTheMenuExitSavesAndEndsTheMidlet() throws Exception {
		newGame();
		MIDletAccess host = MIDletBridge.getMIDletAccess(Kongo.instance);
		host.pauseApp();
		assertTrue(GameCanvas.paused);
		int time = canvas.player.time;
		sleep(300);
		// After 300 ms the time is unchanged, so no frames ran while paused.
		assertEquals(time, canvas.player.time);
		host.startApp();
		await(1000, () -> canvas.player.time < time);

		press(FIRE);
		// The in-game menu has six items, which sets menuCursorLimit to 6.
		await(1000, () -> canvas.transitioning && canvas.menuCursorLimit == 6);
		// Five DOWN presses move from the first item to the sixth, the exit.
		for (int i = 0; i < 5; i++) {
			press(DOWN);
		}
		press(FIRE);
		await(3000, () -> Kongo.instance == null);
		assertTrue(GameCanvas.exiting);
		RecordStore cfg = RecordStore.openRecordStore("cfg", false);
		// The first byte of the newest "cfg" record is 1 here, with sound left on; MusicTest reads
		// 0 after switching it off.
		assertEquals(1, cfg.getRecord(cfg.getNextRecordID() - 1)[0]);
	}
}
