package factory.control;

import factory.model.Widget;

/**
 * An item on the conveyor. Coordinates are those of the 440x164 scene: position is the x of the
 * item's centre, and the belt's top is at y=108.
 */
public class ConveyorItem {
  public final Widget kind;
  public volatile double position;
  /** How far the item is pressed, cut and painted, each 0..1. */
  public volatile double compression, paintRatio, cutRatio;

  public ConveyorItem(Widget kind) {
    this.kind = kind;
  }

  /**
   * Any cut at all counts; a smashed item is not smashed again.
   */
  public boolean isSmashed() {
    return cutRatio > 0;
  }

  public synchronized void setState(double compression, double paintRatio) {
    this.compression = compression;
    this.paintRatio = paintRatio;
  }

  /**
   * Presses the item; depth is in widget diameters (30 units).
   */
  public synchronized void squash(double depth, Debris debris) {
    // Compression never shrinks and is capped at 1, so a shallower press later leaves it
    // unchanged.
    compression = Math.min(1, Math.max(compression, depth));
  }

  /**
   * Cuts off the item's top: impact is the overlap with what hit it, as a fraction of 50 units.
   */
  public synchronized void smash(double impact, double speed, Debris debris) {
    cutRatio = Math.min(1, Math.max(cutRatio, impact));
  }

  /**
   * Free space above the item as a fraction of 50 units. This is the green blob's height as
   * GreenWidgetView draws it.
   */
  public synchronized double normalizedClearance() {
    // Cutting undoes crushing. With compression 1 and no cut: height 20 + 0.06*30 = 21.8, so
    // clearance is (50 - 21.8)/50 = 0.564. An unpressed item has height 50 and clearance 0.
    double crush = Math.max(0, compression - cutRatio);
    double height = 20 + (1 - 0.94*crush)*30;
    return (50 - height)/50;
  }
}
