/*
 * Checks the five-place high-score chart that GameCanvas keeps in three static arrays: scores, the
 * levels reached, and flags that mark the newest entry. Tests write the arrays directly through
 * setChart. They then check both insertion order and persistence to a record store. The arrays
 * outlive each test, so every test fills them before it relies on them. The setup waits for the
 * title so that the canvas has finished initializing before any chart call.
 */
package kongo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class ChartTest {
	GameCanvas canvas;

	@Before
	public void startAtTheTitle() {
		canvas = Game.start();
		Game.await(20000, () -> canvas.initialized && canvas.transitioning);
	}

	/**
	 * Copies exactly five entries into each array, so every argument must hold at least five
	 * elements.
	 */
	static void setChart(int[] scores, int[] levels, byte[] flags) {
		System.arraycopy(scores, 0, GameCanvas.rankScores, 0, 5);
		System.arraycopy(levels, 0, GameCanvas.rankLevels, 0, 5);
		System.arraycopy(flags, 0, GameCanvas.rankFlags, 0, 5);
	}

	@Test
	public void insertKeepsTheBestFiveInOrderAndMarksTheNewScore() {
		setChart(GameData.defaultScores, GameData.defaultLevels, new byte[5]);
		canvas.player.score = 500;
		// 500 is below the lowest default entry, so it neither qualifies nor changes the chart.
		assertFalse(canvas.qualifiesForRank());
		assertEquals(-1, canvas.insertScore());
		canvas.player.score = 9000;
		canvas.currentLevel = 2;
		// 9000 beats the top score of 8000, so it takes index 0. The old entries move down one
		// place, and the lowest default falls off the end.
		assertEquals(0, canvas.insertScore());
		assertArrayEquals(new int[] { 9000, 8000, 6000, 3800, 2500 }, GameCanvas.rankScores);
		// The stored level is one more than currentLevel, so currentLevel 2 is saved as 3.
		assertArrayEquals(new int[] { 3, 7, 5, 4, 3 }, GameCanvas.rankLevels);
		// 99 flags the entry just inserted; findNewScore reads the score back from that flagged
		// entry.
		assertArrayEquals(new byte[] { 99, 0, 0, 0, 0 }, GameCanvas.rankFlags);
		assertEquals(9000, canvas.findNewScore());
		canvas.player.score = 2501;
		// 2501 beats the last entry, 2500, by one point, so it lands at index 4.
		assertEquals(4, canvas.insertScore());
		assertEquals(2501, GameCanvas.rankScores[4]);
	}

	@Test
	public void eachSaveAddsARecordAndLoadReadsTheLatestFromAnOpenStore() {
		GameCanvas.openChart();
		setChart(new int[] { 1, 2, 3, 4, 5 }, new int[] { 1, 1, 1, 1, 1 }, new byte[5]);
		// The chart is open, so each save adds a record, and the second save becomes the latest.
		GameCanvas.saveChart();
		setChart(new int[] { 50, 40, 30, 20, 10 }, new int[] { 9, 8, 7, 6, 5 }, new byte[] { 0, 0, 99, 0, 0 });
		GameCanvas.saveChart();
		GameCanvas.closeChart();

		setChart(new int[5], new int[5], new byte[5]);
		// After closeChart this load leaves the arrays as they were, which are still the zeros set
		// just above.
		GameCanvas.loadChart();
		assertArrayEquals(new int[5], GameCanvas.rankScores);
		GameCanvas.openChart();
		// Once the store is open again, the load reads the newest record, which is the second
		// save.
		GameCanvas.loadChart();
		GameCanvas.closeChart();
		assertArrayEquals(new int[] { 50, 40, 30, 20, 10 }, GameCanvas.rankScores);
		assertArrayEquals(new int[] { 9, 8, 7, 6, 5 }, GameCanvas.rankLevels);
		assertArrayEquals(new byte[] { 0, 0, 99, 0, 0 }, GameCanvas.rankFlags);
	}
}
