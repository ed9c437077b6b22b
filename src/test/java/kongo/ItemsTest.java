package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {
	@Test
	public void itemsGivePointsOrPowerAndJumpsOrPowerScoreOnEnemies() {
		Level player = newGame();
		Viewport stats = canvas.player;

		// Item 22 (kind 2) gives 100 points, shown as a rising number
		Level item = actorOfType(22);
		player.x = item.x - 20;
		canvas.keyPressed(RIGHT);
		await(2000, () -> stats.score == 100);
		canvas.keyReleased(RIGHT);
		assertEquals(100, stats.popupPoints[0]);
		assertTrue(stats.popupTimer[0] > 0);

		// Jumping over an enemy scores its points
		Level enemy = actorOfType(13);
		player.y = enemy.y;
		player.x = enemy.x - 40;
		player.facing = 1;
		press(UP);
		await(3000, () -> stats.score == 150);

		// Item 23 (kind 1) gives power for a time
		item = actorOfType(23);
		player.y = item.y + 12;
		player.x = item.x - 20;
		canvas.keyPressed(RIGHT);
		await(2000, () -> (player.state & 0x10000) != 0);
		canvas.keyReleased(RIGHT);
		assertTrue(player.powerTimer > 0);

		// With power, touching an enemy destroys it for double points
		Level victim = actorOfType(12);
		victim.x = player.x;
		victim.y = player.y;
		await(2000, () -> stats.score == 190 && (victim.flags & 0x200000) != 0);
		assertEquals(20, stage());
	}
}
