/*
 * Renders the blue egg widget as a round widget with its own gravity point, color and per-instance
 * random value, and reports any paint on it as an error.
 */
package factory.view;

import factory.model.Widget;

import java.awt.Color;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Class for rendering blue widgets.
 */
class BlueWidgetView extends RoundWidgetView {
    private static final double EGG_GRAVITY_Y = 0.65;
    private static final Color EGG_COLOR = new Color(0, 120, 200);

    BlueWidgetView() {
        super(Widget.BLUE_EGG, 50, EGG_GRAVITY_Y, EGG_COLOR, 1e-5 * (8 + ThreadLocalRandom.current().nextDouble() * 5), 0.6);
    }

    @Override
    public boolean paintOk() {
        // Any positive paintRatio fails; it is printed as a percentage, so 0.25 shows as 25.00%.
        if (paintRatio > 0) {
            System.err.printf(Locale.US, "warning: painted egg (%.2f%% red)\n", 100 * paintRatio);
            return false;
        } else {
            return true;
        }
    }
}
