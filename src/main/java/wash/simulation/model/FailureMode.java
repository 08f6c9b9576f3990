/*
 * Lists the fatal conditions of the simulated machine, each pairing a WashingState predicate with
 * a readable explanation. The WashingState constructor calls registerTriggers, which attaches each
 * predicate through state.when so that state.fail is called with that mode. throwError builds the
 * Error that awaitButton raises once a failure is set.
 */
package wash.simulation.model;

import java.util.function.Predicate;

public enum FailureMode {
  OVERFLOWING(WashingState::isUnlockedWithWater, "hatch open, water in barrel"),
  USER_IN_DANGER(WashingState::isUnlockedWithSpinningBarrel, "hatch open, barrel spinning"),
  DRAIN_OVERFLOWING(WashingState::bothDrainingAndFilling, "drain and valve both open"),
  MECHANICAL_FAILURE(WashingState::isCentrifugingWithWater, "centrifuge on, water in machine"),
  OVERFILLING(WashingState::isOverfilling, "barrel full, valve open"),
  OVERHEATING(WashingState::isOverHeating, "temperature > 100\u00b0C");

  private final String explanation;
  private final Predicate<WashingState> condition;

  FailureMode(Predicate<WashingState> condition, String explanation) {
    this.explanation = explanation;
    this.condition = condition;
  }

  void throwError(String timestamp) {
    throw new Error(this + " (" + explanation + ", at t=" + timestamp + ")");
  }

  static void registerTriggers(WashingState state) {
    for (FailureMode mode : values())
      state.when(() -> mode.condition.test(state), () -> state.fail(mode));
  }
  
  /**
   * Replaces underscores with spaces, so messages read "USER IN DANGER" and similar.
   */
  public String toString() {
    return super.toString().replace('_', ' ');
  }
}
