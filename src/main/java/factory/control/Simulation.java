package factory.control;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleFunction;
import java.util.function.Function;

import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.ThreadUtil;

/**
 * The factory's physics: a belt that carries items of random kinds from left to right through the
 * 440x164 scene, a press and a paint gun. Simulated time runs at GraphicsSettings.SIMULATION_RATE
 * times real time; speeds are in scene units per simulated second.
 */
public class Simulation<T extends ConveyorItem> {
  /**
   * Real sleep between ticks. A tick is cut into simulated steps of at most MAX_STEP_SECONDS.
   */
  private static final long TICK_MILLIS = 5;
  private static final double MAX_STEP_SECONDS = 0.01;

  private static final double BELT_SPEED = 100;
  private static final double BELT_ACCELERATION = 800;
  private static final double WHEEL_RADIUS = 22;
  private static final double SCENE_WIDTH = 440, SCENE_HEIGHT = 164;
  private static final double ITEM_RADIUS = 15;
  private static final int MIN_GAP = 45, MAX_GAP = 105;

  /** Sensors, at the tools' x as FactoryBackground draws them. */
  private static final double PRESS_X = 95, PAINTER_X = 345;
  private static final double PRESS_HEAD_HALF_WIDTH = 16;
  /** The press head's bottom is at y=57 plus its offset; a 50-high item's top is at y=58. */
  private static final double PRESS_HEAD_BOTTOM = 57, ITEM_TOP = 58;
  private static final double PRESS_STROKE = 22;
  private static final double PRESS_STROKE_SECONDS = 0.25;
  private static final double SPRAY_SECONDS = 0.8;
  /** Items whose centre is this close to the gun get paint. */
  private static final double SPRAY_HALF_WIDTH = 20;
  /** Paint per second under the gun: full after four fifths of a spray. */
  private static final double PAINT_RATE = 1 / (0.8 * SPRAY_SECONDS);
  private static final double DROPS_PER_SECOND = 60;
  private static final double GRAVITY = 400;

  private final Function<Widget, T> itemFactory;
  private final DoubleFunction<Debris.Fragment> paintDropFactory;

  public final Belt conveyor = new Belt();
  public final SimulatedTool press = new Press();
  public final SimulatedTool painter = new PaintGun();
  public final Debris debris = new Debris();

  private final Thread thread = new Thread(this::run, "factory simulation");

  public Simulation(Function<Widget, T> itemFactory, DoubleFunction<Debris.Fragment> paintDropFactory) {
    this.itemFactory = itemFactory;
    this.paintDropFactory = paintDropFactory;
    thread.setDaemon(true);
  }

  public void start() {
    thread.start();
  }

  private void run() {
    long last = System.nanoTime();
    while (true) {
      ThreadUtil.sleepUninterruptibly(TICK_MILLIS);
      long now = System.nanoTime();
      // Elapsed real time scaled to simulated time. For example, dt = 0.025 gives 3 steps of about
      // 0.0083 each; dt = 0 gives no step.
      double dt = (now - last) / 1e9 * GraphicsSettings.SIMULATION_RATE;
      last = now;
      int steps = (int) Math.ceil(dt / MAX_STEP_SECONDS);
      for (int i = 0; i < steps; i++) {
        step(dt / steps);
      }
    }
  }

  /**
   * Runs under the Simulation's monitor, which every blocking call waits on. notifyAll lets each
   * waiter recheck its condition after every step.
   */
  private synchronized void step(double dt) {
    conveyor.step(dt);
    press.step(dt);
    painter.step(dt);
    for (Iterator<Debris.Fragment> it = debris.iterator(); it.hasNext();) {
      Debris.Fragment f = it.next();
      f.move(dt, GRAVITY);
      // Fragments are dropped once they fall below the scene or are more than an item's diameter
      // beyond either side.
      if (f.y > SCENE_HEIGHT || f.x < -2 * ITEM_RADIUS || f.x > SCENE_WIDTH + 2 * ITEM_RADIUS) {
        it.remove();
      }
    }
    notifyAll();
  }

  /**
   * Must be called holding the Simulation's monitor. An interrupt becomes an Error.
   */
  private void await() {
    try {
      wait();
    } catch (InterruptedException e) {
      throw new Error(e);
    }
  }

  /**
   * All fields are guarded by the Simulation's monitor. Items are ordered oldest (rightmost)
   * first, since new ones are appended further left.
   */
  public class Belt implements Conveyor {
    public final DynamicState dynamics = new DynamicState();
    private final List<T> items = new ArrayList<>();
    private final LinkedBlockingQueue<T> completed = new LinkedBlockingQueue<>();
    private boolean running = false;
    private double speed = 0, position = 0;

    @Override
    public void on() {
      synchronized (Simulation.this) {
        running = true;
      }
    }

    @Override
    public void off() {
      synchronized (Simulation.this) {
        running = false;
        // Waits for the belt to stand. From full speed this takes 100/800 = 0.125 simulated
        // seconds.
        while (speed > 0) {
          await();
        }
      }
    }

    /** The distance the belt has run. */
    public double getPosition() {
      synchronized (Simulation.this) {
        return position;
      }
    }

    public double getWheelAngle() {
      return getPosition() / WHEEL_RADIUS;
    }

    public List<T> currentItems() {
      synchronized (Simulation.this) {
        return new ArrayList<>(items);
      }
    }

    /** Blocks until the next item leaves the belt at the right, and returns it as it is. */
    public T awaitNextCompletedItem() throws InterruptedException {
      return completed.take();
    }

    private void step(double dt) {
      double target = running ? BELT_SPEED : 0;
      // Speed moves toward the target at 800 units/s² and is clamped so it never overshoots. At
      // the target, the acceleration is 0.
      double acceleration = Math.signum(target - speed) * BELT_ACCELERATION;
      speed = acceleration > 0 ? Math.min(target, speed + acceleration * dt)
          : Math.max(target, speed + acceleration * dt);
      // Records only -800, 0 or 800. DynamicState ignores repeats.
      dynamics.setAcceleration(acceleration);
      double distance = speed * dt;
      position += distance;

      for (Iterator<T> it = items.iterator(); it.hasNext();) {
        T item = it.next();
        double before = item.position;
        item.position += distance;
        // Sensors see the item before it can leave the list, using its position before and after
        // this step.
        press.sense(item, before);
        painter.sense(item, before);
        // Leaves once its left edge is past the scene's right edge.
        if (item.position - ITEM_RADIUS > SCENE_WIDTH) {
          it.remove();
          completed.add(item);
        }
      }
      // Keep one item waiting, out of sight, to the left of the scene.
      T last = items.isEmpty() ? null : items.get(items.size() - 1);
      // A new item is made as soon as the last one has entered the scene (centre past -15). The
      // first one starts just out of sight, with its right edge at 0.
      if (last == null || last.position > -ITEM_RADIUS) {
        // Kinds are equally likely, including ones no tool waits for.
        T item = itemFactory.apply(Widget.values()[ThreadLocalRandom.current().nextInt(Widget.values().length)]);
        // Centres are 45 to 105 units apart, so with 15-unit radii the gap between items is 15 to
        // 75 units.
        item.position = last == null ? -ITEM_RADIUS
            : last.position - ThreadLocalRandom.current().nextInt(MIN_GAP, MAX_GAP + 1);
        items.add(item);
      }
    }
  }

  public abstract class SimulatedTool implements Tool {
    private final double sensorX;
    /**
     * Arrival counts per kind, by ordinal. waitFor waits for the count to change, so only arrivals
     * after the call count.
     */
    private final long[] arrivals = new long[Widget.values().length];
    protected boolean active = false;
    protected double activeTime;

    SimulatedTool(double sensorX) {
      this.sensorX = sensorX;
    }

    @Override
    public void performAction() {
      synchronized (Simulation.this) {
        // activeTime restarts at 0. act() clears active in a later step, which ends the wait.
        active = true;
        activeTime = 0;
        while (active) {
          await();
        }
      }
    }

    @Override
    public void waitFor(Widget widget) {
      synchronized (Simulation.this) {
        long seen = arrivals[widget.ordinal()];
        while (arrivals[widget.ordinal()] == seen) {
          await();
        }
      }
    }

    /** Whether the tool is acting (its lamp is lit). */
    public boolean isActive() {
      synchronized (Simulation.this) {
        return active;
      }
    }

    /** The press head's downward offset. */
    public double position() {
      return 0;
    }

    private void sense(T item, double before) {
      // The belt never runs backward, so each item crosses the sensor at most once.
      if (before < sensorX && item.position >= sensorX) {
        arrivals[item.kind.ordinal()]++;
      }
    }

    private void step(double dt) {
      if (active) {
        activeTime += dt;
        act(dt);
      }
    }

    protected abstract void act(double dt);
  }

  private class Press extends SimulatedTool {
    private double offset = 0;
    private boolean reachedBottom = false;

    Press() {
      super(PRESS_X);
    }

    @Override
    public double position() {
      synchronized (Simulation.this) {
        return offset;
      }
    }

    @Override
    protected void act(double dt) {
      // Down for one stroke time, then back up; one step lands exactly at the bottom.
      double phase = activeTime / PRESS_STROKE_SECONDS;
      // Clamps the step that overshoots the bottom, so the head always reaches the full 22-unit
      // stroke before rising.
      if (phase >= 1 && !reachedBottom) {
        phase = 1;
        activeTime = PRESS_STROKE_SECONDS;
        reachedBottom = true;
      }
      // Phase 0..1 goes down and 1..2 goes up. For example, phase 0.5 or 1.5 gives an offset of
      // 11.
      offset = PRESS_STROKE * Math.max(0, phase < 1 ? phase : 2 - phase);
      if (phase >= 2) {
        active = false;
        reachedBottom = false;
        return;
      }
      // At the bottom: 57 + 22 = 79.
      double headBottom = PRESS_HEAD_BOTTOM + offset;
      double speed = conveyor.speed;
      for (T item : conveyor.items) {
        double dx = Math.abs(item.position - PRESS_X);
        if (dx >= PRESS_HEAD_HALF_WIDTH + ITEM_RADIUS) {
          continue;
        }
        // An item that the belt carried under the head in this step runs into it; others are pressed.
        if (item.position - speed * dt <= PRESS_X - PRESS_HEAD_HALF_WIDTH - ITEM_RADIUS) {
          // With the head at the bottom and an unpressed item: (79 - 58)/50 - 0 = 0.42.
          double impact = (headBottom - ITEM_TOP) / 50 - item.normalizedClearance();
          if (impact > 0 && !item.isSmashed()) {
            item.smash(impact, speed, debris);
          }
        } else if (headBottom > ITEM_TOP) {
          // Depth in item diameters. With the head at the bottom: (79 - 58)/30 = 0.7.
          item.squash((headBottom - ITEM_TOP) / (2 * ITEM_RADIUS), debris);
        }
      }
    }
  }

  private class PaintGun extends SimulatedTool {
    private double drops = 0;

    PaintGun() {
      super(PAINTER_X);
    }

    @Override
    protected void act(double dt) {
      // A spray lasts 0.8 simulated seconds, however many items pass.
      if (activeTime >= SPRAY_SECONDS) {
        active = false;
        return;
      }
      for (T item : conveyor.items) {
        if (Math.abs(item.position - PAINTER_X) <= SPRAY_HALF_WIDTH) {
          // PAINT_RATE = 1/0.64 = 1.5625 per second, so paint is full after 0.64 s under the gun.
          item.paintRatio = Math.min(1, item.paintRatio + PAINT_RATE * dt);
        }
      }
      // Fractional drops carry over between steps. At 60/s with 0.01 s steps, that is 0.6 per
      // step, about one drop every other step.
      for (drops += DROPS_PER_SECOND * dt; drops >= 1; drops--) {
        debris.add(paintDropFactory.apply(conveyor.speed));
      }
    }
  }
}
