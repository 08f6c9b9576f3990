package se.evsavia.cs.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * A fixed set of elements to pick from at random.
 */
public class RandomSet<T> {
	private final T[] elements;

	public RandomSet(T[] elements) {
		this.elements = elements;
	}

	public T pick() {
		// An empty array makes nextInt throw IllegalArgumentException.
		return elements[ThreadLocalRandom.current().nextInt(elements.length)];
	}
}
