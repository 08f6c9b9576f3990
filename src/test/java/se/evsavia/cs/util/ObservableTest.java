/*
 * Tests Observable's two notification paths. when-triggers run a task once their condition holds.
 * Swing listeners get a selected value on the event thread, and only when it differs from the last
 * value passed. Counter is a minimal Observable whose setters store a volatile field and then run
 * the state change listeners.
 */
package se.evsavia.cs.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ObservableTest {

	static class Counter extends Observable {
		volatile int value;
		volatile int[] array = { 0 };

		void set(int value) {
			this.value = value;
			runStateChangeListeners();
		}

		void setArray(int[] array) {
			this.array = array;
			runStateChangeListeners();
		}
	}

	@Test
	void triggerRunsOnceWhenItsConditionHolds() {
		Counter counter = new Counter();
		AtomicInteger runs = new AtomicInteger();
		// The trigger runs at the first change where value >= 2 and not at later ones.
		counter.when(() -> counter.value >= 2, runs::incrementAndGet);

		counter.set(1);
		assertEquals(0, runs.get());
		counter.set(2);
		counter.set(3);
		assertEquals(1, runs.get());
	}

	@Test
	void triggerThatChangesTheStateDoesNotRunAgain() {
		Counter counter = new Counter();
		AtomicInteger runs = new AtomicInteger();
		counter.when(() -> counter.value > 0, () -> {
			runs.incrementAndGet();
			// Setting the value inside the trigger runs the listeners again, yet the trigger runs
			// only once.
			counter.set(counter.value + 1);
		});
		counter.set(1);
		assertEquals(1, runs.get());
		assertEquals(2, counter.value);
	}

	@Test
	void swingListenerGetsOnlyChangedValuesArraysByContent() throws Exception {
		Counter counter = new Counter();
		List<Integer> values = new ArrayList<>();
		List<int[]> arrays = new ArrayList<>();
		counter.addSwingListener(() -> counter.value, values::add);
		counter.addSwingListener(() -> counter.array, arrays::add);

		// 0 equals the initial value and is not passed; the repeated 5 is not passed either, so a
		// single 5 arrives.
		counter.set(0);
		counter.set(5);
		counter.set(5);
		// Arrays are compared by content: {0} equals the initial array and is skipped, while {7}
		// is passed.
		counter.setArray(new int[] { 0 });
		counter.setArray(new int[] { 7 });
		// An empty task run with invokeAndWait returns only after the listener calls queued before
		// it on the Swing thread have run.
		SwingUtilities.invokeAndWait(() -> { });

		assertEquals(List.of(5), values);
		assertEquals(1, arrays.size());
		assertArrayEquals(new int[] { 7 }, arrays.get(0));
	}

	@Test
	void swingListenerEndsOnTheCurrentValueWhenTwoThreadsChangeIt() throws Exception {
		Counter counter = new Counter();
		AtomicInteger shown = new AtomicInteger();
		counter.addSwingListener(() -> counter.value, shown::set);
		int rounds = 3000;
		// Three parties, the two changer threads and the test thread, meet before and after each
		// round's sets.
		CyclicBarrier barrier = new CyclicBarrier(3);
		for (int id = 0; id < 2; id++) {
			int value = id;
			Thread changer = new Thread(() -> {
				try {
					for (int round = 0; round < rounds; round++) {
						barrier.await();
						// Thread 0 sets even values and thread 1 odd ones, so the two sets race
						// each round and either may land last.
						counter.set(2 * round + value);
						barrier.await();
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			changer.setDaemon(true);
			changer.start();
		}
		for (int round = 0; round < rounds; round++) {
			barrier.await();
			barrier.await();
			// Flushes the Swing queue so the listener has caught up; it must show whichever value
			// won the race.
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(counter.value, shown.get(), "round " + round);
		}
	}
}
