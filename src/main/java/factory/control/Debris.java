package factory.control;

import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Fragments flying about the scene: broken widget parts and paint drops. The paint thread
 * iterates it while the simulation adds, moves and removes fragments.
 */
public class Debris implements Iterable<Debris.Fragment> {

  /**
   * Position, velocity, and two angles turning at their own fixed spin rates; subclasses decide
   * how to draw them.
   */
  public abstract static class Fragment {
    public double x, y, vx, vy, rot1, rot2;
    private final double spin1, spin2;

    public Fragment(double x, double y, double vx, double vy, double spin1, double spin2) {
      this.x = x;
      this.y = y;
      this.vx = vx;
      this.vy = vy;
      this.spin1 = spin1;
      this.spin2 = spin2;
    }

    public abstract void draw(Graphics2D g);

    void move(double dt, double gravity) {
      // Velocity is updated before position. y grows downward, so a positive gravity pulls
      // fragments down.
      vy += gravity * dt;
      x += vx * dt;
      y += vy * dt;
      rot1 += spin1 * dt;
      rot2 += spin2 * dt;
    }
  }

  /**
   * The iterator of a ConcurrentLinkedQueue tolerates concurrent adds and removes, so painting
   * needs no lock against the simulation.
   */
  private final ConcurrentLinkedQueue<Fragment> fragments = new ConcurrentLinkedQueue<>();

  public void add(Fragment fragment) {
    fragments.add(fragment);
  }

  @Override
  public Iterator<Fragment> iterator() {
    return fragments.iterator();
  }
}
