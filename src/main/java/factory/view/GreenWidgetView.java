/*
 * Draws a soft green blob on the conveyor whose corner sizes, bulges, wobble and bubble motion are
 * randomised once per instance in the constructor. draw either fills a squashed, sheared outline
 * with drifting bubbles clipped inside it, or fills a plain 30-pixel square when the blob is
 * flattened and uncracked. smash stores a jagged crack mask that draw uses to hide the upper
 * piece, and hands that piece to the debris stream as a fragment drawn with the same outline and
 * bubbles. compressionOk accepts only a middle band of pressing, and paintOk rejects any paint.
 */
package factory.view;

import factory.control.Debris;
import factory.control.DynamicState;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

import se.evsavia.cs.util.GraphicsSettings;

public class GreenWidgetView extends WidgetView {

  /**
   * Body colour before darkening: draw scales it down as crush grows, while the broken-off
   * fragment always uses it unchanged.
   */
  private static final Color UNCOMPRESSED_WIDGET_COLOR = new Color(0.75f, 0.9f, 0.8f);

  /**
   * Width of the outline and side of the flattened square; it also caps the sum of the randomised
   * top inset and corner radii.
   */
  private static final int COMPRESSED_HEIGHT = 30;

  private final float leftRadius;
  private final float rightRadius;
  private final float topInset;
  private final float leftBulge;
  private final float rightBulge;

  /**
   * Shear per unit of acceleration difference in draw; the constructor picks a value between 5e-5
   * and 1.1e-4.
   */
  private final double wobbliness;

  /**
   * The first NBR_LARGE_BUBBLES entries of each bubble array are large glowing bubbles and the
   * rest are small white ones; drawBubbles indexes all five arrays together.
   */
  private static int NBR_BUBBLES = 8;
  private static int NBR_LARGE_BUBBLES = 3;
  private final double bubbleR[] = new double[NBR_BUBBLES];
  private final DoubleSupplier bubbleX[] = new DoubleSupplier[NBR_BUBBLES];
  private final DoubleSupplier bubbleY[] = new DoubleSupplier[NBR_BUBBLES];
  private final DoubleSupplier glow[] = new DoubleSupplier[NBR_BUBBLES];
  private final Color[] bubbleColors = new Color[NBR_BUBBLES];

  GreenWidgetView() {
    super(Widget.GREEN_BLOB);
    // A coin flip below decides which side gets radiusA, so either top corner may be the tighter
    // one.
    float radiusA = 3 + ThreadLocalRandom.current().nextFloat()*8;
    topInset = 3 + ThreadLocalRandom.current().nextFloat()*5;
    // The multiplier is never below 30 - 8 - 11 - 3 = 8, so the range stays positive; topInset +
    // radiusA + radiusB stays below COMPRESSED_HEIGHT.
    float radiusB = 3 + ThreadLocalRandom.current().nextFloat()*(COMPRESSED_HEIGHT - topInset - radiusA - 3);
    leftBulge = ThreadLocalRandom.current().nextFloat()*8;
    rightBulge = ThreadLocalRandom.current().nextFloat()*8;
    if (ThreadLocalRandom.current().nextBoolean()) {
      leftRadius = radiusA;
      rightRadius = radiusB;
    } else {
      leftRadius = radiusB;
      rightRadius = radiusA;
    }
    wobbliness = 1e-5*(5.0 + ThreadLocalRandom.current().nextDouble()*6.0);

    // Large bubbles have radius 5 to 7 and a glow cycling between 0 and 1. Their position cycles
    // over 0..20 horizontally and 0..40 vertically, with periods of 20000 to 29999 ticks.
    for (int i = 0; i < NBR_LARGE_BUBBLES; ++i) {
      bubbleR[i] = 5 + ThreadLocalRandom.current().nextInt(3);
      glow[i] = new PeriodicValue(1,
          ThreadLocalRandom.current().nextInt(3000) + 4000);
      bubbleX[i] = new PeriodicValue(20,
          ThreadLocalRandom.current().nextInt(10000) + 20000);
      bubbleY[i] = new PeriodicValue(40,
          ThreadLocalRandom.current().nextInt(10000) + 20000);
      bubbleColors[i] = new Color(0.8f + 0.2f*ThreadLocalRandom.current().nextFloat(), 1.0f,
          0.8f + 0.2f*ThreadLocalRandom.current().nextFloat());
    }
    // Small bubbles have a fixed radius of 1.5 and full glow, and drift more slowly, with periods
    // of 50000 to 59999 ticks.
    for (int i = NBR_LARGE_BUBBLES; i < NBR_BUBBLES; ++i) {
      bubbleR[i] = 1.5;
      glow[i] = () -> 1.0;
      bubbleX[i] = new PeriodicValue(20,
          ThreadLocalRandom.current().nextInt(10000) + 50000);
      bubbleY[i] = new PeriodicValue(40,
          ThreadLocalRandom.current().nextInt(10000) + 50000);
      bubbleColors[i] = Color.WHITE;
    }
  }

  @Override
  public boolean compressionOk() {
    // Accepted only for 0.6 <= compression <= 0.8; for example, 0.55 prints the insufficiently
    // pressed warning and fails.
    if (compression < 0.6) {
      System.err.printf(Locale.US,
          "warning: insufficiently pressed green blob (%.2f%%)\n",
          100*compression);
      return false;
    } else if (compression > 0.8) {
      System.err.printf(Locale.US,
          "warning: excessively pressed green blob (%.2f%%)\n",
          100*compression);
      return false;
    }
    return true;
  }

  @Override
  public boolean paintOk() {
    // Any paint at all fails the blob.
    if (paintRatio > 0) {
      System.err.printf(Locale.US, "warning: painted green blob (%.2f%% red)\n",
          100*paintRatio);
      return false;
    }
    return true;
  }

  /**
   * Null until smash runs. Afterwards draw clips the body to this region below the crack, so the
   * broken-off upper piece is hidden.
   */
  private Path2D crackedMask = null;

  @Override
  public synchronized void smash(double impact, double speed, Debris debris) {
    super.smash(impact, speed, debris);

    // vertical position of the crack line
    double crackY = 0.6*cutRatio*50;

    // First, set up masks to be able to clip correctly to the widget parts.
    Path2D crackLine = new Path2D.Double();
    // The crack runs across the 30-wide outline at y = 30*cutRatio (cutRatio 0.5 gives 15), and
    // its two interior points are jittered by up to 3 up or down.
    crackLine.moveTo(0, crackY);
    crackLine.lineTo(10, crackY + ThreadLocalRandom.current().nextDouble()*6 - 3);
    crackLine.lineTo(20, crackY + ThreadLocalRandom.current().nextDouble()*6 - 3);
    crackLine.lineTo(30, crackY);

    // Kept region: the crack line closed down to y 100, past the bottom of the 50-high outline, so
    // it covers everything under the crack.
    crackedMask = new Path2D.Double();
    crackedMask.append(crackLine, false);
    crackedMask.lineTo(30, 100);
    crackedMask.lineTo(0, 100);
    crackedMask.closePath();

    // Outline at full height 50 with no squash, the frame both masks are built in.
    Shape outline = createWidgetOutline(50, 0);

    // Complement of crackedMask: the crack line closed up to y 0, covering the upper piece.
    Path2D debrisMask = new Path2D.Double();
    debrisMask.append(crackLine, false);
    debrisMask.lineTo(30, 0);
    debrisMask.lineTo(0, 0);
    debrisMask.closePath();

    // Now split off the upper piece onto the debris stream
    double vx = 0.5*speed;
    // Upward velocity and spin shrink as impact grows; impact 1 gives vy = -0.5*speed and spin =
    // 0.015*speed.
    double vy = -0.5*speed/Math.pow(impact, 0.1);
    double spin = 0.015*speed/Math.pow(impact, 0.65);
    // Starts at the outline's top-left corner on screen: x is centred on position, and y is 58 =
    // 108 - 50 for the uncompressed height.
    debris.add(new Debris.Fragment(position - 15, 58, vx, vy, spin, 0) {
      @Override
      public void draw(Graphics2D g) {
        g.setColor(UNCOMPRESSED_WIDGET_COLOR);
        g.translate(x, y);
        // Rotates about the middle of the broken piece, halfway down to the crack.
        g.rotate(rot1, 15, crackY/2);
        g.clip(debrisMask);
        g.fill(outline);
        // The second clip keeps the bubbles inside the outline as well as above the crack.
        g.clip(outline);
        drawBubbles(g, UNCOMPRESSED_WIDGET_COLOR, 0.8);
      }
    });
  }

  private Shape createWidgetOutline(double height, double squash) {
    // Corner radii, top inset and bulges all shrink by 1 - 1.5*squash, clamped at 0, so from
    // squash 2/3 upward the outline is a plain rectangle; squash 0.4 keeps 40% of each.
    double leftR = Math.max(0, leftRadius*(1 - 1.5*squash));
    double rightR = Math.max(0, rightRadius*(1 - 1.5*squash));
    double topInsetScaled = topInset*Math.max(0, 1 - 1.5*squash);
    double leftBulgeScaled = leftBulge*Math.max(0, 1 - 1.5*squash);
    double rightBulgeScaled = rightBulge*Math.max(0, 1 - 1.5*squash);

    Path2D path = new Path2D.Double();
    // Top-left corner, sweeping from the left edge (180 degrees) to the top (90); its start point
    // (topInset/2, leftR) is where the left side curve ends.
    path.append(new Arc2D.Double(
        // position, translated to upper left corner
        topInsetScaled/2, 0,
        leftR*2, leftR*2,
        180, -90, Arc2D.OPEN), true);
    // Top-right corner, from the top to the right edge; because each append connects, the gap
    // between the two arcs becomes a straight top edge.
    path.append(new Arc2D.Double(
        COMPRESSED_HEIGHT - rightR*2 - topInsetScaled/2, 0,
        rightR*2, rightR*2,
        90, -90, Arc2D.OPEN), true);
    // Right side, running from the end of the right arc down to (30, height), pulled inward at
    // mid-height by the bulge.
    path.append(new QuadCurve2D.Double(
        COMPRESSED_HEIGHT - topInsetScaled/2, rightR, // start
        COMPRESSED_HEIGHT - rightBulgeScaled, height/2, // control
        COMPRESSED_HEIGHT, height), true); // end
    // Connecting to (0, height) draws the bottom edge, and the left side then rises back to the
    // start of the first arc.
    path.append(new QuadCurve2D.Double(
        0, height, // start
        leftBulgeScaled, height/2, // control
        topInsetScaled/2, leftR), true); // end
    path.closePath();
    return path;
  }

  private void drawBubbles(Graphics2D g, Color color, double strength) {
    for (int i = 0; i < NBR_BUBBLES; ++i) {
      // Each bubble colour keeps full green, takes red and blue from bubbleColors, and gets alpha
      // (0.6 + 0.4*glow)*strength^4, so strength 0.8 scales the alpha by about 0.41. That colour
      // is blended with the body colour by strength and then tinted by paint like the body.
      g.setPaint(interpolateFillColor(FactoryBackground.interpolateColor(
          strength,
          color,
          new Color(
            bubbleColors[i].getRed()/255f, 1f,
            bubbleColors[i].getBlue()/255f,
            (float)((0.6f + 0.4f*glow[i].getAsDouble())*Math.pow(strength, 4)))
          )));
      // Glow pulses the radius between 75% and 100% of bubbleR.
      double radius = bubbleR[i]*(0.75 + 0.25*glow[i].getAsDouble());
      // The +5 offset keeps bubble centres within 5..25 horizontally and 5..45 vertically in the
      // outline frame.
      g.fill(new Ellipse2D.Double(
          bubbleX[i].getAsDouble() + 5 - radius,
          bubbleY[i].getAsDouble() + 5 - radius,
          2*radius,
          2*radius));
    }
  }

  @Override
  public void draw(Graphics2D g, DynamicState state, double scale,
      boolean animate) {
    // Only compression beyond the cut counts as crush.
    double crush = Math.max(0, compression - cutRatio);
    // Height falls from 50 at no crush to 21.8 at crush 1; crush 0.7 gives 20 + 0.342*30 = 30.26.
    double height = 20 + (1 - 0.94*crush)*COMPRESSED_HEIGHT;
    double left = position - 15;
    // The bottom edge stays at y 108, so a shorter blob has a lower top.
    double top = 50 + 58 - height;

    // Darkens the colour by up to 40% at full crush.
    float r = (float)(1.0 - 0.4*crush);
    Color color = new Color(
        r*UNCOMPRESSED_WIDGET_COLOR.getRed()/255f,
        r*UNCOMPRESSED_WIDGET_COLOR.getGreen()/255f,
        r*UNCOMPRESSED_WIDGET_COLOR.getBlue()/255f);
    g.setPaint(interpolateFillColor(color));

    // A height that rounds to 30 or less (crush 0.7 gives 30.26, which rounds to 30) takes the
    // flat-square path, unless a crack mask exists, which needs the outline path.
    if (Math.round(height) > COMPRESSED_HEIGHT || crackedMask != null) {
      double currentAcceleration = state.getCurrentAcceleration();
      double acceleration = state.getAcceleration(inertiaDelay);

      // shake it, baby
      if (animate) {
        // Shears by the gap between the current and the delayed acceleration, with the effect
        // halved at full crush.
        double shear = wobbliness*(1 - crush/2)
          *(currentAcceleration - 0.75*acceleration);
        g.shear(shear, 0);
        // Cancels the shear's offset at y = top + height = 108, so the bottom edge stays put while
        // the top leans.
        g.translate(-shear*(top + height), 0);
      }

      g.translate(left, top);

      // Clip away the part that has broken off
      if (crackedMask != null) {
        // The mask was built at height 50 and is squeezed vertically as the outline is.
        g.clip(crackedMask.createTransformedShape(
              AffineTransform.getScaleInstance(1, height/50)));
      }

      Shape shape = createWidgetOutline(height, crush);
      g.fill(shape);

      // Bubble alpha fades from 0.8 to zero near crush 0.66. At or below 0.01, or when not
      // animating, the bubbles are skipped.
      float bubbleAlpha = (float)Math.max(0,  0.8 - 1.2*crush);
      if (!animate || bubbleAlpha <= 0.01) return;
      g.clip(shape);
      // Compresses the bubble motion vertically along with the blob.
      g.scale(1, 1 - crush*0.6);

      // Antialiasing is switched off for the fill and the previous hints are restored afterwards.
      RenderingHints renderingHints = g.getRenderingHints();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
          RenderingHints.VALUE_ANTIALIAS_OFF);
      drawBubbles(g, color, bubbleAlpha);
      g.setRenderingHints(renderingHints);
    } else {
      RenderingHints renderingHints = g.getRenderingHints();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
          RenderingHints.VALUE_ANTIALIAS_OFF);
      // The square sits at y 78 = 108 - 30, on the same baseline as the outline.
      g.fillRect(
          (int)Math.round(left),
          78,
          COMPRESSED_HEIGHT,
          COMPRESSED_HEIGHT);
      g.setRenderingHints(renderingHints);
    }
  }

  /**
   * Wall-clock sine oscillator between 0 and range. It stores no phase, so its value depends only
   * on the current time and the period.
   */
  private static class PeriodicValue implements DoubleSupplier {
    private final double periodMillis;
    private final double range;

    public PeriodicValue(double range, int periodTicks) {
      this.range = range;
      // The period in milliseconds is the tick count divided by the simulation rate.
      periodMillis = periodTicks/GraphicsSettings.SIMULATION_RATE;
    }


    @Override
    public double getAsDouble() {
      // At a quarter period, sin is 1 and the value equals range; at three quarters it is 0.
      return (1.0 + Math.sin(2*Math.PI*System.currentTimeMillis()/periodMillis))*range/2;
    }
  }
}
