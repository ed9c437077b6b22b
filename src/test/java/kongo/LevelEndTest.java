/*
 * Places the player beside a level's exit and walks into it. Stage 200 follows, then the tally
 * (levelEndState 60), which adds to the score; FIRE then loads the next map. Setting currentLevel
 * to 8 makes the next exit the ninth one, which leads to THE END (stage 9999) and then the ranking
 * (stage 3000).
 */
package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
	@Test
	public void theExitEndsTheLevelWithATallyAndTheNinthEndsTheGame() {
		Level player = newGame();
		// 72 * 12 + 6 = 870 and 5 * 12 + 6 = 66 are the centres of column 72 and row 5.
		player.x = 72 * 12 + 6;
		player.y = 5 * 12 + 6;
		canvas.keyPressed(RIGHT);
		await(2000, () -> stage() == 200);
		canvas.keyReleased(RIGHT);
		await(10000, () -> canvas.levelEndState == 60);
		await(2000, () -> canvas.player.score > 0);
		press(FIRE);
		await(10000, () -> stage() == 18);
		// currentLevel counts from 0, so the second level is 1 and uses map 2.
		assertEquals(1, canvas.currentLevel);
		assertEquals(2, TileMap.mapId);
		assertTrue(canvas.player.score > 200);
		await(5000, () -> stage() == 20);

		// After the ninth level: THE END, then the ranking
		canvas.currentLevel = 8;
		player.x = 11 * 12 + 6;
		player.y = 6 * 12 + 6;
		canvas.keyPressed(LEFT);
		await(2000, () -> stage() == 200);
		canvas.keyReleased(LEFT);
		await(10000, () -> canvas.levelEndState == 60);
		press(FIRE);
		await(5000, () -> stage() == 9999);
		await(10000, () -> stage() == 3000);
	}
}
