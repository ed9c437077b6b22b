/*
 * Checks the countdown of Timer using a hand-set clock, now. A running countdown still reports
 * true on the first call after its end and false from then on. A countdown of zero never reports
 * true.
 */
package kongo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimerTest {
	@Test
	public void countdownRunsForItsDurationOneCallBehindAndZeroNeverRuns() {
		Timer timer = new Timer();
		timer.now = 1000;
		timer.startCountdown(500);
		assertTrue(timer.isRunning());
		timer.now = 1600;
		// At 1600, 100 ms past the end, this call still returns true and the next one returns
		// false.
		assertTrue(timer.isRunning());
		assertFalse(timer.isRunning());
		assertFalse(timer.isRunning());
		timer.startCountdown(0);
		assertFalse(timer.isRunning());
	}
}
