/*
 * Starts a WashingSimulator with its window and checks it through the WashingIO it returns. The
 * tests cover program buttons clicked in that window, a drain program supervised to its end, and
 * the Error raised when filling with the hatch unlocked.
 */
package wash.simulation;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import wash.io.WashingIO;

class WashingSimulatorTest {
	/**
	 * Field initializers run in order, so this list holds only frames opened before the simulator
	 * below starts; press clicks only in newer frames.
	 */
	private final List<Frame> before = Arrays.asList(Frame.getFrames());
	private final WashingIO io = new WashingSimulator(100).startSimulation();

	/** Presses a program button in this simulator's window. */
	private void press(int program) throws Exception {
		// The clicks run on the Swing thread, and invokeAndWait returns only after they are done.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames()) {
				if (!before.contains(f)) {
					click(f, Integer.toString(program));
				}
			}
		});
	}

	/**
	 * Walks the component tree depth first and clicks every button whose text equals the given
	 * text.
	 */
	private static void click(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
			((AbstractButton) c).doClick();
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				click(child, text);
			}
		}
	}

	@Test
	void pressedButtonComesBackFromAwaitButton() throws Exception {
		press(2);
		assertEquals(2, io.awaitButton());
	}

	@Test
	void drainProgramIsSupervisedToItsEnd() throws Exception {
		io.lock(true);
		io.fill(true);
		// Polls the simulated water level until it reaches 3 before filling stops.
		while (io.getWaterLevel() < 3) {
			Thread.sleep(10);
		}
		io.fill(false);
		press(3);
		assertEquals(3, io.awaitButton());
		io.drain(true);
		while (io.getWaterLevel() > 0) {
			Thread.sleep(10);
		}
		io.drain(false);
		io.lock(false);
		// Waits until the status text reports the finished program.
		while (!io.toString().contains("program finished")) {
			Thread.sleep(10);
		}
		assertTrue(io.toString().contains("step 2/2: DONE"), io.toString());
	}

	@Test
	void fillingWithTheHatchUnlockedEndsInAnError() {
		// Filling starts without the hatch locked; the failure surfaces as an Error from the next
		// awaitButton.
		io.fill(true);
		Error failure = assertThrows(Error.class, io::awaitButton);
		assertTrue(failure.getMessage().startsWith("OVERFLOWING (hatch open, water in barrel"), failure.getMessage());
	}
}
