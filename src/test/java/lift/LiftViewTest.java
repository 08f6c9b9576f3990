/*
 * Tests that drive a LiftView through the calls a lift controller makes: passengers are created,
 * the lift is moved, and its doors are opened and closed. Each test then checks the walker
 * animation and the lift state the view keeps. Every test gets its own view. rideToDestination
 * runs the shared order of calls up to the open doors at the destination.
 */
package lift;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import lift.view.autogen.AnimationFrames;

class LiftViewTest {
	static {
		// Set in the static initializer so the property is already in place when the view field
		// below is constructed.
		System.setProperty("se.evsavia.cs.simulation_rate", "Infinity");
	}

	private final LiftView view = new LiftView();

	/** Takes the passenger to its destination and opens the doors there. */
	private void rideToDestination(Passenger passenger) {
		int from = passenger.getStartFloor(), to = passenger.getDestinationFloor();
		// begin comes before the lift reaches the start floor, and the doors there must be open
		// before enterLift. The doors close again before the next move, because moving with open
		// doors throws (see movingWithOpenDoorsThrows).
		passenger.begin();
		view.moveLift(0, from);
		view.openDoors(from);
		passenger.enterLift();
		view.closeDoors();
		view.moveLift(from, to);
		view.openDoors(to);
	}

	@Test
	void passengerRidesToItsDestination() {
		Passenger passenger = view.createPassenger();
		assertNotEquals(passenger.getStartFloor(), passenger.getDestinationFloor());
		rideToDestination(passenger);
		passenger.exitLift();
		view.closeDoors();
		passenger.end();

		assertTrue(passenger.walker.toString().contains("completed"), passenger.walker.toString());
		assertFalse(view.walkers.contains(passenger.walker));
		// The walker moves in steps of STEP_SIZE, so it is only required to end within half a step
		// of x 760.
		assertEquals(760, passenger.walker.getX(), AnimationFrames.STEP_SIZE / 2, "walked out to its end");
	}

	@Test
	void enteringThroughClosedDoorsLeavesThePassengerWaitingInError() {
		Passenger passenger = view.createPassenger();
		int from = passenger.getStartFloor();
		passenger.begin();
		view.moveLift(0, from);

		IllegalStateException e = assertThrows(IllegalStateException.class, passenger::enterLift);
		assertTrue(e.getMessage().startsWith("Collided with entry door"), e.getMessage());
		Walker walker = passenger.walker;
		assertTrue(walker.toString().contains("in ERROR state"));
		// After the failed entry, the walker still holds its spot, at its current x, in the entry
		// parking of its start floor.
		assertTrue(view.state.entryParking[from].currentlyParkedAt(walker, walker.getX()));
	}

	@Test
	void exitingACageOffLevelLeavesThePassengerInError() {
		Passenger passenger = view.createPassenger();
		rideToDestination(passenger);
		// Moves the cage 10 units off the destination floor's height after its doors have opened,
		// so exitLift finds the cage not level.
		view.state.setY(view.state.floorY(passenger.getDestinationFloor()) + 10);

		IllegalStateException e = assertThrows(IllegalStateException.class, passenger::exitLift);
		assertTrue(e.getMessage().startsWith("Exiting lift not level with floor"), e.getMessage());
		assertTrue(passenger.walker.toString().contains("in ERROR state"));
	}

	@Test
	void movingWithOpenDoorsThrows() {
		view.openDoors(0);
		assertThrows(IllegalStateException.class, () -> view.moveLift(0, 1));
		// The rejected move leaves the lift where it was, level with floor 0.
		assertTrue(view.state.levelWithFloor(0));
	}
}
