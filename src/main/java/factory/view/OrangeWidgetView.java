/*
 * Renders the orange marble as a glossy sphere. It reuses one of two shared cached images when the
 * marble is untouched or fully painted, and otherwise falls back to RoundWidgetView's per-frame
 * drawing, which gets its height, gravity fraction, zero wobble and gloss from the constructor.
 */
package factory.view;

import factory.control.DynamicState;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Locale;

import se.evsavia.cs.util.CachedScalableImage;

class OrangeWidgetView extends RoundWidgetView {

  private static final Color ORANGE = new Color(255, 170, 0);

  private static final double GLOSSINESS = 0.8;

  /**
   * Paint ratio at which the marble counts as fully painted, used both for choosing the painted
   * image and in paintOk.
   */
  private static final double FULLY_PAINTED = 0.98;

  /**
   * Renders a 30x30 sphere with its gradient centred in the image; both images are static and
   * shared by every orange marble.
   */
  private static CachedScalableImage createStaticImage(Color c) {
    return new CachedScalableImage(2*RADIUS, 2*RADIUS, Color.WHITE) {
        @Override
        protected void render(Graphics2D g) {
          g.setPaint(createSphereGradient(c,
                RADIUS, RADIUS, GLOSSINESS));
          g.fillOval(0, 0, 2*RADIUS, 2*RADIUS);
        }
    };
  }

  private static final CachedScalableImage DEFAULT_IMAGE
      = createStaticImage(ORANGE);
  private static final CachedScalableImage PAINTED_IMAGE
      = createStaticImage(PAINT_COLOR);

  OrangeWidgetView() {
    // Height 2*RADIUS with gravityY 0.5 gives the base class an upper-half scale factor of exactly
    // 1, a plain circle.
    super(Widget.ORANGE_MARBLE, 2*RADIUS, 0.5, ORANGE, 0.0, GLOSSINESS);
  }

  @Override
  public void draw(Graphics2D g, DynamicState state, double scale,
      boolean animate) {
    // The cached images hold only undeformed spheres that are unpainted or fully painted and drawn
    // animated; any compression, cut or partial paint needs the per-frame drawing.
    if (animate && compression == 0 && cutRatio == 0 && paintRatio == 0) {
      // Top-left corner, placed so the sphere's bottom rests at y 108.
      DEFAULT_IMAGE.draw(g.getDeviceConfiguration(), g,
          position - RADIUS, 108 - 2*RADIUS, scale);
    } else if (animate && compression == 0 && cutRatio == 0
        && paintRatio >= FULLY_PAINTED) {
      PAINTED_IMAGE.draw(g.getDeviceConfiguration(), g,
          position - RADIUS, 108 - 2*RADIUS, scale);
    } else {
      super.draw(g, state, scale, animate);
    }
  }

  @Override
  public boolean paintOk() {
    if (paintRatio < FULLY_PAINTED) {
      System.err.printf(Locale.US, "warning: insufficiently painted ball (%.2f%% red)\n",
          100*paintRatio);
      return false;
    }
    return true;
  }

}
