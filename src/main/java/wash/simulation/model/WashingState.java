/*
 * Holds the simulated machine: the actuator settings (heater relay, fill valve, drain pump, hatch
 * lock and spin mode), the water level and temperature, the chosen program and any failure.
 * Actuator calls change fields under the object's lock, then run the Observable state-change
 * listeners outside it. The simulation thread calls update to advance level and temperature by
 * real time scaled by speed. The predicate methods feed the FailureMode triggers and ProgramStep
 * checks. Button presses reach awaitButton through wait/notifyAll. After a failure, actuator calls
 * are ignored and awaitButton throws.
 */
package wash.simulation.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

import se.evsavia.cs.util.Observable;

public class WashingState extends Observable {

  /* values describing a simple physical system */

  public final static int     OVERHEAT_TEMP = 100;       // °C

  /**
   * In update, heat beyond what brings the water to this temperature evaporates water instead of
   * raising the temperature.
   */
  private final static int     BOILING_TEMP                     = 100;       // °C, evaporate any additional energy
  /**
   * Flows are liters per simulated second, as update multiplies them by simulated seconds.
   * COOLING_FACTOR is the time constant, in seconds, of the cooling toward AMBIENT_TEMP.
   */
  private final static double  AMBIENT_TEMP                     = 21.234, // °C
                               COOL_WATER_TEMP                  =  7.893, // °C
                               WATER_HEAT_CAPACITY              = 4184.0, // J kg^-1 K^-1
                               WATER_VAPORIZATION_ENTHALPY      = 2257e3, // J kg^-1
                               FLOW_IN                          =  0.11345677,
                               FLOW_OUT                         =  0.19263450,
                               FLOW_FROM_CENTRIFUGATION         =  0.00400000,
                               MIN_WATER_LEVEL                  =        1.0, // liter
                               FULL_WATER_LEVEL                 = 14.0,      // liter
                               ACTIVE_WATER_LEVEL               =  6.0,      // liter
                               RADIATOR_POWER                   =     2034.5, // watts
                               COOLING_FACTOR                   =     4200.0;

  /**
   * isChangingSpinDirectionEveryMinute compares this with real time since the last mode switch
   * multiplied by speed.
   */
  private final static int     SLOW_ALTERNATION_MILLIS          = 90*1000;   // 1.5 minutes
  private final static double  SPIN_MILLIS_NORMAL               = 1500,      // millis per revolution
                               SPIN_MILLIS_FAST                 =  500;      // millis per revolution

  /**
   * The stuck states make heat() have no effect; only submitButtonPress replaces a stuck relay.
   */
  private enum RelayState {
    WORKING_OFF(false, false),
    WORKING_ON(true, false),
    STUCK_OFF(false, true),
    STUCK_ON(true, true);
    public final boolean isHeating, isStuck;
    private RelayState(boolean isHeating, boolean isStuck) {
      this.isHeating = isHeating;
      this.isStuck = isStuck;
    }
  }

  private double   level =          0.0,  // Liters
                   temp =    AMBIENT_TEMP;// Degrees Celsius
  /**
   * Modes 2 and 3 spin slowly counterclockwise and clockwise, and mode 4 centrifuges fast.
   * getBarrelRotationAngle throws for any other value.
   */
  private int      rotationMode =      1; // 1 is neither spinning nor centrifuging
  private long     lastModeSwitch = System.currentTimeMillis(); // millis at last switch to a new rotation mode
  /**
   * The angle is carried across mode switches, so the rotation angle stays continuous.
   */
  private double   angleAtSwitch = 0.0; // barrel rotation angle at last switch to a new rotation mode

  /**
   * startTime is reset on each program selection; stopTime stays -1 while a program runs and
   * freezes getElapsedMinutes once set.
   */
  private long     startTime = System.currentTimeMillis(),    // system clock
                   stopTime = -1;
  private RelayState relay = RelayState.WORKING_OFF; // not heating
  private boolean  isFilling = false,
                   isDraining = false,
                   isLocked = false;            // hatch locked
  /**
   * lastButtonPressed holds an unread press; awaitButton consumes it and sets it back to -1.
   */
  private int      currentProgram = 0,
                   lastButtonPressed = -1;      // no button pressed yet
  private FailureMode failureMode = null;       // stop simulation when set, throw failureMode on button API calls
  private String   errorTimestamp = null;       // used for failed button API calls
  /**
   * Only off-to-on relay transitions are recorded; getRelayInterval reads these and resetRelay
   * clears them.
   */
  private final List<Long> clickTimes = new ArrayList<>(); // nanoTime() at click times
  public final int speed;

  public WashingState(int speed) {
    this.speed = speed;
    // Each FailureMode condition is registered as a trigger before any update can run.
    FailureMode.registerTriggers(this);
  }

  /**
   * Only a real change notifies listeners, and only switching on records a click, so repeated
   * heat(true) calls do not count as relay clicks.
   */
  public void    heat(boolean on)       {
    boolean update = false;
    synchronized (this) {
      if (failureMode == null && !relay.isStuck) {
        RelayState targetState = on ? RelayState.WORKING_ON : RelayState.WORKING_OFF;
        if (targetState != relay) {
          relay = targetState;
          if (on)
            clickTimes.add(System.nanoTime());
          update = true;
        }
      }
    }
    if (update) runStateChangeListeners();
  }
  public void    fill(boolean b) {
    synchronized (this) {
      if (failureMode == null && isFilling != b)
        isFilling = b;
    }
    runStateChangeListeners();
  }
  public void    drain(boolean b) {
    synchronized (this) {
      if (failureMode == null && isDraining != b)
        isDraining = b;
    }
    runStateChangeListeners();
  }
  public void    lock(boolean b) {
    synchronized (this) {
      if (failureMode == null && isLocked != b)
        isLocked = b;
    }
    runStateChangeListeners();
  }
  public void    setSpinMode(int mode) {
    if (failureMode == null) {
      // Stopping the barrel sleeps 20 ms of real time first. If interrupted, the sleep is cut
      // short and the interrupt flag is set again for the caller.
      if (mode == 1) {
        // short pause before stopping the barrel
        try {
          Thread.sleep(20);
          Thread.yield();
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      synchronized (this) {
        if (rotationMode != mode) {
          // The current angle is captured before the mode changes, so the new mode continues from
          // where the barrel is.
          angleAtSwitch = getBarrelRotationAngle();
          lastModeSwitch =System.currentTimeMillis();
          rotationMode = mode;
        }
      }
      runStateChangeListeners();
    }
  }
  public synchronized int     awaitButton() throws InterruptedException {
    // The loop guards against spurious wakeups. submitButtonPress or fail wakes it through
    // notifyAll.
    while (lastButtonPressed < 0 && failureMode == null)
      wait();
    // A failure takes precedence over a pending press, and the thrown Error carries the failure's
    // timestamp.
    if (failureMode != null)
      failureMode.throwError(errorTimestamp);
    int pressed = lastButtonPressed;
    lastButtonPressed = -1;
    return pressed;
  }
  public synchronized double  getWaterLevel() {
    return level;
  }
  public synchronized double getTemperature() {
    return temp;
  }
  
  /**
   * MIN_WATER_LEVEL (1 liter) is the threshold for "has water" throughout these predicates.
   */
  public synchronized boolean isUnlockedWithWater()             { return !isLocked && level > MIN_WATER_LEVEL ? true : false; }
  public synchronized boolean isUnlockedWithSpinningBarrel()    { return !isLocked && rotationMode != 1       ? true : false; }
  public synchronized boolean bothDrainingAndFilling()          { return isDraining &&  isFilling             ? true : false; }

  public synchronized boolean isCentrifugingWithWater()         { return level > MIN_WATER_LEVEL &&  rotationMode == 4  ? true : false; }
  /**
   * The overfill limit of 20 liters lies above FULL_WATER_LEVEL, so a level between 14 and 20
   * liters fails isAboutHalfFull without triggering this.
   */
  public synchronized boolean isOverfilling()                   { return level > 20.0 && isFilling            ? true : false; }
  public synchronized boolean isOverHeating()                   { return temp > OVERHEAT_TEMP                 ? true : false; }
  
  /**
   * With less than 1 liter, no temperature counts as hotter.
   */
  public synchronized boolean waterHotterThan(int x)            { return level >= MIN_WATER_LEVEL && temp > x ? true : false; }
  public synchronized boolean isPracticallyEmpty()              { return level < MIN_WATER_LEVEL              ? true : false; }
  /**
   * True for levels in [6, 14) liters.
   */
  public synchronized boolean isAboutHalfFull()                 { return level >= ACTIVE_WATER_LEVEL && level < FULL_WATER_LEVEL ? true : false; }
  public          boolean isNotHeating()                        { return !isHeating();                          }
  public synchronized boolean isNotSpinning()                   { return rotationMode == 1                    ? true : false; }
  public synchronized boolean isSpinningSlowly()                { return rotationMode == 2  ||  rotationMode == 3 ? true : false; }
  public synchronized boolean isSpinningFast()                  { return rotationMode == 4                    ? true : false; }
  public synchronized boolean isChangingSpinDirectionEveryMinute() {
                                                                  // Real time since the last mode switch, times speed,
                                                                  // must stay under 90 000 ms; at speed 50 a direction
                                                                  // must change within 1.8 real seconds.
                                                                  return (System.currentTimeMillis() - lastModeSwitch) * speed < SLOW_ALTERNATION_MILLIS ? true : false; }

  public synchronized boolean allActuatorsIdle()                { return rotationMode == 1  && !isHeating() && !isDraining && !isFilling ? true : false; }

  public synchronized int      getSpinMode()                    { return rotationMode; }

  /**
   * Only the first failure is kept. Filling, draining and heating stop; a stuck relay stays as it
   * is. The barrel stops unless the failure is USER_IN_DANGER, in which case it keeps its rotation.
   */
  public void fail(FailureMode failureMode) {
    boolean update = false;
    synchronized (this) {
      if (this.failureMode == null) {
        this.failureMode = failureMode;
        // The timestamp is taken when the failure is set and later appears in the Error from
        // awaitButton.
        errorTimestamp = getElapsedTime();
        isFilling = false;
        isDraining = false;
        // Set directly: heat(false) ignores calls once the failure is set.
        if (!relay.isStuck)
          relay = RelayState.WORKING_OFF;
        if (failureMode != FailureMode.USER_IN_DANGER) {
          angleAtSwitch = getBarrelRotationAngle();
          lastModeSwitch = System.currentTimeMillis();
          rotationMode = 1;
        }
        // Wakes any thread blocked in awaitButton so that it throws the failure.
        notifyAll();
        update = true;
      }
    }
    if (update) runStateChangeListeners();
  }
  /**
   * Prints to standard error, tagged with simulated elapsed time, and always returns false.
   */
  public synchronized boolean warn(String... messages) {
    System.err.println("** WARNING [" + getElapsedTime() + "]");
    for (String m : messages)
      System.err.println("**   " + m);
    return false;
  }
  /**
   * A relay that is not yet stuck becomes STUCK_ON with probability 0.75 or STUCK_OFF otherwise;
   * an already stuck relay is left unchanged.
   */
  public synchronized void setRelayDamaged() {
    if (!relay.isStuck)
      relay = Math.random() > 0.25 ? RelayState.STUCK_ON : RelayState.STUCK_OFF;
  }

  public synchronized int      getCurrentProgram()              { return currentProgram; }
  public synchronized boolean  isHeating()                      { return relay.isHeating; }
  public synchronized boolean  isFilling()                      { return isFilling;       }
  public synchronized boolean  isDraining()                     { return isDraining;      }
  public synchronized boolean  isLocked()                       { return isLocked;        }
  public synchronized boolean  isUnlocked()                     { return !isLocked;       }
  public synchronized boolean  isRelayDamaged()                 { return relay.isStuck;}
  public synchronized boolean  isBoiling()                      { return temp == BOILING_TEMP ? true : false; }
  /**
   * The angle is in radians and uses real time, unscaled by speed. For example, 750 ms in mode 3
   * adds π, half a turn.
   */
  public synchronized double   getBarrelRotationAngle() {
    long elapsed = System.currentTimeMillis() - lastModeSwitch;
    switch (rotationMode) {
      case 1:  return angleAtSwitch;
      case 2:  return angleAtSwitch - 2 * Math.PI * elapsed / SPIN_MILLIS_NORMAL; // counterclockwise -> negative angle
      case 3:  return angleAtSwitch + 2 * Math.PI * elapsed / SPIN_MILLIS_NORMAL; // clockwise -> positive angle
      case 4:  return angleAtSwitch + 2 * Math.PI * elapsed / SPIN_MILLIS_FAST; // positive angle, doesn't matter much
      default: throw new IllegalStateException("bad spin mode: " + rotationMode);
    }
  }

  public synchronized void     submitButtonPress(int programNumber) {
    // Pressing the current program again, or pressing any button after a failure, has no effect.
    if (programNumber != currentProgram && failureMode == null) {
      lastButtonPressed = programNumber;
      currentProgram = programNumber;
      startTime = System.currentTimeMillis();
      stopTime = -1;
      if (programNumber == 1 || programNumber == 2) {
        // Programs 1 and 2 restart the direction-change timer and the angle, so their first slow
        // spin gets a full interval.
        lastModeSwitch = startTime; // needed for change-up direction test
        angleAtSwitch = 0.0;
      }
      // This replaces even a stuck relay, so a new program starts with a working relay that is
      // off.
      relay = RelayState.WORKING_OFF;
      notifyAll();
    }
  }
  
  public synchronized void     currentProgramFinished() {
    stopTime = System.currentTimeMillis();
  }

  public synchronized int      getElapsedMinutes() {
    // At speed 50, 120 000 real milliseconds give 6 000 000 / 60 000 = 100 simulated minutes.
    return (int)(((stopTime > 0 ? stopTime : System.currentTimeMillis()) - startTime) * speed / 60000);
  }

  public synchronized FailureMode getFailureMode() { return failureMode; }
  public synchronized String   getElapsedTime() {
    // At speed 50, 73 456 real milliseconds become 3 672 800 simulated milliseconds, formatted as
    // "1:01:12.80"; the last field is hundredths of a second.
    long millis = speed * (System.currentTimeMillis() - startTime);
    long seconds = millis / 1000,
         hours = seconds / 3600,
         minutes = (seconds / 60) % 60; seconds %= 60;
    millis = (millis % 1000) / 10;
    return String.format(Locale.US, "%d:%02d:%02d.%02d", hours, minutes, seconds, millis);
  }
  
  public synchronized void addErrorSwingListener(FailureMode errorType, Runnable action) {
    // The action is queued with SwingUtilities.invokeLater, so it runs on the Swing event thread.
    when(() -> failureMode == errorType, () -> SwingUtilities.invokeLater(action));
  }

  /**
   * Clears only the click history; getRelayInterval returns -1 until three new clicks, and a stuck
   * relay stays stuck.
   */
  public void resetRelay() {
    synchronized (this) {
      clickTimes.clear();
    }
    runStateChangeListeners();
  }

  /**
   * Returns the mean gap between heat-on clicks in simulated seconds, leaving out the single
   * shortest gap. Clicks at 0, 2 and 6 real seconds give gaps 2 and 4; (6 - 2) / 1 gives 4 s, or
   * 200 s at speed 50.
   */
  public synchronized int getRelayInterval() {
    if (clickTimes.size() < 3)
      return -1;
    else {
      long totalNanos = 0, minInterval = Long.MAX_VALUE;
      for (int i = 1; i < clickTimes.size(); ++i) {
        long interval = clickTimes.get(i) - clickTimes.get(i-1);
        totalNanos += interval;
        minInterval = Math.min(minInterval, interval);
      }
      return Math.round((speed * (totalNanos-minInterval)) / (1e9f * (clickTimes.size()-2)));
    }
  }

  /* Advances the physical model by the given real time and then notifies all listeners of the state change. */
  public void update(long deltaTNanos) {
    // Real nanoseconds become simulated seconds; 4 ms at speed 50 gives 0.2 s.
    double deltaTSeconds = speed * (double)deltaTNanos / 1E9;
    synchronized (this) {

      if (isFilling) {
        double newWater = deltaTSeconds * FLOW_IN;                                                  // liter
        // The inflow mixes with the current water as a volume-weighted average. From an empty
        // barrel, the result is exactly COOL_WATER_TEMP.
        temp = (COOL_WATER_TEMP * newWater + temp * level) / (level + newWater);
        level += newWater;
      }
      // Fast spinning adds water at a small constant rate.
      if (rotationMode == 4)
        level += deltaTSeconds * FLOW_FROM_CENTRIFUGATION;
      if (isDraining) {
        level -= deltaTSeconds * FLOW_OUT;
        // The level is clamped at zero, and an empty barrel returns to ambient temperature unless
        // the heater is on.
        if (level < 0.0) {
          level = 0.0;
          if (!isHeating())
            temp = AMBIENT_TEMP;
        }
      }
      temp -= deltaTSeconds * (temp - AMBIENT_TEMP) / COOLING_FACTOR;                                 // Newton's law of cooling
      if (isHeating()) {
        // Heat is capped at the energy that reaches boiling, and the excess evaporates water. At
        // 0.2 s, 406.9 J into 6 liters raises the temperature about 0.016°C. Heating with no water
        // sets a random temperature of at least 232.77°C, above OVERHEAT_TEMP.
        if (level > 0) {
          double energy = deltaTSeconds * RADIATOR_POWER;                                             // joules
          double heatingEnergy =
              Math.min(
                  energy,
                  (BOILING_TEMP-temp) * (level * WATER_HEAT_CAPACITY));                               // the rest evaporates water
          double tempIncrease = heatingEnergy / (level * WATER_HEAT_CAPACITY);
          temp = Math.min(temp + tempIncrease, BOILING_TEMP);
          level = Math.max(0, level - (energy - heatingEnergy) / WATER_VAPORIZATION_ENTHALPY);
        }
        else {
          // heating an empty barrel overheats it
          temp = 232.77 + Math.random() * 50;
        }
      }

    }

    // Listeners run after the lock is released.
    runStateChangeListeners();
  }
}
