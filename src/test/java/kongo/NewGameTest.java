/*
 * Follows a new game from the menu. The curtain closes (menuState 81 while scrollPos grows), level
 * 1 loads at stage 18 with ten actors, and play starts at stage 20 with music slot 1. It then
 * paints the screen to check that the camera follows the player and that the player is drawn where
 * it stands.
 */
package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameClosesTheCurtainAndLoadsLevelOne() {
		toMenu();
		press(FIRE);
		await(2000, () -> canvas.menuState == 81 && canvas.scrollPos > 0);
		await(20000, () -> stage() == 18);
		assertEquals(0, canvas.currentLevel);
		assertEquals(1, TileMap.mapId);
		assertEquals(10, canvas.actorCount);
		Level player = canvas.player.level;
		assertEquals(1, player.type);
		// The player starts at 78, 270, the centres of column 6 and row 22 with 12-pixel tiles.
		assertEquals(6 * 12 + 6, player.x);
		assertEquals(22 * 12 + 6, player.y);
		// 1800 is the starting time for the level.
		assertEquals(1800, canvas.player.time);
		await(5000, () -> stage() == 20);
		assertEquals(1, field(GameCanvas.sound, MusicPlayer.class, "currentSlot"));

		// The view follows the player, who is drawn where it stands
		await(1000, () -> TileMap.cameraY > 0);
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		int[] pixel = new int[1];
		// Screen position is the drawing offset plus the world position minus the camera, so this
		// samples the pixel 8 above the player's position. It repaints until the colour appears,
		// since the drawn frame can change between paints.
		await(2000, () -> {
			canvas.paint(screen.getGraphics());
			screen.getRGB(pixel, 0, 1, GameCanvas.gfx.offsetX + player.x - TileMap.cameraX,
					GameCanvas.gfx.offsetY + player.y - TileMap.cameraY - 8, 1, 1);
			return (pixel[0] & 0xFFFFFF) == 0x3C5ADC;
		});
	}
}
