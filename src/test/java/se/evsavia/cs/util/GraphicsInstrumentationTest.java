package se.evsavia.cs.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.evsavia.cs.util.GraphicsInstrumentation.Probe;

class GraphicsInstrumentationTest {

	@Test
	void probeEventsOlderThanEveryBarFoldIntoTheProbesStillActive() throws Exception {
		Probe a = new Probe(Color.RED), b = new Probe(Color.BLUE);
		for (int i = 0; i < 1000; i++) {
			a.on();
			a.off();
		}
		b.on();
		a.on();
		b.off();
		SwingUtilities.invokeAndWait(() -> GraphicsInstrumentation.pruneProbeEvents(System.currentTimeMillis() + 1));
		assertEquals(1, GraphicsInstrumentation.probeEvents.size());
	}
}
