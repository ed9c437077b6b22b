/*
 * Waits for loading to finish and the title to appear. By then the progress bar is full, fromTitle
 * is set with menuState 0, and the music player is on slot 0 with currentLoop at -1.
 */
package kongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadingScreenFillsItsBarThenTheTitleAndItsMusicFollow() {
		GameCanvas canvas = Game.start();
		Game.await(20000, () -> canvas.initialized && canvas.transitioning);
		assertEquals(canvas.loadTotal, canvas.loadProgress);
		assertTrue(canvas.fromTitle);
		assertEquals(0, canvas.menuState);
		assertEquals(0, Game.field(GameCanvas.sound, MusicPlayer.class, "currentSlot"));
		assertEquals(-1, Game.field(GameCanvas.sound, MusicPlayer.class, "currentLoop"));
	}
}
