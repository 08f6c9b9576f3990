/*
 * Serves one passenger per pass: the cage fetches them from the start floor and carries them
 * onward, with doors opened and closed around each walk.
 */
package lift;

/**
 * Opens the lift window and serves one passenger at a time, forever.
 */
public class LiftMain {
	public static void main(String[] args) {
		LiftView view = new LiftView();
		int floor = 0;
		while (true) {
			Passenger passenger = view.createPassenger();
			passenger.begin();
			view.moveLift(floor, passenger.getStartFloor());
			view.openDoors(passenger.getStartFloor());
			passenger.enterLift();
			view.closeDoors();
			view.moveLift(passenger.getStartFloor(), passenger.getDestinationFloor());
			view.openDoors(passenger.getDestinationFloor());
			passenger.exitLift();
			view.closeDoors();
			passenger.end();
			// The cage now stands here, so the next pass moves from it.
			floor = passenger.getDestinationFloor();
		}
	}
}
