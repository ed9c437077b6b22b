/*
 * Checks that the level clock counts down on its own during play. Forcing it to 5 lets it reach 0
 * and kill the player (stage 1000). Then the continue prompt follows at stage 2000.
 */
package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeTest {
	@Test
	public void timeCountsDownAndAtZeroThePlayerDies() {
		newGame();
		int time = canvas.player.time;
		await(2000, () -> canvas.player.time < time);
		canvas.player.time = 5;
		await(2000, () -> stage() == 1000);
		// Once time runs out the value is 0, not a negative number.
		assertEquals(0, canvas.player.time);
		await(5000, () -> stage() == 2000);
	}
}
