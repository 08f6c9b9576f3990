/*
 * Draws a round widget as two stacked half-discs on the line at y 108: a lower half
 * 2*RADIUS*gravityY tall, and an upper half stretched to make up the rest of height. squash passes
 * on only the depth beyond the free space above the widget, and bursts the widget once compression
 * passes BURST_LIMIT. smash swaps the upper half for a jagged cut shape and sprays the removed
 * part as small fragments. draw tilts the widget by acceleration, adds a decaying wobble after a
 * moving smash, then squashes and fills both halves.
 */
package factory.view;

import factory.control.Debris;
import factory.control.DynamicState;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

abstract class RoundWidgetView extends WidgetView {

  protected static final int RADIUS = 15;
  private static final double BURST_LIMIT = 0.3;
  /**
   * Both halves come from a radius-15 circle centred at (0,-15), so the lower half spans y -15..0
   * and the upper half spans -30..-15.
   */
  private static final Shape LOWER_HALF = 
      new Arc2D.Double(-RADIUS, -30, 2*RADIUS, 2*RADIUS, 180, 180, Arc2D.OPEN);
  private static final Shape UPPER_HALF =
      new Arc2D.Double(-RADIUS, -30, 2*RADIUS, 2*RADIUS, 0, 180, Arc2D.OPEN);

  private final double height;
  private final double gravityY;
  private final Color fill;
  private final double wobbliness;
  private final double glossiness;
  private final double upperHalfScaleFactor;

  /**
   * Time of the last smash with positive speed, or -1 if none; draw uses it for the decaying
   * wobble.
   */
  private long smashTime = -1;

  private static final double DEBRIS_SIZE_BASE = 1.0;
  private static final double DEBRIS_SIZE_VARIANCE = 3.0;

  protected RoundWidgetView(Widget widget, double height, double gravityY,
      Color fill, double wobbliness, double glossiness) {
    super(widget);
    this.height = height;
    this.gravityY = gravityY;
    this.fill = fill;
    this.wobbliness = wobbliness;
    this.glossiness = glossiness;
    // Scale that makes the lower and upper halves add up to height; height 30 with gravityY 0.5
    // gives (30 - 15)/15 = 1.
    upperHalfScaleFactor = (height - 2*RADIUS*gravityY)/(2*RADIUS*gravityY);
  }

  @Override
  public boolean compressionOk() {
    if (compression > 0) {
      System.err.printf(Locale.US, "warning: deformed widget (%.2f%%)\n",
          100*compression);
      return false;
    }
    return true;
  }

  @Override
  public synchronized double normalizedClearance() {
    // Height 30 with no compression gives (50 - 30)/50 = 0.4; compression adds back a share of the
    // height.
    return (50 - height + compression*height)/50;
  }
  
  /**
   * Jitter for the crack points: -2..2 horizontally and -3..5 vertically.
   */
  private static DoubleSupplier xdev =
      () -> 4*ThreadLocalRandom.current().nextDouble() - 2;
  private static DoubleSupplier ydev =
      () -> 8*ThreadLocalRandom.current().nextDouble() - 3;

  private Shape upperHalf = UPPER_HALF;

  @Override
  public synchronized void squash(double depth, Debris debris) {
    // Depth is measured in widget diameters, and only the part exceeding the 50 - height gap
    // compresses the widget; height 30 with depth 1 passes on 1 - 20/30, about 0.33.
    double excess = depth*2*RADIUS;
    double limit = 50 - height;
    if (excess > limit) {
      super.squash(depth - (limit/(2*RADIUS)), debris);
      // Compression past 0.3 bursts the widget once, with zero speed, so smashTime stays unset.
      if (compression > BURST_LIMIT && !isSmashed()) {
        smash(1.0, 0, debris);
      }
    }
  }

  @Override
  public synchronized void smash(double impact, double speed, Debris debris) {
    // Impact 1 with gravityY 0.5 gives min(35, 25) = 25; with scale factor 1 that puts cutY at
    // -25, inside the upper half's -30..-15.
    double maxDrop = Math.min(50*impact*0.7, 50*gravityY);
    double cutY = (maxDrop - 50)/upperHalfScaleFactor;
    super.smash(impact, speed, debris);

    // first, cut off the upper half along a jagged line
    if (maxDrop <= 0) return;
    if (speed > 0) smashTime = System.currentTimeMillis();
    // Keeping only the part of the upper half from the jagged line at cutY down to 0 removes the
    // cap above the line.
    Area area = new Area(UPPER_HALF);
    area.intersect(new Area(new Path2D.Double() {{
      moveTo(-RADIUS, cutY);
      lineTo(-RADIUS/2.0 + xdev.getAsDouble(), cutY + ydev.getAsDouble());
      lineTo(xdev.getAsDouble(), cutY + ydev.getAsDouble());
      lineTo(1.5*RADIUS + xdev.getAsDouble(), cutY + ydev.getAsDouble());
      lineTo(RADIUS, cutY);
      lineTo(RADIUS, 0);
      lineTo(-RADIUS, 0);
      closePath();
    }}));
    upperHalf = area;

    double baseY = -(1 - gravityY)*height/upperHalfScaleFactor;

    // then, break the cut-off part into fragments.
    int rows = 1;
    // Six passes (fraction 0, 0.199 up to 0.995) place 3, 5 and so on up to 13 points each, fanned
    // over angles 0..pi. Points at or below the cut line are skipped, so only the removed part
    // becomes debris.
    for (double fraction = 0; fraction < 1; fraction += 0.199) {
      rows += 2;
      for (int k = 0; k < rows; ++k) {
        double angle = Math.PI*k/(rows - 1);
        double fy = baseY - gravityY*height*fraction*Math.sin(angle);
        if (fy >= cutY) continue;
        double fx = RADIUS*fraction*Math.cos(angle);

        // Create a fragment of the widget
        Path2D fragment = new Path2D.Double();
        // About 80% of fragments get a random size of 1..4 per corner; the rest have a fixed size
        // of 1.
        DoubleSupplier jitter = Math.random() >= 0.2
          ? () -> DEBRIS_SIZE_BASE + DEBRIS_SIZE_VARIANCE*Math.random()
          : () -> DEBRIS_SIZE_BASE;
        fragment.moveTo(-jitter.getAsDouble(), -jitter.getAsDouble());
        fragment.lineTo(-jitter.getAsDouble(), jitter.getAsDouble());
        fragment.lineTo(jitter.getAsDouble(), jitter.getAsDouble());
        // Half the fragments are quadrilaterals and the rest are triangles.
        if (ThreadLocalRandom.current().nextBoolean()) {
          fragment.lineTo(jitter.getAsDouble(), -jitter.getAsDouble());
        }
        fragment.closePath();

        // Slightly darker than the fill, 70% to 100% of the way from black.
        Color color = FactoryBackground.interpolateColor(
            0.7 + 0.3*ThreadLocalRandom.current().nextDouble(), Color.BLACK, fill);

        // A speedless burst throws pieces sideways according to their angle, while a moving smash
        // scatters them around its speed; vy is never downward.
        double vx = speed <= 0
          ? -100*Math.cos(angle)*(Math.random() - 0.3)
          : speed*(Math.random() - 0.5);
        double vy = -1.1*speed*Math.pow(Math.random(), 2);
        debris.add(new Debris.Fragment(
            fx + position, fy + 108,
            vx, vy,
            10*Math.random(), 20*Math.random()) {
          @Override
          public void draw(Graphics2D g) {
            g.translate(x, y);
            g.rotate(rot1);
            // Scaling by cos(rot2) flattens the piece as if it were spinning in depth.
            g.scale(1, Math.cos(rot2));
            g.setColor(color);
            g.fill(fragment);
          }
        });
      }
    }
  }

  protected static Paint createSphereGradient(Color color, float cx, float cy,
      double gloss) {
    FactoryView.GradientParams params = FactoryBackground.createRoundedGradient(
        FactoryBackground.interpolateColor(gloss, color, Color.WHITE), color,
        4);
    // Radial gradient reaching RADIUS + 2 from (cx, cy); its inner colour is the fill blended
    // toward white by gloss.
    return new RadialGradientPaint(cx, cy, RADIUS + 2, params.fractions,
        params.colors);
  }

  @Override
  public void draw(Graphics2D g, DynamicState state, double scale, boolean
      animate) {
    // Compression beyond the cut flattens the widget by up to 60%.
    double squashScale = 1.0 - 0.6*Math.max(compression - cutRatio, 0);
    double scaledHeight = height*squashScale;

    // Puts the origin at the widget's base on the conveyor line.
    g.translate(position, 50 + 58);

    if (animate) {

      double currentAcceleration = state.getCurrentAcceleration();
      double acceleration = state.getAcceleration(inertiaDelay);

      // shake it, baby
      double shakinessPrefactor = 0.0000008;
      // Tilt grows with the cube of the delayed acceleration and opposes the current acceleration;
      // zero wobbliness removes it.
      double tilt = wobbliness*(shakinessPrefactor*acceleration*acceleration*acceleration 
          - currentAcceleration);
      if (smashTime > 0) {
        long elapsed = System.currentTimeMillis() - smashTime;
        // Damped wobble after a moving smash: about 0.82 s per cycle (2*pi*130 ms), decaying with
        // a 700 ms time constant, with amplitude 0.5*cutRatio.
        tilt += -0.5*cutRatio*Math.sin(elapsed/130.0 + 0.1)
            *Math.exp(-elapsed/700.0);
      }

      // The pivot is the centre of gravity above the base. Rotating about it moves the base
      // sideways by -pivot*sin(tilt), which the dxShift translation cancels.
      double pivot = scaledHeight*(1 - gravityY);
      double dxShift = pivot*Math.sin(tilt);

      g.translate(dxShift, Math.abs(dxShift)/8);
      g.rotate(tilt, 0, -pivot);
    }

    g.scale(1.0, squashScale);
    if (animate) {
      // The gradient is centred at (0,-RADIUS), the centre of the unscaled circle; non-animated
      // drawing uses a flat fill instead.
      g.setPaint(createSphereGradient(interpolateFillColor(fill), 0.0f,
          -RADIUS, glossiness));
    } else {
      g.setColor(fill);
    }
    // Scales the lower half to 2*RADIUS*gravityY tall.
    g.scale(1, 2*gravityY);
    g.fill(LOWER_HALF);
    // Maps the upper half's bottom edge onto the lower half's top edge after scaling, with a 0.1
    // overlap so no seam shows.
    g.translate(0, (upperHalfScaleFactor - 1.0)*RADIUS + 0.1);
    g.scale(1, upperHalfScaleFactor);
    g.fill(upperHalf);
  }

}
