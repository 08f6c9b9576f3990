/*
 * Checks that FrameTimer's quality steps down from FULL through HALF to MINIMUM as dropped frames
 * are simulated one at a time, and that resetStatistics(true) brings it back to FULL.
 */
package se.evsavia.cs.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import se.evsavia.cs.util.FrameTimer.Quality;

class FrameTimerTest {

	@Test
	void qualityFallsWithTheRate() {
		FrameTimer timer = new FrameTimer(60, () -> { });
		Quality[] expected = { Quality.FULL, Quality.HALF, Quality.HALF, Quality.MINIMUM, Quality.MINIMUM };
		for (Quality q : expected) {
			timer.simulateFramesDropped();
			assertEquals(q, timer.currentQuality());
		}
		timer.resetStatistics(true);
		assertEquals(Quality.FULL, timer.currentQuality());
	}
}
