package wash;

import wash.io.WashingIO;
import wash.simulation.WashingSimulator;

/**
 * Starts the washing machine at the speed given as the argument, and prints each program button
 * that is pressed. The machine itself is run by hand, from the hacker panel (key H).
 */
public class WashingMain {
  private static final int DEFAULT_SPEED = 50;

  public static void main(String[] args) throws InterruptedException {
    // An argument that is not a number throws NumberFormatException.
    int speed = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_SPEED;
    WashingIO io = new WashingSimulator(speed).startSimulation();
    try {
      while (true) {
        System.out.println("program button " + io.awaitButton());
      }
    } catch (Error failure) {
      System.out.println(failure.getMessage());
    }
  }
}
