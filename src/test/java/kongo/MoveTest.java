package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoveTest {
	static final int FLOOR_22 = 22 * 12 + 6, FLOOR_20 = 20 * 12 + 6;

	@Test
	public void walkTurnClimbJumpAndFall() {
		Level player = newGame();
		int startX = player.x;

		// Facing right, the first LEFT only turns; held, it walks
		canvas.keyPressed(LEFT);
		await(1000, () -> player.facing == 0);
		assertEquals(startX, player.x);
		await(1000, () -> player.x < startX);
		canvas.keyReleased(LEFT);

		// Walk right to the ladder of column 12 and climb it to the floor above
		canvas.keyPressed(RIGHT);
		await(3000, () -> player.x >= 12 * 12 - 6);
		canvas.keyReleased(RIGHT);
		canvas.keyPressed(UP);
		await(2000, () -> (player.flags & 0x40000) != 0);
		await(2000, () -> player.y == FLOOR_20 && (player.flags & 0x40000) == 0);
		canvas.keyReleased(UP);
		canvas.keyPressed('8');
		await(2000, () -> player.y == FLOOR_22 && (player.flags & 0xC70000) == 0);
		canvas.keyReleased('8');

		// Away from a ladder UP jumps, and the player lands on a floor
		hold(LEFT, 600);
		press(UP);
		await(1000, () -> (player.flags & 0x30000) != 0);
		await(4000, () -> (player.flags & 0x830000) == 0);
		assertEquals(1, TileMap.flagsAt(player.x, player.y) & 1);

		// Gravity lands a short fall; a fall of 72 pixels kills
		int floor = player.y;
		player.y = floor - 60;
		await(2000, () -> player.y == floor && (player.flags & 0x800000) == 0);
		assertEquals(20, stage());
		player.y = floor - 84;
		await(2000, () -> stage() == 1000);
	}
}
