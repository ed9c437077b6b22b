/*
 * The third main-menu item switches music off and on, changing both soundOn and the shared
 * MusicPlayer. Exiting writes the choice as the first byte of the newest "cfg" record. A new
 * canvas reads that byte back when it is built.
 */
package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MusicTest {
	@Test
	public void theMusicItemSwitchesMusicAndTheChoiceIsSavedAtExitAndReadAtStart() throws Exception {
		toMenu();
		press(DOWN);
		press(DOWN);
		// Two DOWN presses reach the music item; sound is on at start, so this first choice turns
		// it off.
		press(FIRE);
		await(1000, () -> !canvas.soundOn && !GameCanvas.sound.isEnabled());
		press(FIRE);
		await(5000, () -> canvas.soundOn && GameCanvas.sound.isEnabled());
		press(FIRE);
		await(1000, () -> !canvas.soundOn);
		press(DOWN);
		press(DOWN);
		// Two more DOWN presses reach the exit item, the fifth, with sound left off.
		press(FIRE);
		await(3000, () -> Kongo.instance == null);

		RecordStore cfg = RecordStore.openRecordStore("cfg", false);
		assertEquals(0, cfg.getRecord(cfg.getNextRecordID() - 1)[0]);
		cfg.closeRecordStore();
		// Constructing a canvas reads the saved 0 and starts with sound off.
		assertFalse(new GameCanvas(null).soundOn);
		assertFalse(GameCanvas.sound.isEnabled());
	}
}
