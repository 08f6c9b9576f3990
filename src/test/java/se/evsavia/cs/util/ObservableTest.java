package se.evsavia.cs.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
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

		counter.set(0);
		counter.set(5);
		counter.set(5);
		counter.setArray(new int[] { 0 });
		counter.setArray(new int[] { 7 });
		SwingUtilities.invokeAndWait(() -> { });

		assertEquals(List.of(5), values);
		assertEquals(1, arrays.size());
		assertArrayEquals(new int[] { 7 }, arrays.get(0));
	}
}
