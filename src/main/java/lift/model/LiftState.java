package lift.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lift.Walker;

import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.ThreadUtil;

/**
 * The lift's geometry and state, in the view's unscaled units: the floors, the cage's height, the
 * doors, the passengers' standing places and the clock that paces the animations.
 */
public class LiftState {
	public static final int FLOOR_HEIGHT = 90;
	/** Space above the top floor, for the passengers' labels. */
	public static final int TOP_MARGIN = 20;
	/** The shaft starts where the entry floors end; the cage is as wide as the shaft. */
	public static final int SHAFT_X = 320, SHAFT_WIDTH = 176;
	/** The entry doors are at this x; no part of a passenger in the cage is left of LEFTMOST_LIFT_POSITION. */
	public static final int ENTRY_DOOR_X = 334, LEFTMOST_LIFT_POSITION = 360;

	public final int nbrFloors;
	/** The shaft's face on the exit side; the exit doors are at exitX-4. */
	public final int exitX = SHAFT_X + SHAFT_WIDTH;
	public final Clock clock = new Clock(GraphicsSettings.SIMULATION_RATE);
	public final Doors doors;
	public final Parking[] entryParking;
	/**
	 * Cage spots by x, tried left to right.
	 */
	public final Parking cageParking = new Parking(338, 368, 398, 428, 458);

	/**
	 * Written by the thread moving the cage and read by the paint thread.
	 */
	private volatile int y;

	public LiftState(int nbrFloors) {
		this.nbrFloors = nbrFloors;
		this.doors = new Doors(nbrFloors);
		this.entryParking = new Parking[nbrFloors];
		for (int i = 0; i < nbrFloors; i++) {
			// Each floor has its own corridor spots. The first is nearest the shaft at x 320.
			entryParking[i] = new Parking(300, 268, 236, 204, 172, 140);
		}
		// The cage starts level with floor 0.
		this.y = floorY(0);
	}

	/** The height of a floor's corridor; floor 0 is the lowest. */
	public int floorY(int floor) {
		// With 5 floors, floor 0 is at 20 + 4*90 = 380 and floor 4 is at 20.
		return TOP_MARGIN + (nbrFloors - 1 - floor) * FLOOR_HEIGHT;
	}

	/** The floor whose corridor is nearest the height y. */
	public int floorAt(int y) {
		// Rounds to the nearest corridor, then clamps to an existing floor. For example, y = 335
		// gives round(3.5) = 4, which is floor 0.
		int floor = nbrFloors - 1 - Math.round((y - TOP_MARGIN) / (float) FLOOR_HEIGHT);
		return Math.max(0, Math.min(nbrFloors - 1, floor));
	}

	/** The cage's height. */
	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public boolean levelWithFloor(int floor) {
		return y == floorY(floor);
	}

	public boolean levelWithCurrentFloor() {
		// False while the cage is between corridors, even if it is near one.
		return levelWithFloor(floorAt(y));
	}

	public boolean doorsFullyOpenOnCurrentFloor() {
		return doors.fullyOpenOnFloor(floorAt(y));
	}

	/**
	 * Paces the animations: a delay of some milliseconds sleeps that long divided by the rate.
	 */
	public static class Clock {
		private final double rate;

		public Clock(double rate) {
			this.rate = rate;
		}

		public double getRate() {
			return rate;
		}

		public void delay(long millis) {
			if (rate != Double.POSITIVE_INFINITY) {
				// For example, 8 ms at rate 2 is 4,000,000 ns: a sleep of 4 ms and 0 ns. An
				// infinite rate never sleeps.
				long nanos = Math.round(millis * 1e6 / rate);
				ThreadUtil.sleepUninterruptibly(nanos / 1_000_000, (int) (nanos % 1_000_000));
			}
		}
	}

	/**
	 * The doors of each floor, from closed (0) to fully open (1); both sides open together.
	 */
	public static class Doors {
		private final double[] open;

		Doors(int nbrFloors) {
			open = new double[nbrFloors];
		}

		public synchronized double openRatio(int floor) {
			return open[floor];
		}

		public synchronized void setOpenRatio(int floor, double ratio) {
			open[floor] = ratio;
		}

		public boolean fullyOpenOnFloor(int floor) {
			// A single read under Doors's lock; only exactly 1 or more counts.
			return openRatio(floor) >= 1;
		}
	}

	/**
	 * Standing places, by x, that passengers allocate and release.
	 */
	public static class Parking {
		/**
		 * The order given is the allocation order.
		 */
		private final List<Integer> spots = new ArrayList<>();
		private final Map<Walker, Integer> parked = new HashMap<>();

		public Parking(Integer... spots) {
			this.spots.addAll(List.of(spots));
		}

		/** The x of the first free spot; throws IllegalStateException when all are taken. */
		public synchronized int allocate(Walker walker) {
			for (int spot : spots) {
				// A spot is free when no walker maps to it. Allocating again replaces the walker's
				// old spot.
				if (!parked.containsValue(spot)) {
					parked.put(walker, spot);
					return spot;
				}
			}
			throw new IllegalStateException("no free place for " + walker);
		}

		public synchronized void release(Walker walker) {
			parked.remove(walker);
		}

		/**
		 * Moves the walker to the free spot at or right of minX that comes first in the given order,
		 * and returns its x; with no such spot the walker keeps its own.
		 */
		public synchronized int reallocate(Walker walker, int minX, Comparator<Integer> order) {
			// The walker's current spot, returned when no spot qualifies.
			Integer current = parked.get(walker);
			return spots.stream()
					.filter(spot -> spot >= minX && !parked.containsValue(spot))
					.sorted(order)
					.findFirst()
					.map(spot -> {
						parked.put(walker, spot);
						return spot;
					})
					.orElse(current);
		}

		public synchronized boolean currentlyParkedAt(Walker walker, double x) {
			Integer spot = parked.get(walker);
			// Unboxes the spot and compares it with x as a double.
			return spot != null && spot == x;
		}
	}
}
