/*
 * Unit-tests GameState apart from the running game. It covers the decompressor, the per-frame key
 * counters and tap timing, and the posted-key slots. Each test works on its own fresh GameState,
 * so no counts carry over between tests.
 */
package kongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStateTest {
	GameState input = new GameState();

	static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	@Test
	public void decompressCopiesLiteralsAndBackReferencesAndStopsWhereTheInputEnds() {
		byte[] out = new byte[16];
		// A flag byte of 0xFF marks the next eight bytes as literals, so all eight are copied.
		assertEquals(8, input.decompress(bytes(0xFF, 1, 2, 3, 4, 5, 6, 7, 8), 9, out));
		assertEquals(8, out[7]);
		// Three literals, then a reference to the first (ring position 0xFEE) copying 6 bytes
		assertEquals(9, input.decompress(bytes(0x07, 'a', 'b', 'c', 0xEE, 0xF3), 6, out));
		assertEquals("abcabcabc", new String(out, 0, 9));
		// Before any output a reference copies the window's 0xFF filling
		assertEquals(3, input.decompress(bytes(0x00, 0x00, 0x00), 3, out));
		assertEquals(-1, out[2]);
		// Input that ends early: within the given length, a missing literal, a cut reference
		assertEquals(4, input.decompress(bytes(0xFF, 1, 2, 3, 4, 5, 6, 7, 8), 5, out));
		assertEquals(2, input.decompress(bytes(0xFF, 9, 9), 3, out));
		// Flag bit 0 is a literal, so the 9 is copied. The next bit asks for a reference, but only
		// one of its two bytes remains, so decoding stops at one byte.
		assertEquals(1, input.decompress(bytes(0x01, 9, 0xEE), 3, out));
	}

	@Test
	public void heldKeysCountFramesForFirstPressesAndRepeats() {
		StringBuilder once = new StringBuilder(), held = new StringBuilder(), every4 = new StringBuilder();
		for (int count = 1; count <= 12; count++) {
			// Each call counts one more frame that the key is held.
			input.updateKey(0, 69, true);
			once.append(input.wasPressed(69) ? count + " " : "");
			held.append(input.isHeld(69) ? count + " " : "");
			every4.append(input.isRepeating(69, 4) ? count + " " : "");
			assertEquals(input.isRepeating(69, 4), input.anyKeyPressed(4));
		}
		assertEquals("1 ", once.toString());
		// isHeld is true on the first frame and then on every second frame.
		assertEquals("1 2 4 6 8 10 12 ", held.toString());
		// The repeat fires on the first frame, then at frame 8, then every 4 frames after that.
		assertEquals("1 8 12 ", every4.toString());
		input.updateKey(0, 69, false);
		// Releasing the key resets its frame count to 0.
		assertEquals(0, input.pressCount[69]);
		assertFalse(input.anyKeyPressed(4));
	}

	@Test
	public void tapsCountOnlyAfterAReleaseAndChainWithin90() {
		input.updateKey(1000, 72, true);
		// No release came before this first press, so it is not a hit.
		assertFalse(input.wasHit(72));
		input.updateKey(1010, 72, false);
		input.updateKey(1020, 72, true);
		assertTrue(input.wasHit(72));
		input.updateKey(1030, 72, false);
		input.updateKey(1050, 72, true);
		// This press comes 30 ms after the hit at 1020, inside the 90 ms window, so it counts as a
		// double tap rather than a plain hit.
		assertTrue(input.isDoubleTap(72));
		assertFalse(input.wasHit(72));
		input.updateKey(1060, 72, false);
		input.updateKey(1200, 72, false);
		input.updateKey(1210, 72, true);
		// This press comes 160 ms after the last tap, outside the window, so it is a plain hit
		// again.
		assertTrue(input.wasHit(72));
	}

	@Test
	public void postedKeysShiftBy64AndReleasedSlotsAreCleared() {
		input.postKey(5, (byte) 1);
		input.postKey(64, (byte) 1);
		input.postKey(-63, (byte) 3);
		// Posted codes are shifted by 64 into slots, so 5 lands in slot 69 and -63 lands in slot
		// 1.
		assertTrue(input.isFlagged(69));
		assertTrue(input.isFlagged(1));
		input.updateAll(0);
		input.clearMarked();
		assertTrue(input.wasPressed(69));
		assertTrue(input.isFlagged(69));
		// Slot 1 was posted with mode 3 and is cleared by clearMarked. Slot 69 was posted with
		// mode 1, so it stays flagged and reads as pressed.
		assertFalse(input.isFlagged(1));
		input.postKey(5, (byte) 2);
		input.clearMarked();
		// Posting mode 2 marks the slot, and clearMarked then drops it.
		assertFalse(input.isFlagged(69));

		// After 33 held frames the slot is dropped, so the next poll treats the key as released
		input.postKey(5, (byte) 1);
		for (int frame = 0; frame < 33; frame++) {
			input.updateAll(0);
		}
		assertFalse(input.isFlagged(69));
		input.updateAll(0);
		assertEquals(0, input.pressCount[69]);
	}
}
