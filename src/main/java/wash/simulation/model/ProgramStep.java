/*
 * Models each step of a washing program as checks on WashingState. Invariants must hold while the
 * step runs, and exit conditions must hold before leaving it. Steps are built once as static
 * constants through chained calls to requireWater, wash, keep and leave, then grouped into
 * PROGRAMS, indexed by program number. Entry reuses the invariants, so a step can be entered once
 * its invariants hold. temperatureRange classifies a temperature against the step's washing band.
 */
package wash.simulation.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class ProgramStep {

  public enum Status { WAITING, ACTIVE, DONE, FAILED };

  public enum TemperatureRange { BELOW, IN_RANGE, ABOVE };

  /**
   * Parameters for checking that the simulation is progressing in accordance with the physical
   * model and the supervisor.
   */
  private static final double TEMPERATURE_MIN_DEVIATION = 0.005; // See keep(...) below
  /**
   * lo is set to hi minus this value, so a 40°C wash must stay within [38, 40) before the
   * tolerance is applied.
   */
  private static final int TEMPERATURE_INTERVAL = 2; // °C, also see keep(...) below

  private class StateCheck {
    public final Predicate<WashingState> condition;
    public final String message;
    public StateCheck(Predicate<WashingState> condition, String message) {
      this.condition = condition;
      this.message = message;
    }
  }

  /**
   * -1 means the step has no temperature band; temperatureRange then returns null and toString
   * prints only the mnemonic.
   */
  private int lo = -1, hi = -1;
  private boolean isWashing;

  /**
   * The constructor is private, so only the static steps below exist.
   */
  private ProgramStep(String mnemonic, int minutes) {
    this.mnemonic = mnemonic;
    this.minutes = minutes;
  }
  /**
   * Appends an invariant and returns this, so calls can be chained when building the constants.
   */
  private ProgramStep keep(Predicate<WashingState> condition, String message) {
    invariants.add(new StateCheck(condition, message));
    return this;
  }
  private ProgramStep wash(int hi) {
    // For hi = 40, lo becomes 38, and the two checks below accept temperatures from 37.995 up to
    // just under 40.005.
    this.hi = hi; this.lo = hi-TEMPERATURE_INTERVAL;
    keep(state -> state.getTemperature() < this.hi + TEMPERATURE_MIN_DEVIATION,
        String.format(Locale.US, "water too hot: temperature must be < %d\u00b0C", this.hi));
    keep(state -> state.getTemperature() >= lo - TEMPERATURE_MIN_DEVIATION,
        String.format(Locale.US, "water too cool: temperature must be >= %d\u00b0C", lo));
    keep(WashingState::isSpinningSlowly, "barrel must spin slowly");
    keep(WashingState::isChangingSpinDirectionEveryMinute, "barrel must change direction every minute");
    // Minimum relay on-interval, in simulated seconds: 80*50/(hi-20) gives 200 s at 40°C and 100 s
    // at 60°C. When the system property is set, the minimum is 0, and no interval counts as too
    // frequent.
    int relayMinInterval =
        System.getProperty("se.evsavia.cs.no_relay_check") != null ? 0 : 80 * 50 / (hi-20);
    // This invariant always returns true, so its message is never shown. Its effect is to damage
    // the relay, once, and print a warning when heating is switched on too often.
    keep(state -> {
      int actual = state.getRelayInterval();
      // An interval of -1 means fewer than three heat-on clicks are recorded, so nothing is judged
      // yet.
      boolean tooFrequent = actual >= 0 && actual < relayMinInterval;
      if (tooFrequent && !state.isRelayDamaged()) {
        state.setRelayDamaged();
        state.warn("The heating relay has taken physical damage. It was switched on/off too frequently",
            String.format(Locale.US, "(about every %d s, should be >= %d s at %d\u00b0C). The damaged relay is now",
                actual, relayMinInterval, hi),
            "stuck in the HEATING " + (state.isHeating() ? "ON" : "OFF")
                + " position -- no matter what the control software requests!");
      }
      return true;
    }, "(error message unused)");
    return this;
  }
  /**
   * Washing steps need 6 to 14 liters. Dry steps need an empty barrel and the heater off. Every
   * step that calls this must be empty before it is left.
   */
  private ProgramStep requireWater(boolean isWashing) {
    this.isWashing = isWashing;
    if (isWashing)
      keep(WashingState::isAboutHalfFull, "machine must be filled to about half with water");
    else {
      keep(WashingState::isPracticallyEmpty, "barrel must be free of water");
      keep(WashingState::isNotHeating, "heating must be off");
    }
    leave(WashingState::isPracticallyEmpty, "barrel must be empty of water");
    return this;
  }
  private ProgramStep leave(Predicate<WashingState> condition, String message) {
    exitConditions.add(new StateCheck(condition, message));
    return this;
  }

  /**
   * allMatch stops at the first failing check and prints nothing, unlike allInvariantsFulfilled;
   * the relay invariant can still damage the relay here.
   */
  public boolean entryConditionsFulfilled(WashingState state) {
    return invariants.stream().allMatch(check -> check.condition.test(state));
  }
  /**
   * Evaluates every invariant without stopping early, so each failure gets its own warning. The
   * label includes the temperature when set, as in "Program failed in step WASH (40°C):".
   */
  public boolean allInvariantsFulfilled(WashingState state) {
    boolean allFulfilled = true;
    for (StateCheck check : invariants)
      if (!check.condition.test(state)) {
        state.warn("Program failed in step " + mnemonic + (hi > 0 ? " (" + hi + "\u00b0C)" : "") + ":", check.message + "!");
        allFulfilled = false;
      }
    return allFulfilled;
  }
  public boolean exitConditionsFulfilled(WashingState state) {
    return exitConditions.stream().allMatch(check -> check.condition.test(state));
  }

  public List<String> getCurrentlyUnfulfilledInvariants(WashingState state) {
    return getUnfulfilledConditions(state, invariants); }
  public List<String> getCurrentlyUnfulfilledExitConditions(WashingState state) {
    return getUnfulfilledConditions(state, exitConditions); }
  /**
   * Returns the messages of the currently failing checks in insertion order; the list is empty
   * when all hold.
   */
  private static List<String> getUnfulfilledConditions(WashingState state, Collection<StateCheck> conditions) {
    List<String> unfulfilled = new ArrayList<>();
    for (StateCheck check : conditions)
      if (!check.condition.test(state))
        unfulfilled.add(check.message);
    return unfulfilled;
  }

  /**
   * With lo = 38 and hi = 40: 37.9 is BELOW, 39 is IN_RANGE, and 40 is ABOVE. The tolerance used
   * by the invariants is not applied here.
   */
  public TemperatureRange temperatureRange(double temperature) {
    if (lo < 0 || hi < 0)
      return null;
    else if (temperature < lo)
      return TemperatureRange.BELOW;
    else if (temperature < hi)
      return TemperatureRange.IN_RANGE;
    else
      return TemperatureRange.ABOVE;
  }

  /**
   * Only steps marked as washing by requireWater(true) add to washing time.
   */
  public long washingMillis() { return isWashing ? expectedMillis() : 0; }
  /**
   * Converts the step's simulated minutes to milliseconds, e.g. 30 minutes gives 1_800_000.
   */
  public long expectedMillis() { return 60 * 1000 * minutes; }
  /**
   * True only for steps that both hold water and have a band set by wash.
   */
  public boolean usesHeating() { return isWashing && lo > 0 && hi > 0; }

  public String toMnemonic() { return mnemonic; }
  public String toString() { return hi < 0 ? mnemonic : mnemonic + " (" + hi + "\u00b0C, " + minutes + " minutes)"; }

  private final String mnemonic; private final int minutes;
  private final Collection<StateCheck>
      invariants = Collections.synchronizedCollection(new ArrayList<>()),
      exitConditions = Collections.synchronizedCollection(new ArrayList<>());
  
  /**
   * Builder order matters for messages only; invariants and exit checks accumulate. RINSE has no
   * temperature band. CENTRIFUGE adds fast spin and draining to the dry checks, and may only be
   * left once the barrel stops. STOPPED has no invariants, so its entry check is always true.
   */
  private static final ProgramStep
      PRE = new ProgramStep("PRE", 20)
              .requireWater(true).wash(40),
      MAIN40 = new ProgramStep("WASH", 30)
              .requireWater(true).wash(40),
      MAIN60 = new ProgramStep("MAIN", 30)
              .requireWater(true).wash(60),
      RINSE = new ProgramStep("RINSE", 2)
              .requireWater(true),
      CENTRIFUGE = new ProgramStep("CENTRIFUGE", 5)
              .requireWater(false)
              .keep(WashingState::isSpinningFast, "barrel must spin fast")
              .keep(WashingState::isDraining, "drain pump must run during centrifuge")
              .leave(WashingState::isNotSpinning, "barrel must stop spinning"),
      DRAIN = new ProgramStep("DRAIN", 0)
              .requireWater(false),
      DONE = new ProgramStep("DONE", 0)
              .requireWater(false)
              .leave(WashingState::allActuatorsIdle, "all machinery must be idle")
              .leave(WashingState::isUnlocked, "hatch must be unlocked"),
      STOPPED = new ProgramStep("STOPPED", 0)
              .leave(WashingState::allActuatorsIdle, "all machinery must be idle");

  /**
   * The row index is the program number from submitButtonPress. Row 0 stops, row 1 is a 40°C wash,
   * row 2 adds a pre-wash before a 60°C main wash, and row 3 only drains; rows 1 and 2 each rinse
   * five times before centrifuging.
   */
  public static final ProgramStep[][] PROGRAMS = {
      { STOPPED },
      { MAIN40, RINSE, RINSE, RINSE, RINSE, RINSE, CENTRIFUGE, DONE },
      { PRE, MAIN60, RINSE, RINSE, RINSE, RINSE, RINSE, CENTRIFUGE, DONE },
      { DRAIN, DONE } };
}
