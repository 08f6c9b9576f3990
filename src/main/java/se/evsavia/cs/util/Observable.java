package se.evsavia.cs.util;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * A source of state changes. Subclasses call runStateChangeListeners() after each change, from
 * any thread and without holding their own lock where possible.
 */
public class Observable {

	/**
	 * A one-shot trigger; runStateChangeListeners removes it before running its action.
	 */
	private static class Trigger {
		final BooleanSupplier condition;
		final Runnable action;

		Trigger(BooleanSupplier condition, Runnable action) {
			this.condition = condition;
			this.action = action;
		}
	}

	private static class SwingListener<T> {
		final Supplier<T> value;
		final Consumer<T> listener;
		T lastSeen;
		final AtomicLong readings = new AtomicLong();
		long latestReading;

		SwingListener(Supplier<T> value, Consumer<T> listener) {
			this.value = value;
			this.listener = listener;
			// Taken at registration, so the listener is first called only once the value differs
			// from this.
			this.lastSeen = value.get();
		}

		void update() {
			// Numbered before it is taken, a reading is at least as new as all with lower numbers; an
			// older one that comes late is dropped. The value is posted under the lock, in order.
			long reading = readings.incrementAndGet();
			T current = value.get();
			synchronized (this) {
				if (reading < latestReading) {
					return;
				}
				latestReading = reading;
				// deepEquals compares arrays by content, so a supplier that builds a new array on
				// each call does not post when nothing changed.
				if (Objects.deepEquals(current, lastSeen)) {
					return;
				}
				lastSeen = current;
				SwingUtilities.invokeLater(() -> listener.accept(current));
			}
		}
	}

	/**
	 * Copy-on-write lists iterate over a snapshot, so triggers can be removed and listeners added
	 * during a run without a ConcurrentModificationException.
	 */
	private final List<Trigger> triggers = new CopyOnWriteArrayList<>();
	private final List<SwingListener<?>> swingListeners = new CopyOnWriteArrayList<>();
	private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();

	/**
	 * Registers a one-shot trigger: at the first state change where the condition holds, the action
	 * runs once.
	 */
	public void when(BooleanSupplier condition, Runnable action) {
		triggers.add(new Trigger(condition, action));
	}

	/**
	 * At each state change where the value differs from the last one seen, the listener gets the
	 * new value on the Swing thread.
	 */
	public <T> void addSwingListener(Supplier<T> value, Consumer<T> listener) {
		swingListeners.add(new SwingListener<>(value, listener));
	}

	/**
	 * The listener runs at each state change, on the thread that made it.
	 */
	public void addStateChangeListener(Runnable listener) {
		changeListeners.add(listener);
	}

	/**
	 * Triggers come first, then plain listeners, then Swing listeners, which read their values
	 * after the others have run.
	 */
	protected void runStateChangeListeners() {
		for (Trigger t : triggers) {
			// Only the thread that removes the trigger runs its action, so no trigger runs twice.
			if (t.condition.getAsBoolean() && triggers.remove(t)) {
				t.action.run();
			}
		}
		changeListeners.forEach(Runnable::run);
		for (SwingListener<?> l : swingListeners) {
			l.update();
		}
	}
}
