/*
 * Runs small byte programs on a Unit through Interpreter. Programs are indexed first by animSet
 * and then by anim. Each step runs ops until a yield and returns true, or false when no program
 * exists for the selection. The fields asserted after each step show what the ops before the yield
 * set. A program that reaches its end, or an op it does not know, starts over at position 0.
 */
package kongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterpreterTest {
	Interpreter interpreter = new Interpreter();
	Unit unit = new Unit();

	{
		// animSet 0 holds one program and animSet 1 holds five; entry 2 of set 1 is null.
		interpreter.setPrograms(new byte[][][] { { { 0 } }, {
				{ 6, -8, -20, 1, 3, 2, 1, 3, 41, 15, 20, 4, 0, 127, 2, 2, 4, 1, 119 },
				{ 5, 2, 4, 1, 5, 1, 113 },
				null,
				{ 2, 7, 9 },
				{ 5, 2, 1, 3, 113 } } });
		// All tests start on set 1, and each test picks a program through anim.
		unit.animSet = 1;
	}

	@Test
	public void eachOpSetsItsFieldsUntilAYieldAndTheEndRestarts() {
		assertTrue(interpreter.step(unit));
		assertEquals(-8, unit.offsetX);
		assertEquals(-20, unit.offsetY);
		assertEquals(3, unit.frameCount);
		assertEquals(1, unit.frameIndex);
		assertEquals(41, unit.imageId);
		assertEquals(15, unit.width);
		assertEquals(20, unit.height);
		assertEquals(0, unit.frame);
		// The second step resumes after the first yield and then reaches the program's end, so pos
		// is back at 0.
		assertTrue(interpreter.step(unit));
		assertEquals(2, unit.frameIndex);
		assertEquals(1, unit.frame);
		assertEquals(0, unit.pos);
		// Starting over re-runs the first block, so frameIndex returns to 1.
		assertTrue(interpreter.step(unit));
		assertEquals(1, unit.frameIndex);
		// An unknown op starts over
		unit.anim = 3;
		unit.frameIndex = 0;
		assertTrue(interpreter.step(unit));
		assertEquals(7, unit.frameIndex);
		assertEquals(0, unit.pos);
	}

	@Test
	public void waitHoldsStepsAndTheStopBitStays() {
		unit.anim = 1;
		assertTrue(interpreter.step(unit));
		// The wait sets waitSteps to 2, and the next two steps only count it down; the frame
		// changes only on the third step after it.
		assertEquals(2, unit.waitSteps);
		assertTrue(interpreter.step(unit));
		assertTrue(interpreter.step(unit));
		assertEquals(0, unit.frame);
		assertTrue(interpreter.step(unit));
		assertEquals(1, unit.frame);
		assertTrue(interpreter.step(unit));
		assertEquals(0, unit.status);
		assertTrue(interpreter.step(unit));
		// Once the stop sets status to 1, it stays 1 on later steps.
		assertEquals(1, unit.status);
		assertTrue(interpreter.step(unit));
		assertEquals(1, unit.status);
	}

	/**
	 * The timeout makes the test fail instead of hanging if step never yields while a wait is
	 * pending.
	 */
	@Test(timeout = 2000)
	public void aStopReachedWithAWaitPendingYieldsUntilTheWaitIsOver() {
		unit.anim = 4;
		for (int i = 0; i < 4; i++) {
			assertTrue(interpreter.step(unit));
		}
		assertEquals(3, unit.frameCount);
		assertEquals(0, unit.status);
		assertTrue(interpreter.step(unit));
		assertTrue(interpreter.step(unit));
		assertEquals(0, unit.status);
		assertTrue(interpreter.step(unit));
		assertEquals(1, unit.status);
	}

	@Test
	public void aNewSelectionResetsTheStateAndAMissingProgramStops() {
		unit.anim = 1;
		for (int i = 0; i < 6; i++) {
			interpreter.step(unit);
		}
		assertEquals(1, unit.status);
		unit.anim = 0;
		// Choosing a different anim resets status and waitSteps before the new program runs;
		// program 0 sets imageId to 41 again.
		assertTrue(interpreter.step(unit));
		assertEquals(0, unit.status);
		assertEquals(0, unit.waitSteps);
		assertEquals(41, unit.imageId);
		unit.anim = 2;
		// Entry 2 is null, so step returns false.
		assertFalse(interpreter.step(unit));
		unit.animSet = 0;
		// Set 0 has no entry at index 2, so this selection also finds no program.
		assertFalse(interpreter.step(unit));
	}
}
