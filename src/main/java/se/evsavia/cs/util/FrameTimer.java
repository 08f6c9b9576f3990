/*
 * Runs an action on its own maximum-priority thread at a target frame rate, and lowers that rate
 * when reported frames show sustained lag. Callers call reportFrame after each frame. After a
 * three-second grace period it keeps one second of timestamps, and when the measured rate falls
 * below 80% of the target in three overruns spaced one to two seconds apart, it steps down through
 * RATES. setRate runs the state-change listeners and interrupts the timer thread so the new period
 * takes effect at once.
 */
package se.evsavia.cs.util;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FrameTimer extends Observable {
	public enum Quality { FULL, HALF, MINIMUM };

	private final Runnable action;

	private final int originalRate;
	private int rate;
	/**
	 * Nanoseconds per frame, e.g. 1,000,000,000 / 60 = 16,666,666.
	 */
	private long period;
	private boolean stopped = false;

	private static final int DEFAULT_FRAME_RATE = 60;
	private static final int SIMPLIFIED_GRAPHICS_FRAME_RATE = 15;
	private static final int MINIMUM_FRAME_RATE = 10;

	private final Thread thread = new Thread(this::timerThread);

	private static final int SAMPLING_PERIOD = 1000;
	private static final int GRACE_PERIOD = 3 * 1000;
	private static final double MAX_FRAME_LOSS_FRACTION = 0.2;
	private static final int MAX_OVERRUNS = 3;

	private final Deque<Long> samples = new LinkedList<>();
	private long firstSample = -1;
	private long lastOverrun = -1;
	private int nbrOverruns = 0;

	public FrameTimer(Runnable action) {
		this(GraphicsSettings.SIMPLIFIED_GRAPHICS ? SIMPLIFIED_GRAPHICS_FRAME_RATE : DEFAULT_FRAME_RATE, action);
	}

	public FrameTimer(int rate, Runnable action) {
		this.action = action;
		this.originalRate = rate;
		setRate(rate);
	}

	public synchronized void dropRate(int rate) {
		// Only ever lowers the rate; a higher value is ignored.
		if (rate < this.rate && !stopped) {
			setRate(rate);
		}
	}

	public void start() {
		thread.start();
	}

	public synchronized void stop() {
		stopped = true;
		thread.interrupt();
	}

	public synchronized void reportFrame() {
		// Don't change the rate once at the minimum rate,
		// or if the timer has been stopped.
		if (rate <= MINIMUM_FRAME_RATE || stopped) {
			return;
		}

		long now = System.currentTimeMillis();
		// The first report only starts the grace period.
		if (firstSample < 0) {
			firstSample = now;
			return;
		}

		if (now < firstSample + GRACE_PERIOD) {
			return;
		}
		samples.add(now);

		// The list is never empty here because now was just added and always stays inside the
		// one-second window.
		while (samples.peekFirst() < now - SAMPLING_PERIOD) {
			samples.removeFirst();
		}

		// An interval needs two samples, and the window must span a full second past the grace
		// period.
		if (samples.size() <= 1 || now < firstSample + GRACE_PERIOD + SAMPLING_PERIOD) {
			return;
		}

		// Example: 11 samples over 500 ms give 50 ms per frame, so 20 fps; at rate 60 the limit is
		// 48, so this counts as an overrun.
		double average = (double)(samples.peekLast() - samples.peekFirst()) / (samples.size() - 1);
		double fps = 1000 / average;
		if (fps >= rate * (1 - MAX_FRAME_LOSS_FRACTION)) {
			return;
		}

		// The first overrun, or one two seconds or more after the last, restarts the count at one.
		if (lastOverrun < 0 || (lastOverrun > 0 && now >= lastOverrun + 2 * SAMPLING_PERIOD)) {
			// More than 2 s since last overrun, start the counting again.
			nbrOverruns = 1;
			lastOverrun = now;
			return;
		}

		// Overruns less than a second after the last are ignored, so only those one to two seconds
		// apart are counted.
		if (now < lastOverrun + SAMPLING_PERIOD || now >= lastOverrun + 2 * SAMPLING_PERIOD) {
			// Wait at least one second between successive overruns.
			return;
		}

		// Another overrun.
		nbrOverruns++;
		lastOverrun = now;
		// On the third overrun the rate drops one step, e.g. 60 to 45, and counting restarts.
		if (nbrOverruns >= MAX_OVERRUNS) {
			log("low frame rate detected (%.1f fps) -- decreasing rate", fps);
			decreaseRate();
			nbrOverruns = 0;
		}
	}

	public synchronized void resetStatistics(boolean restore) {
		// Optionally restores the original rate, then recalculates the
		// frame rate statistics from scratch.
		if (restore && rate < originalRate) {
			setRate(originalRate);
		}
		// Clearing firstSample restarts the grace period.
		firstSample = -1;
		samples.clear();
	}

	public synchronized Quality currentQuality() {
		if (rate <= MINIMUM_FRAME_RATE) {
			return Quality.MINIMUM;
		} else if (rate <= DEFAULT_FRAME_RATE / 2) {
			return Quality.HALF;
		} else {
			return Quality.FULL;
		}
	}

	public synchronized void simulateFramesDropped() {
		log("simulating frame loss");
		decreaseRate();
	}

	// ----------------------------------------------------------------------------
	// Helper methods.
	// ----------------------------------------------------------------------------

	private static final List<Integer> RATES = Arrays.asList(DEFAULT_FRAME_RATE, 45, 30, 15, MINIMUM_FRAME_RATE);

	private int lowerRate() {
		// A rate not in RATES, e.g. 20, gives index -1 and so falls straight to the minimum, as
		// does the last entry.
		int index = RATES.indexOf(rate);
		if (index >= 0 && index < RATES.size() - 1) {
			return RATES.get(index + 1);
		} else {
			return MINIMUM_FRAME_RATE;
		}
	}

	private void setRate(int rate) {
		log("setting rate to %d fps", rate);
		synchronized (this) {
			this.rate = rate;
			this.period = 1000000000 / rate;
		}
		runStateChangeListeners();
		// Wakes the sleeping timer thread so it reschedules from now with the new period.
		thread.interrupt();
	}

	private void decreaseRate() {
		if (!stopped) {
			setRate(lowerRate());
		}
	}

	private void log(String format, Object... args) {
		if (GraphicsSettings.GRAPHICS_INSTRUMENTATION_PERIOD > 0) {
			// Locale.US keeps a dot as the decimal separator in %.1f.
			System.err.printf(Locale.US, "[FrameTimer] " + format + "\n", args);
		}
	}

	// ----------------------------------------------------------------------------
	// Timer thread.
	// ----------------------------------------------------------------------------

	private void timerThread() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		long nextFrame = System.nanoTime();
		while (true) {
			synchronized (this) {
				if (stopped) {
					return;
				}
				// Advancing from the previous target rather than from now keeps the schedule from
				// drifting.
				nextFrame += period;
			}
			long delay = nextFrame - System.nanoTime();
			// The loop adds another period without running the action until the schedule is back
			// ahead of the clock.
			if (delay <= 0) {
				// Behind schedule: skip this frame.
				continue;
			}
			try {
				// Splits the delay into milliseconds and leftover nanoseconds, e.g. 16,666,666 ns
				// is 16 ms plus 666,666 ns.
				Thread.sleep(delay / 1000000, (int)(delay % 1000000));
			} catch (InterruptedException e) {
				// Interrupted by a rate change or stop: the loop ends, or the next frame comes one
				// new period from now.
				nextFrame = System.nanoTime();
				continue;
			}
			action.run();
		}
	}
}
