package factory.control;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The belt's acceleration over the last few seconds; the widgets wobble from it. A new
 * DynamicState stands still.
 */
public class DynamicState {
  private static final long HISTORY_MILLIS = 5000;

  /** Changes of acceleration: pairs of (System.currentTimeMillis(), acceleration). */
  private final Deque<double[]> history = new ArrayDeque<>();

  public DynamicState() {
    // A change at time 0 with acceleration 0 means every lookup finds an entry, and getLast never
    // meets an empty deque.
    history.add(new double[] { 0, 0 });
  }

  public synchronized double getCurrentAcceleration() {
    return history.getLast()[1];
  }

  /**
   * The acceleration as it was delayMillis ago.
   */
  public synchronized double getAcceleration(long delayMillis) {
    long then = System.currentTimeMillis() - delayMillis;
    // Starts from the oldest change, which is used when every recorded change is newer than then.
    double acceleration = history.getFirst()[1];
    for (double[] change : history) {
      // Changes are oldest first. The last one at or before then is the one in effect.
      if (change[0] > then) {
        break;
      }
      acceleration = change[1];
    }
    return acceleration;
  }

  synchronized void setAcceleration(double acceleration) {
    // Only changes are recorded, so a belt at constant speed adds nothing.
    if (acceleration == getCurrentAcceleration()) {
      return;
    }
    long now = System.currentTimeMillis();
    history.addLast(new double[] { now, acceleration });
    // Old changes are dropped, but at least two are always kept.
    while (history.size() > 2 && now - history.getFirst()[0] > HISTORY_MILLIS) {
      history.removeFirst();
    }
  }
}
