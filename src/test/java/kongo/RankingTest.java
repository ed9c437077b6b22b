/*
 * First it opens the chart from the main menu's fourth item and checks that it shows the defaults
 * and inserts nothing. Then it plays until time runs out with 3000 points and declines to
 * continue. The ranking screen then inserts the score at place 3, saves it to the "Chart" store
 * and lets the game go on. Finally it parses the newest record and has a new canvas load it back.
 */
package kongo;

import static kongo.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RankingTest {
	@Test
	public void rankingShowsTheBestFiveAndAQualifyingScoreIsInsertedSavedAndReadBack() throws Exception {
		toMenu();
		press(DOWN);
		press(DOWN);
		press(DOWN);
		// Viewing the chart inserts no score, not even one that would qualify
		canvas.player.score = 9000;
		press(FIRE);
		await(1000, () -> canvas.menuState == 70);
		assertEquals(-1, canvas.selectedRank);
		assertArrayEquals(GameData.defaultScores, GameCanvas.rankScores);
		assertArrayEquals(GameData.defaultLevels, GameCanvas.rankLevels);
		await(10000, () -> canvas.menuState == 20);

		// Three UP presses return from the ranking item to the first item, New Game.
		press(UP);
		press(UP);
		press(UP);
		press(FIRE);
		await(20000, () -> stage() == 20);
		canvas.player.score = 3000;
		canvas.player.time = 1;
		await(5000, () -> stage() == 2000 && canvas.sequenceState == 20);
		// RIGHT picks the second choice at the continue prompt, which ends the game.
		press(RIGHT);
		press(FIRE);
		await(5000, () -> stage() == 3000);
		assertEquals(3, canvas.selectedRank);
		// 3000 lies between 3800 and 2500, so it takes index 3, and the old 2500 moves to the last
		// place.
		assertArrayEquals(new int[] { 8000, 6000, 3800, 3000, 2500 }, GameCanvas.rankScores);
		assertArrayEquals(new byte[] { 0, 0, 0, 99, 0 }, GameCanvas.rankFlags);
		// After the ranking the game moves on to stage 0 or stage 10.
		await(15000, () -> stage() == 0 || stage() == 10);

		RecordStore chart = RecordStore.openRecordStore("Chart", false);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(chart.getRecord(chart.getNextRecordID() - 1)));
		// Each entry takes 9 bytes: an int score, an int level and a one-byte flag. Skipping three
		// entries, 27 bytes, reaches the fourth.
		saved.skipBytes(3 * 9);
		assertEquals(3000, saved.readInt());
		// The game ended on the first level, so currentLevel 0 is stored as level 1.
		assertEquals(1, saved.readInt());
		assertEquals(99, saved.readByte());
		chart.closeRecordStore();

		new GameCanvas(null).loadGame();
		assertEquals(3000, GameCanvas.rankScores[3]);
		assertEquals(99, GameCanvas.rankFlags[3]);
	}
}
