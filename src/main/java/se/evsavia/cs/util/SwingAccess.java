package se.evsavia.cs.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Helpers for working with Swing: running code on the event thread, and fonts and text layout.
 */
public class SwingAccess {

	/**
	 * Runs the supplier on the Swing event thread and returns its result; what it throws is
	 * rethrown here.
	 */
	public static <T> T getConfined(Supplier<T> supplier) {
		// Runs directly on the event thread, because invokeAndWait throws an Error when called
		// from there.
		if (SwingUtilities.isEventDispatchThread()) {
			return supplier.get();
		}
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
		} catch (InvocationTargetException e) {
			// The supplier's own RuntimeException or Error is rethrown unwrapped. Any other cause
			// is wrapped in a RuntimeException.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (InterruptedException e) {
			// Catching the exception cleared the interrupt flag, so it is set again for the
			// caller.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
		return result.get();
	}

	public static Font fontWithTracking(Font font, double tracking) {
		return font.deriveFont(Map.of(TextAttribute.TRACKING, tracking));
	}

	public static void setEdtPriorityToMax() {
		// Posted to the event queue so that currentThread() is the event thread when the priority
		// is set.
		SwingUtilities.invokeLater(() -> Thread.currentThread().setPriority(Thread.MAX_PRIORITY));
	}

	/**
	 * A font of the given family, or of the fallback family when the first is not installed.
	 */
	public static Font fontWithNameOrDefault(String name, int style, int size, String fallbackName) {
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		boolean installed = Arrays.asList(families).contains(name);
		return new Font(installed ? name : fallbackName, style, size);
	}

	/**
	 * The baseline that centres a line of text vertically on y.
	 */
	public static int verticallyAlignedStringY(int y, FontMetrics m) {
		// Integer division truncates. With ascent 12 and descent 4, y 50 gives baseline 54.
		return y + (m.getAscent() - m.getDescent()) / 2;
	}
}
