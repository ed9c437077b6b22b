package kongo;

import static kongo.TileMap.flagsAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest {
	@Test
	public void loadMapReadsAShippedMapAndFlagsAtLooksUpHalfTiles() {
		TileMap.setLoader(new GameState());
		TileMap.loadMap(1);
		assertEquals(80, TileMap.columns);
		assertEquals(24, TileMap.rows);
		assertEquals(6, TileMap.halfTile);
		// Outside the map there is nothing
		assertEquals(0, flagsAt(-1, 270));
		assertEquals(0, flagsAt(100, -1));
		assertEquals(0, flagsAt(960, 270));
		assertEquals(0, flagsAt(100, 288));
		// The floor of row 22 spans y 264 to 275, the ladder of column 12 x 144 to 155 in row 21
		assertEquals(1, flagsAt(100, 264));
		assertEquals(1, flagsAt(100, 275));
		assertEquals(0, flagsAt(100, 263));
		assertEquals(0, flagsAt(100, 276));
		assertEquals(2, flagsAt(144, 252));
		assertEquals(2, flagsAt(155, 263));
		assertEquals(0, flagsAt(143, 252));
		assertEquals(0, flagsAt(156, 252));
		// The wall of column 0 and the exit beside the princess
		assertEquals(1, flagsAt(11, 0));
		assertEquals(0, flagsAt(12, 0));
		assertEquals(5, flagsAt(74 * 12, 66));

		TileMap.loadMap(3);
		assertEquals(32, TileMap.columns);
		assertEquals(110, TileMap.rows);
		assertEquals(1, flagsAt(6 * 12 + 6, 105 * 12 + 6));
	}

	@Test
	public void aMapOfDepthOneHasNoForegroundAndDrawsItsBackgroundAlone() {
		GameCanvas canvas = Game.start();
		Game.await(20000, () -> canvas.initialized && canvas.transitioning);
		TileMap.setLoader(new GameState());
		TileMap.loadMap(9);
		assertEquals(1, TileMap.depth);
		assertEquals(0, flagsAt(0, 11));
		assertEquals(1, flagsAt(0, 12));
		TileMap.setViewport(0, 0, 128, 127);
		Image screen = Image.createImage(128, 128);
		TileMap.draw(screen.getGraphics(), 0, 0);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		// The background covers the blank (white) image
		assertNotEquals(-1, pixel[0]);
	}
}
