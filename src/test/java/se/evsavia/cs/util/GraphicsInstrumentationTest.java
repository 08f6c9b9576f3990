/*
 * Checks that GraphicsInstrumentation folds old probe events. After a probe toggled 1000 times and
 * two overlapping probes, opening the instrumentation window should leave a single probe event.
 */
package se.evsavia.cs.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import se.evsavia.cs.util.GraphicsInstrumentation.Probe;

class GraphicsInstrumentationTest {
	static {
		// Set in the static initializer so the property is already in place before
		// GraphicsInstrumentation is first used.
		System.setProperty("se.evsavia.cs.instrument_graphics", "1000");
	}

	private static int nbrProbeEvents() {
		// probeEvents is read on the Swing thread through SwingAccess.getConfined.
		return SwingAccess.getConfined(GraphicsInstrumentation.probeEvents::size);
	}

	@Test
	void probeEventsOlderThanEveryBarFoldIntoTheProbesStillActive() throws Exception {
		Probe a = new Probe(Color.RED), b = new Probe(Color.BLUE);
		for (int i = 0; i < 1000; i++) {
			a.on();
			a.off();
		}
		// b is switched off while a is on, so a is the probe left active.
		b.on();
		a.on();
		b.off();
		SwingAccess.getConfined(GraphicsInstrumentation::new);
		// The load window's timer folds the events once both panels have a bar that is newer.
		for (int tick = 0; tick < 100 && nbrProbeEvents() > 1; tick++) {
			Thread.sleep(50);
		}
		assertEquals(1, nbrProbeEvents());
	}
}
