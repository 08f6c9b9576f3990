package wash.io;

/**
 * The washing machine's inputs and outputs, as a control program sees them.
 */
public interface WashingIO {

  /** Turns the heater on or off. */
  void heat(boolean on);

  /** Opens or closes the water inlet valve. */
  void fill(boolean on);

  /** Turns the drain pump on or off. */
  void drain(boolean on);

  /** Locks or unlocks the hatch. */
  void lock(boolean locked);

  /** 1: barrel still; 2: slow spin left; 3: slow spin right; 4: fast spin (centrifuge). */
  void setSpinMode(int mode);

  /**
   * Blocks until a program button is pressed and returns its number (0 to 3). After a failure of
   * the machine, this throws an Error.
   */
  int awaitButton() throws InterruptedException;

  /** The water level, in liters. */
  double getWaterLevel();

  /** The water temperature, in degrees Celsius. */
  double getTemperature();
}
