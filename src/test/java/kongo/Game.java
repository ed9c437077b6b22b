package kongo;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's Headless host (record stores in
 * memory) and drives its canvas as a player would. The game loop runs on its own thread, so every
 * wait is a bounded poll for a state.
 */
class Game {
	// Key codes of MicroEmulator's default device
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static GameCanvas canvas;

	interface Condition {
		boolean holds() throws Exception;
	}

	static GameCanvas start() {
		if (canvas == null) {
			Headless.main(new String[] { "--appclassloader", "system", "kongo.Kongo" });
			await(20000, () -> Kongo.instance != null && Display.getDisplay(Kongo.instance).getCurrent() != null);
			canvas = (GameCanvas) Display.getDisplay(Kongo.instance).getCurrent();
		}
		return canvas;
	}

	static void await(long millis, Condition condition) {
		long end = System.currentTimeMillis() + millis;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > end) {
					fail("state not reached within " + millis + " ms; stage " + (canvas == null ? -1 : stage())
							+ ", menu " + canvas.menuState + "/" + canvas.menuCursor);
				}
				Thread.sleep(5);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Holds a key for one or two frames, then lets it go for two, so that the next press counts. */
	static void press(int keyCode) {
		hold(keyCode, 80);
	}

	static void hold(int keyCode, long millis) {
		canvas.keyPressed(keyCode);
		sleep(millis);
		canvas.keyReleased(keyCode);
		sleep(200);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Object owner, Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int stage() {
		return (Integer) field(canvas, GameCanvas.class, "stage");
	}

	/** Waits for the title screen, then any key opens the main menu. */
	static void toMenu() {
		start();
		await(20000, () -> canvas.initialized && canvas.transitioning && canvas.menuState == 0);
		press(DOWN);
		await(1000, () -> canvas.menuState == 20);
	}

	/** Chooses the main menu's first item and waits until level 1 plays. */
	static Level newGame() {
		toMenu();
		press(FIRE);
		await(20000, () -> stage() == 20 && !canvas.transitioning);
		return canvas.player.level;
	}

	static Level actorOfType(int type) {
		for (int i = 0; i < canvas.actorCount; i++) {
			if (canvas.actors[i].type == type) {
				return canvas.actors[i];
			}
		}
		return null;
	}
}
