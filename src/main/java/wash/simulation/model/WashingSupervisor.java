package wash.simulation.model;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import wash.simulation.model.ProgramStep.Status;
import wash.simulation.model.ProgramStep.TemperatureRange;

/**
 * Follows the control program through the steps of the selected wash program as the machine's
 * state changes. A step waits until its entry conditions hold; while its time runs, all its
 * invariants must hold, or the step fails and supervision of the program stops; once its time is
 * up, the step is done when its exit conditions hold. Times are simulated: real time multiplied by
 * the state's speed.
 *
 * The supervisor shares the state's lock, so that its checks and the state's changes, which come
 * from any thread, never wait for each other in opposite order.
 */
public class WashingSupervisor {
  /** Clothes in water hotter than the step's range are ruined after this long. */
  private static final double FULL_DAMAGE_MILLIS = 10 * 60 * 1000;

  private final WashingState state;

  /**
   * -1 differs from every program, so the first update loads the steps.
   */
  private int program = -1;
  private ProgramStep[] steps;
  private int step;
  private Status status;
  /** Simulated time of the machine when the current step became active, and of the last update. */
  private long activeSince, lastUpdate;
  /** Simulated time spent in the current step, frozen when the step ends. */
  private long stepMillis;
  private double damage = 0;
  private List<String> failedInvariants;
  private boolean updating = false;

  public WashingSupervisor(WashingState state) {
    this.state = state;
    state.addStateChangeListener(this::update);
    update();
  }

  private long now() {
    // Simulated time. At speed 50, one real second counts as 50 simulated seconds.
    return System.currentTimeMillis() * state.speed;
  }

  private void update() {
    synchronized (state) {
      // Changes that step() makes to the state can call this listener again on the same thread.
      // The lock is reentrant, so this flag is what stops that recursion.
      if (updating) {
        return;
      }
      updating = true;
      try {
        step();
      } finally {
        updating = false;
      }
    }
  }

  private void step() {
    long now = now();
    // A new program starts over at its first step, with the damage and any failure cleared.
    if (state.getCurrentProgram() != program) {
      program = state.getCurrentProgram();
      steps = ProgramStep.PROGRAMS[program];
      step = 0;
      status = Status.WAITING;
      stepMillis = 0;
      damage = 0;
      failedInvariants = null;
    }
    ProgramStep current = steps[step];
    if (status == Status.ACTIVE || status == Status.FAILED) {
      // Damage grows only while a step runs or has failed, and only with water in the machine.
      // Five simulated minutes above the range add 0.5, and the total is capped at 1.
      if (current.temperatureRange(state.getTemperature()) == TemperatureRange.ABOVE && !state.isPracticallyEmpty()) {
        damage = Math.min(1, damage + (now - lastUpdate) / FULL_DAMAGE_MILLIS);
      }
    }
    // Set on every update, even while waiting, so time spent waiting never counts as damage.
    lastUpdate = now;

    switch (status) {
    case WAITING:
      if (current.entryConditionsFulfilled(state)) {
        status = Status.ACTIVE;
        activeSince = now;
        stepMillis = 0;
        state.resetRelay();
      }
      break;
    case ACTIVE:
      stepMillis = now - activeSince;
      // Invariants are checked only while the step's time runs. After that only the exit
      // conditions count, and the step stays active until they hold.
      if (stepMillis < current.expectedMillis()) {
        if (!current.allInvariantsFulfilled(state)) {
          failedInvariants = current.getCurrentlyUnfulfilledInvariants(state);
          status = Status.FAILED;
        }
      } else if (current.exitConditionsFulfilled(state)) {
        // Clamped, so the step's recorded time is its expected time however long its exit
        // conditions took.
        stepMillis = current.expectedMillis();
        status = Status.DONE;
        if (step == steps.length - 1) {
          state.currentProgramFinished();
        }
      }
      break;
    case DONE:
      // The next step waits from the following change on, so that the step's end is seen first.
      if (step < steps.length - 1) {
        step++;
        status = Status.WAITING;
        stepMillis = 0;
      }
      break;
    case FAILED:
      break;
    }
  }

  /** The mnemonics of the current program's steps. */
  public String[] getCurrentProgram() {
    synchronized (state) {
      return Arrays.stream(steps).map(ProgramStep::toMnemonic).toArray(String[]::new);
    }
  }

  public int getCurrentStep() {
    synchronized (state) {
      return step;
    }
  }

  /** Percent of the step's time: 0 while waiting, 100 once done, negative once failed. */
  public int getProgressWithinStep() {
    synchronized (state) {
      switch (status) {
      case DONE:
        return 100;
      case FAILED:
        return -1;
      case ACTIVE:
        long expected = steps[step].expectedMillis();
        // Capped at 99 while active, so 100 always means done. A zero-length step shows 99 and
        // avoids a division by zero. 3 of 10 minutes gives 30.
        return expected == 0 ? 99 : (int) Math.min(99, 100 * (now() - activeSince) / expected);
      default:
        return 0;
      }
    }
  }

  /** The number of steps with washing time; they are the first steps of each program. */
  public int getNbrWashingStepsInCurrentProgram() {
    synchronized (state) {
      return (int) Arrays.stream(steps).filter(s -> s.washingMillis() > 0).count();
    }
  }

  /** Percent of the program's washing time that is done. */
  public int getWashingProgress() {
    synchronized (state) {
      long total = 0, done = 0;
      for (int i = 0; i < steps.length; i++) {
        long washing = steps[i].washingMillis();
        total += washing;
        if (i < step) {
          done += washing;
        } else if (i == step && status != Status.WAITING) {
          // An active step counts its live time, and a done or failed step its frozen stepMillis.
          // Both are capped at the step's washing time. With steps of 10 and 20 minutes and 5
          // minutes into the second, the result is 15 of 30, which is 50.
          long elapsed = status == Status.ACTIVE ? now() - activeSince : stepMillis;
          done += Math.min(washing, elapsed);
        }
      }
      return total == 0 ? 0 : (int) (100 * done / total);
    }
  }

  /** How much the clothes are damaged, from 0 to 1. */
  public double clothesDamage() {
    synchronized (state) {
      return damage;
    }
  }

  public String getStatusReport() {
    synchronized (state) {
      ProgramStep current = steps[step];
      StringBuilder sb = new StringBuilder();
      sb.append(String.format(Locale.US, "time %s, program %d, step %d/%d: %s%n",
          state.getElapsedTime(), program, step + 1, steps.length, current));
      boolean finished = status == Status.DONE && step == steps.length - 1;
      sb.append(finished ? "program finished" : String.format(Locale.US, "step %s, %d%% of its time",
          status, Math.max(0, getProgressWithinStep()))).append(System.lineSeparator());
      sb.append(String.format(Locale.US, "temperature %.1f\u00b0C, water %.1f l%n",
          state.getTemperature(), state.getWaterLevel()));
      sb.append(String.format(Locale.US, "heat %s, fill %s, drain %s, lock %s, spin mode %d%n",
          onOff(state.isHeating()), onOff(state.isFilling()), onOff(state.isDraining()), onOff(state.isLocked()),
          state.getSpinMode()));
      // A failed step lists the invariants unfulfilled at the failure. A waiting step lists its
      // invariants as they stand now. An active step whose time is up lists its exit conditions.
      List<String> unfulfilled = status == Status.FAILED ? failedInvariants
          : status == Status.WAITING ? current.getCurrentlyUnfulfilledInvariants(state)
          : status == Status.ACTIVE && now() - activeSince >= current.expectedMillis()
              ? current.getCurrentlyUnfulfilledExitConditions(state)
          : List.of();
      for (String condition : unfulfilled) {
        sb.append("  not fulfilled: ").append(condition).append(System.lineSeparator());
      }
      if (state.getFailureMode() != null) {
        sb.append("FAILURE: ").append(state.getFailureMode()).append(System.lineSeparator());
      }
      return sb.toString();
    }
  }

  private static String onOff(boolean on) {
    return on ? "on" : "off";
  }
}
