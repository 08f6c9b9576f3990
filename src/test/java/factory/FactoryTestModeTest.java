/*
 * Checks the factory's test mode: a full controller run must end as passed, and a controller that
 * runs the press while the belt moves must get the matching error. Both tests read the result from
 * the frame the factory opens.
 */
package factory;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import factory.simulation.Factory;
import se.evsavia.cs.util.SwingAccess;

class FactoryTestModeTest {

	@BeforeAll
	static void enableTestMode() {
		Factory.enableTestMode();
	}

	/** Creates a Factory in test mode and returns the test frame that it opened. */
	private static Factory newFactory(List<Frame> frame) {
		// Frames that exist before construction are left out, so only frames the factory opened
		// are collected.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		Factory factory = new Factory();
		for (Frame f : Frame.getFrames()) {
			if (!before.contains(f)) {
				frame.add(f);
			}
		}
		return factory;
	}

	private static String awaitResult(Frame frame) throws InterruptedException {
		List<Component> bars = new ArrayList<>();
		FactoryMainTest.collect(frame, JProgressBar.class, null, bars);
		JProgressBar bar = (JProgressBar) bars.get(0);
		String text;
		// Polls the bar's text on the event thread every 100 ms until it stops saying IN PROGRESS.
		// The result is that text, a colon, and the text area's message.
		while ((text = SwingAccess.getConfined(bar::getString)).contains("IN PROGRESS")) {
			Thread.sleep(100);
		}
		List<Component> messages = new ArrayList<>();
		FactoryMainTest.collect(frame, JTextArea.class, null, messages);
		return text + ": " + SwingAccess.getConfined(((JTextArea) messages.get(0))::getText);
	}

	@Test
	void theStartsControllerPasses() throws InterruptedException {
		List<Frame> frame = new ArrayList<>();
		FactoryMain.control(newFactory(frame));
		assertTrue(awaitResult(frame.get(0)).startsWith("PASSED: "));
	}

	@Test
	void actingWithTheBeltRunningIsAnError() throws InterruptedException {
		List<Frame> frame = new ArrayList<>();
		Factory factory = newFactory(frame);
		Thread controller = new Thread(() -> {
			factory.getConveyor().on();
			factory.getPressTool().performAction();
		});
		// Daemon, so a blocked controller does not keep the JVM running.
		controller.setDaemon(true);
		controller.start();
		assertEquals("ERROR DETECTED: The press was started while the conveyor was running.",
			awaitResult(frame.get(0)));
	}
}
