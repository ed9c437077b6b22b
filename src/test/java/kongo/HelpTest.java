/*
 * Opens Help, the second main-menu item (menuState 50). Any key turns the page, from 0 to 1 to 2.
 * A key on the third page goes back to the menu and resets helpPage to 0.
 */
package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
	@Test
	public void threePagesTurnedByAKeyThenBackToTheMenu() {
		toMenu();
		press(DOWN);
		press(FIRE);
		await(1000, () -> canvas.menuState == 50);
		assertEquals(0, GameData.helpPage);
		press(FIRE);
		await(1000, () -> GameData.helpPage == 1);
		press(UP);
		await(1000, () -> GameData.helpPage == 2);
		press(DOWN);
		await(1000, () -> canvas.menuState == 20);
		assertEquals(0, GameData.helpPage);
	}
}
