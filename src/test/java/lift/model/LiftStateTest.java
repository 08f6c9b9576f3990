/*
 * Unit tests of LiftState on its own: the mapping between floor numbers and heights, when the cage
 * counts as level and its doors as open, the spot allocation of its Parking class, and
 * AnimationFrame blending and bounds. No view is involved. The walkers get a FrameTimer with an
 * empty callback.
 */
package lift.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

import lift.AnimationFrame;
import lift.Walker;
import lift.view.autogen.AnimationFrames;
import se.evsavia.cs.util.FrameTimer;

class LiftStateTest {
	/**
	 * Five floors, numbered 0 to 4.
	 */
	private final LiftState lift = new LiftState(5);

	private Walker walker() {
		return new Walker(0, 1, lift, new FrameTimer(() -> { }));
	}

	@Test
	void floorsAndTheirHeightsMapBothWays() {
		// Heights grow downwards, so floor 0 has the largest y.
		assertTrue(lift.floorY(0) > lift.floorY(1), "floor 0 is the lowest");
		for (int floor = 0; floor < 5; floor++) {
			assertEquals(floor, lift.floorAt(lift.floorY(floor)));
			// A y up to 40 past a floor's height still maps to that floor.
			assertEquals(floor, lift.floorAt(lift.floorY(floor) + 40));
		}
		// A height 200 above the top floor still maps to floor 4.
		assertEquals(4, lift.floorAt(lift.floorY(4) - 200));
	}

	@Test
	void levelOnlyExactlyAtAFloor() {
		lift.setY(lift.floorY(2));
		assertTrue(lift.levelWithFloor(2));
		assertFalse(lift.levelWithFloor(3));
		// A ratio of 1 opens floor 2's doors fully; 0.95, used further down, does not count as
		// fully open.
		lift.doors.setOpenRatio(2, 1);
		assertTrue(lift.doorsFullyOpenOnCurrentFloor());

		lift.setY(lift.floorY(2) - 1);
		assertFalse(lift.levelWithCurrentFloor());
		assertTrue(lift.doorsFullyOpenOnCurrentFloor(), "the nearest floor's doors are open, level or not");

		lift.setY(lift.floorY(2));
		lift.doors.setOpenRatio(2, 0.95);
		assertFalse(lift.doorsFullyOpenOnCurrentFloor());
	}

	@Test
	void parkingAllocatesReleasesAndReallocates() {
		// Three spots at positions 10, 20 and 30 are handed out in that order; a fourth allocation
		// throws.
		LiftState.Parking parking = new LiftState.Parking(10, 20, 30);
		Walker a = walker(), b = walker(), c = walker();
		assertEquals(10, parking.allocate(a));
		assertEquals(20, parking.allocate(b));
		assertEquals(30, parking.allocate(c));
		assertThrows(IllegalStateException.class, () -> parking.allocate(walker()));

		parking.release(c);
		// With c's spot at 30 free, reallocate under the reverse comparator moves a from 10 to 30
		// and frees 10.
		assertEquals(30, parking.reallocate(a, 15, Comparator.reverseOrder()));
		assertTrue(parking.currentlyParkedAt(a, 30));
		assertFalse(parking.currentlyParkedAt(a, 10));
		assertEquals(10, parking.allocate(c), "a's old spot is free again");
		assertEquals(20, parking.reallocate(b, 15, Comparator.naturalOrder()), "no free spot: b keeps its own");
	}

	@Test
	void animationFramesBlendAndBound() {
		AnimationFrame from = AnimationFrames.WAITING_FRAME, to = AnimationFrames.ANGRY_FRAMES[4];
		// A ratio of 0.5 puts each point midway between the two frames, and a ratio of 0
		// reproduces the from frame.
		AnimationFrame half = AnimationFrame.between(from, to, 0.5f);
		assertEquals((from.headCenter.getY() + to.headCenter.getY()) / 2, half.headCenter.getY(), 1e-4);
		assertEquals(from.leftMostPoint(), AnimationFrame.between(from, to, 0).leftMostPoint(), 1e-6);

		// The arms of the last angry frame reach up to the head's centre, at y 6.21; the head's top is 5 above.
		java.awt.Rectangle bounds = to.getBounds();
		assertTrue(bounds.y <= 6.21 - 5);
		assertTrue(bounds.x <= to.leftMostPoint() && bounds.x + bounds.width >= to.rightMostPoint());
		assertEquals(6.98f, to.leftMostPoint(), 1e-6);
		assertEquals(27.10f, to.rightMostPoint(), 1e-6);
	}
}
