package se.evsavia.cs.util;

public class ThreadUtil {

	public static void sleepUninterruptibly(long millis) {
		sleepUninterruptibly(millis, 0);
	}

	/**
	 * Sleeps the whole time even when interrupted; the interrupt flag is then set again.
	 */
	public static void sleepUninterruptibly(long millis, int nanos) {
		// The deadline is absolute, so after an interrupt the sleep resumes only for the time
		// still left.
		long end = System.nanoTime() + millis * 1_000_000L + nanos;
		boolean interrupted = false;
		long left;
		while ((left = end - System.nanoTime()) > 0) {
			try {
				// Splits the time left into millis and nanos: 2,500,000 ns is 2 ms and 500,000 ns.
				Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
