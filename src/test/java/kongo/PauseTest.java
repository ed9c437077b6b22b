/*
 * Opens the in-game menu during play and uses its items. FIRE or the OK command opens it and
 * freezes the clock, and FIRE on the first item resumes play. Item 1 reloads the level, item 2
 * shows Help and returns to the menu, item 3 switches music, and item 4 shows the ranking with
 * fromTitle false.
 */
package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseTest {
	static void openGameMenu() {
		press(FIRE);
		// The game menu differs from the title's menu by fromTitle being false, and the game is
		// paused while it is shown.
		await(1000, () -> canvas.transitioning && GameCanvas.paused && !canvas.fromTitle && canvas.menuState == 20);
	}

	@Test
	public void fireOrOkOpensTheGameMenuWithItsItems() {
		newGame();
		openGameMenu();
		assertEquals(6, canvas.menuCursorLimit);
		int time = canvas.player.time;
		sleep(300);
		assertEquals(time, canvas.player.time);
		press(FIRE);
		await(1000, () -> !canvas.transitioning && !GameCanvas.paused && canvas.player.time < time);

		// The OK soft key opens it too; a command is one frame, so it is sent until seen
		for (int i = 0; i < 5 && !canvas.transitioning; i++) {
			canvas.commandAction(GameState.okCommand, canvas);
			sleep(150);
		}
		await(1000, () -> canvas.transitioning && GameCanvas.paused);

		// Restart reloads the level
		press(DOWN);
		press(FIRE);
		// The time is back at 1800 once the level has reloaded.
		await(20000, () -> stage() == 18 && canvas.player.time == 1800);
		await(5000, () -> stage() == 20);

		openGameMenu();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		await(1000, () -> canvas.menuState == 50);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		// Three FIRE presses go through the three Help pages, and the menu comes back with the
		// cursor still on item 2.
		await(1000, () -> canvas.menuState == 20 && canvas.menuCursor == 2);
		press(DOWN);
		press(FIRE);
		await(1000, () -> !canvas.soundOn);
		press(DOWN);
		press(FIRE);
		await(1000, () -> canvas.menuState == 70);
		assertFalse(canvas.fromTitle);
	}
}
