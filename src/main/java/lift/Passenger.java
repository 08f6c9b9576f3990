package lift;

import lift.Walker.State;
import lift.model.LiftState;

/**
 * A passenger travelling from one floor to another. Each step blocks until its walk is over; a
 * walk through a closed door, or into or out of a cage that is not there, throws
 * IllegalStateException.
 */
public class Passenger {
	/** Where passengers walk out of sight. */
	private static final int END_X = 760;
	/**
	 * How far past the exit face a passenger stops before walking out.
	 */
	private static final int EXITED_X = 20;

	private final LiftView view;
	private final LiftState lift;
	private final int from, to;
	final Walker walker;

	Passenger(LiftView view, int from, int to) {
		this.view = view;
		this.lift = view.state;
		this.from = from;
		this.to = to;
		this.walker = new Walker(from, to, lift, view.frameTimer);
	}

	public int getStartFloor() {
		return from;
	}

	public int getDestinationFloor() {
		return to;
	}

	/** Walks into the start floor's corridor, to a place to wait for the lift. */
	public void begin() {
		walker.changeStateTo(State.WALKING_IN);
		// Takes the first free corridor spot, nearest the shaft. This throws when all six spots
		// are taken.
		walker.walkTo(lift.entryParking[from].allocate(walker), true);
		walker.changeStateTo(State.WAITING_TO_ENTER);
	}

	public void enterLift() {
		walker.changeStateTo(State.ENTERING);
		walker.walkTo(lift.cageParking.allocate(walker), true);
		// The corridor spot is held until the walk into the cage ends.
		lift.entryParking[from].release(walker);
		walker.changeStateTo(State.IN_LIFT);
		// Runs only after the cage spot is taken and the corridor spot released.
		walker.tryFindBetterPlaceToStand();
	}

	public void exitLift() {
		walker.changeStateTo(State.EXITING);
		walker.walkTo(lift.exitX + EXITED_X, true);
		// The cage spot is freed only once the walk out is over.
		lift.cageParking.release(walker);
		walker.changeStateTo(State.EXITED);
	}

	/** Walks away from the destination floor; the window then forgets the passenger. */
	public void end() {
		walker.changeStateTo(State.WALKING_OUT);
		walker.walkTo(END_X, false);
		walker.changeStateTo(State.DONE);
		// Leaving the list ends the walker's drawing.
		view.walkers.remove(walker);
	}
}
