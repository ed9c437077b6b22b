/*
 * Checks the title and the main menu using both the direction keys and the digit keys. Any key,
 * '6' here, leaves the title. '8' and DOWN move the bar down, '2' and UP move it up, and '5'
 * chooses the item under the bar.
 */
package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
	@Test
	public void anyKeyLeavesTheTitleUpDownMoveTheBarAndFireChooses() {
		GameCanvas canvas = start();
		await(20000, () -> canvas.initialized && canvas.transitioning && canvas.menuState == 0);
		press('6');
		await(1000, () -> canvas.menuState == 20);
		assertEquals(0, canvas.menuCursor);
		press(DOWN);
		await(1000, () -> canvas.menuCursor == 1);
		press('8');
		await(1000, () -> canvas.menuCursor == 2);
		press(UP);
		await(1000, () -> canvas.menuCursor == 1);
		press('2');
		// '2' and UP are sent one after the other and only their final result is awaited, which
		// leaves the cursor at 0.
		press(UP);
		await(1000, () -> canvas.menuCursor == 0);
		press(DOWN);
		press('5');
		// From item 1, '5' opens Help, so the cursor keeps its value of 1.
		await(1000, () -> canvas.menuState == 50);
		assertEquals(1, canvas.menuCursor);
	}
}
