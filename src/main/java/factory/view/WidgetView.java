/*
 * Base class for drawn conveyor widgets. Subclasses supply draw and the compression and paint
 * checks, and isOk combines these with the smash state into one verdict. Each instance gets a
 * fixed random inertia delay, which subclasses pass to getAcceleration to get a lagging
 * acceleration for their wobble.
 */
package factory.view;

import factory.control.ConveyorItem;
import factory.control.DynamicState;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.concurrent.ThreadLocalRandom;

import se.evsavia.cs.util.GraphicsSettings;

abstract class WidgetView extends ConveyorItem {

  public static final int WIDTH = 30;

  public static final Color PAINT_COLOR = new Color(255, 20, 0);

  /**
   * Random delay of 100 to 299 ticks divided by the simulation rate, fixed per instance, so each
   * widget lags by a different amount.
   */
  protected final long inertiaDelay = (long)((100
      + ThreadLocalRandom.current().nextInt(200))/GraphicsSettings.SIMULATION_RATE);

  WidgetView(Widget widget) {
    super(widget);
  }

  abstract public void draw(Graphics2D g, DynamicState state, double scale,
      boolean animate);

  /**
   * Check if the widget appears to be in good shape.
   *
   * @return true if the widget is perfect, false otherwise (also printing
   * an explanation).
   */
  public boolean isOk() {
    boolean ok = true;
    // A smashed widget skips the compression check, but paint is still checked, so two warnings
    // can print.
    if (isSmashed()) {
      System.err.println("warning: smashed widget");
      ok = false;
    } else if (!compressionOk()) {
      ok = false;
    }
    if (!paintOk()) {
      ok = false;
    }
    return ok;
  }

  protected abstract boolean compressionOk();

  protected abstract boolean paintOk();

  protected Color interpolateFillColor(Color color) {
    // Blends toward the paint red by paintRatio.
    return FactoryBackground.interpolateColor(paintRatio, color, PAINT_COLOR);
  }

}
