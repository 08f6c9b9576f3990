/*
 * Runs the controller on a fresh factory and reads the on-screen counters to check that every
 * widget kind passes at least once while none fails.
 */
package factory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import factory.simulation.Factory;
import se.evsavia.cs.util.SwingAccess;

class FactoryMainTest {
	static {
		// Set in a static initializer, so the property is in place before any test creates a
		// factory.
		System.setProperty("se.evsavia.cs.simulation_rate", "2");
	}

	/**
	 * Walks the component tree depth-first and adds each component of the type whose simple class
	 * name matches; a null name matches any component of that type.
	 */
	static void collect(Component c, Class<?> type, String simpleName, List<Component> found) {
		if (type.isInstance(c) && (simpleName == null || c.getClass().getSimpleName().equals(simpleName))) {
			found.add(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, type, simpleName, found);
			}
		}
	}

	@Test
	void controllerPassesEveryKindOfWidget() throws InterruptedException {
		FactoryMain.control(new Factory());

		List<Component> counters = new ArrayList<>();
		for (Frame f : Frame.getFrames()) {
			collect(f, JLabel.class, "CounterLabel", counters);
		}
		assertEquals(6, counters.size(), "a pass and a fail counter per kind");
		// Rows follow Widget.values(); in each, the pass counter comes before the fail counter.
		List<Integer> counts;
		do {
			// Polls every 100 ms, fails at once if any fail counter is nonzero, and stops when all
			// three pass counters are positive.
			Thread.sleep(100);
			counts = SwingAccess.getConfined(() -> new ArrayList<>(counters)).stream()
				.map(c -> Integer.parseInt(SwingAccess.getConfined(((JLabel) c)::getText)))
				.collect(Collectors.toList());
			assertEquals(0, counts.get(1) + counts.get(3) + counts.get(5), "no widget fails: " + counts);
		} while (counts.get(0) == 0 || counts.get(2) == 0 || counts.get(4) == 0);
	}
}
