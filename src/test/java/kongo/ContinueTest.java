/*
 * Runs the clock down to reach the continue prompt (stage 2000, sequenceState 20), then answers it
 * both ways. The default choice, picked with FIRE, reloads the level with the score cleared; RIGHT
 * then FIRE picks the second choice and goes back to the title.
 */
package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void yesReplaysTheLevelWithTheScoreClearedAndNoGoesToTheTitle() {
		newGame();
		canvas.player.score = 300;
		// A time of 1 runs out on the next tick and starts the death sequence.
		canvas.player.time = 1;
		await(5000, () -> stage() == 2000 && canvas.sequenceState == 20);
		press(FIRE);
		await(10000, () -> stage() == 18);
		assertEquals(0, canvas.player.score);
		// 6 * 12 + 6 = 78, the centre of column 6 with 12-pixel tiles, which is the start position
		// for level 1.
		assertEquals(6 * 12 + 6, canvas.player.level.x);
		await(5000, () -> stage() == 20);

		canvas.player.time = 1;
		await(5000, () -> stage() == 2000 && canvas.sequenceState == 20);
		press(RIGHT);
		await(1000, () -> canvas.optionChoice == 1);
		press(FIRE);
		await(10000, () -> canvas.transitioning && canvas.fromTitle && canvas.menuState == 0);
	}
}
