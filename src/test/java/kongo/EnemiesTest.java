package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesTest {
	@Test
	public void enemiesWalkTheBossThrowsBarrelsRocksFallAndATouchKills() {
		Level player = newGame();
		Level enemy = actorOfType(12);
		int enemyX = enemy.x;
		await(5000, () -> enemy.x != enemyX);
		assertEquals(20 * 12 + 6, enemy.y);

		// The boss's countdown runs out: it throws, and a barrel rolls along the floor below it
		await(1000, () -> canvas.eventFlag == 10);
		canvas.countdown = 1;
		Level boss = actorOfType(6);
		await(2000, () -> canvas.eventFlag == 11 && boss.unit.anim == 6);
		await(3000, () -> actorOfType(101) != null);
		Level barrel = actorOfType(101);
		assertEquals(13, barrel.unit.animSet);
		assertEquals(43, barrel.unit.imageId);
		await(3000, () -> barrel.y == 5 * 12 + 6);
		int barrelX = barrel.x;
		await(3000, () -> barrel.x != barrelX);

		// The spawner's countdown runs out: a rock falls from the top
		// With a second rock left, the countdown starts again: no rock follows in the next frames
		await(1000, () -> canvas.spawnState == 10);
		canvas.spawnRemaining = 2;
		canvas.spawnCountdown = 1;
		await(2000, () -> actorOfType(111) != null);
		Level rock = actorOfType(111);
		sleep(300);
		for (int i = 0; i < canvas.actorCount; i++) {
			assertTrue(canvas.actors[i].type != 111 || canvas.actors[i] == rock);
		}
		assertEquals(14, rock.unit.animSet);
		int rockY = rock.y;
		await(2000, () -> rock.y > rockY);
		assertNotEquals(0, rock.flags & 2);

		rock.x = player.x;
		rock.y = player.y;
		await(2000, () -> stage() == 1000);
	}
}
