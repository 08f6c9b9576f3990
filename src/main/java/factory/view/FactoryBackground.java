/*
 * Draws the fixed parts of the factory scene into a cached 440 by 164 image through the render
 * hook of CachedScalableImage: the press piston, a two-part paint gun body, two tool housings with
 * beveled lower corners, the belt edges, and half wheels at both edges. Static helpers build
 * gradient stops spaced along a quarter sine, mirror them about the middle, and blend colors. They
 * are package-visible, as are the size constants, so other view classes can reuse them.
 */
package factory.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import se.evsavia.cs.util.CachedScalableImage;

/**
 * Paints the factory's background.
 */
public class FactoryBackground extends CachedScalableImage {
    public static final Color TOOL_METAL = new Color(160, 160, 180);
    public static final Color TOOL_METAL_BRIGHT = new Color(220, 220, 242);

    public static final Color TOOL_METAL_DARK = new Color(150, 150, 172);

    public static final Color WHEEL_COLOR = TOOL_METAL;

    private static final Color LU_WARM_GREY = new Color(191, 184, 175);

    // Y radius of the hub of the conveyor wheels.
    static final int CONVEYOR_WHEEL_HUB_RADIUS = 6;

    // Thickness of the rim of the conveyor wheels.
    static final int CONVEYOR_WHEEL_RIM = 6;

    // Height of the press head (bottom).
    static final int PRESS_HEAD_HEIGHT = 12;

    static final int PRESS_RETRACTED_PISTON_LENGTH = 25;

    // Y coordinate of the sensor.
    static final int SENSOR_Y = 116;

    // Height of tool box.
    static final int TOOL_BOX_HEIGHT = 20;

    // Width of tool box.
    static final int TOOL_BOX_WIDTH = 60;

    // Rounding of corners in tool box.
    static final int TOOL_BOX_ROUNDING = 4;

    // Radius of the circular tool indicator.
    static final int TOOL_INDICATOR_RADIUS = 3;

    // Height of the whole tool.
    static final int TOOL_TOTAL_HEIGHT = 42;

    /**
     * Logical canvas size; every coordinate in render is in this space.
     */
    public static final int CANVAS_WIDTH = 440;
    public static final int CANVAS_HEIGHT = 164;

    /**
     * Left half of the gun body, rounded on the entry side by a quadratic curve bulging toward x
     * 343; it ends at 345.1, overlapping the right half by 0.1 so no seam shows.
     */
    private static final Path2D PAINTER_SHAPE_LEFT = new Path2D.Double() {
            {
                moveTo(340, 20); // Left=entry side.
                // LEFT SIDE, left tip is round
                quadTo(343, 32, 340, 42);
                lineTo(345.1, 42); // Slight overlap with the right half.
                lineTo(345.1, 20);
                closePath();
            }
        };

    private static final Path2D PAINTER_SHAPE_RIGHT = new Path2D.Double() {
            {
                moveTo(345, 20); // Right side of left bit.
                lineTo(345, 42);
                lineTo(350, 42); // RIGHT SIDE, right tip is slightly rounded
                quadTo(347, 32, 350, 20);
                closePath();
            }
        };

    /**
     * Both gun gradients are centered 50 units from the seam at x 345, so on y 30 the bright band
     * from fraction 0.93 to 1 covers x 341.5 to 345 on the left and 345 to 348.5 on the right.
     */
    private static final float PAINT_GRADIENT_RADIUS = 50;

    /**
     * Three stops mirrored into five: colors dark, mid, bright, mid, dark at fractions 0, 0.146,
     * 0.5, 0.854, 1, giving a highlight down the center.
     */
    static final FactoryView.GradientParams PISTON_PARAMS = mirrorGradient(
            createRoundedGradient(TOOL_METAL_BRIGHT, TOOL_METAL_DARK, 3));

    /**
     * Spans x 92 to 98, the same 6-unit strip that render fills for the piston.
     */
    private static final Paint PRESS_PISTON_PAINT = new LinearGradientPaint(92, 0, 98, 0, PISTON_PARAMS.fractions,
            PISTON_PARAMS.colors);

    private static final Paint PAINT_GUN_PAINT_LEFT = new RadialGradientPaint(295, 30,
            PAINT_GRADIENT_RADIUS, new float[] { 0, 0.93f, 1 },
            new Color[] { TOOL_METAL_DARK, TOOL_METAL_DARK, TOOL_METAL_BRIGHT });

    private static final Paint PAINT_GUN_PAINT_RIGHT = new RadialGradientPaint(395, 30,
            PAINT_GRADIENT_RADIUS, new float[] { 0, 0.93f, 1 },
            new Color[] { TOOL_METAL_DARK, TOOL_METAL_DARK, TOOL_METAL_BRIGHT });

    public FactoryBackground() {
        super(CANVAS_WIDTH, CANVAS_HEIGHT, Color.WHITE);
    }

    /**
     * Draws the housing beveling centered at x, 60 wide and 20 high. The sides and bottom get
     * linear gradients and the two lower corners get quarter-circle radial gradients, so that the
     * bevel shading continues around the corners.
     */
    private void drawTool(Graphics2D g, int x) {
        // Draw round corners.

        final Color baseColor = Color.DARK_GRAY;
        final Color lightColor = Color.GRAY;

        // Corner radius 4 times the square root of 2, about 5.66, used by the bottom strip and the
        // corner arcs.
        final double rounding = TOOL_BOX_ROUNDING * Math.sqrt(2.0);
        final int curveSteps = 8;
        FactoryView.GradientParams cornerCurveParams = createRoundedGradient(lightColor, baseColor, curveSteps);

        // Interpolate radial gradient colors.
        final float blendStart = (float)(Math.sqrt(2) - 1 - 1f / (curveSteps - 1));
        // Radial stops for the corners. Stop 0 holds the light color at the center, and stops 1 to
        // 8 squeeze the linear stops into [blendStart, 1]; blendStart is about 0.414 minus 1/7,
        // about 0.271, so the corner stays solid light out to that fraction.
        float[] radialFractions = new float[curveSteps + 1];
        Color[] radialColors = new Color[curveSteps + 1];
        for (int i = curveSteps; i > 0; i--) {
            radialColors[i] = cornerCurveParams.colors[i - 1];
            radialFractions[i] = blendStart + (1 - blendStart) * cornerCurveParams.fractions[i - 1];
        }
        radialColors[0] = cornerCurveParams.colors[0];
        radialFractions[0] = 0;

        // Bevel sides.

        // Left side.
        g.setPaint(new LinearGradientPaint(x - 30 + TOOL_BOX_ROUNDING, 0, x - 30, 0, cornerCurveParams.fractions,
                cornerCurveParams.colors));
        // The gradient runs from light at x−26 to dark at x−30 and keeps the light color beyond
        // its start, so this 57-wide rectangle also fills the body. Its height, about 14.84, stops
        // where the corner arcs begin.
        g.fill(new Rectangle2D.Double(x - 30, 0, TOOL_BOX_WIDTH - 3, TOOL_BOX_HEIGHT - rounding + 0.5));

        // Right side.
        g.setPaint(new LinearGradientPaint(x + 30 - TOOL_BOX_ROUNDING, 0, x + 30, 0, cornerCurveParams.fractions,
                cornerCurveParams.colors));
        g.fill(new Rectangle2D.Double(x + 30 - TOOL_BOX_ROUNDING, 0, TOOL_BOX_ROUNDING, TOOL_BOX_HEIGHT - rounding + 0.5));

        // Bevel bottom edge.
        g.setPaint(new LinearGradientPaint(0, TOOL_BOX_HEIGHT - TOOL_BOX_ROUNDING, 0, TOOL_BOX_HEIGHT, cornerCurveParams.fractions, cornerCurveParams.colors));
        // Bottom strip between the corners, widened and raised by about half a unit so it overlaps
        // its neighbors without gaps.
        g.fill(new Rectangle2D.Double(x - 30 + rounding - 0.5, TOOL_BOX_HEIGHT - rounding - 1, TOOL_BOX_WIDTH - 2 * rounding + 1,
                rounding + 1));

        // Bevel corners.

        // Left corner.
        g.setPaint(new RadialGradientPaint((float)(x - 30 + rounding), (float)(TOOL_BOX_HEIGHT - rounding), (float)rounding,
                radialFractions, radialColors));
        // Angles 180 to 270 give the lower-left quarter in Java2D; the right corner below uses 270
        // to 360, the lower right.
        g.fill(new Arc2D.Double(x - 30, TOOL_BOX_HEIGHT - 2 * rounding, rounding * 2, rounding * 2, 180, 90, Arc2D.PIE));

        // Right corner.
        g.setPaint(new RadialGradientPaint((float)(x + 30 - rounding), (float)(TOOL_BOX_HEIGHT - rounding), (float)rounding,
                radialFractions, radialColors));
        g.fill(new Arc2D.Double(x + 30 - 2 * rounding, TOOL_BOX_HEIGHT - 2 * rounding, rounding * 2, rounding * 2, 270, 90, Arc2D.PIE));

        // Draw detector circle where objects appear to have been detected.
        g.setColor(Color.DARK_GRAY);
        // A disc of radius 4 centered at (x, 8).
        g.fillOval(x - TOOL_INDICATOR_RADIUS - 1, TOOL_INDICATOR_RADIUS + 1, 2 * (TOOL_INDICATOR_RADIUS + 1), 2 * (TOOL_INDICATOR_RADIUS + 1));
    }

    /**
     * Needs at least two entries, since ratio divides by entries − 1. Fractions are
     * sin(ratio·π/2), so stops bunch toward the end: 3 entries give 0, 0.707, 1, while colors
     * change linearly with ratio.
     */
    static FactoryView.GradientParams createRoundedGradient(Color first, Color last, int entries) {
        FactoryView.GradientParams params = new FactoryView.GradientParams();

        params.colors = new Color[entries];
        params.fractions = new float[entries];

        for (int i = 0; i < entries; i++) {
            double ratio = (double) i / (entries - 1);
            params.fractions[i] = (float)Math.cos(Math.PI / 2 - ratio * Math.PI / 2);
            params.colors[i] = interpolateColor(ratio, first, last);
        }

        return params;
    }

    /**
     * Builds 2N − 1 stops: the source reversed and halved into [0, 0.5], then the source halved
     * into [0.5, 1]. The middle stop is written twice with the same value.
     */
    static FactoryView.GradientParams mirrorGradient(FactoryView.GradientParams src) {
        final int N = src.fractions.length;
        FactoryView.GradientParams mirror = new FactoryView.GradientParams();
        mirror.fractions = new float[N * 2 - 1];
        mirror.colors = new Color[N * 2 - 1];

        for (int i = 0; i < N; i++) {
            mirror.fractions[i] = 0.5f - src.fractions[N - i - 1] * 0.5f;
            mirror.fractions[i + N - 1] = 0.5f + src.fractions[i] * 0.5f;

            mirror.colors[i] = src.colors[N - i - 1];
            mirror.colors[i + N - 1] = src.colors[i];
        }

        return mirror;
    }

    /**
     * Ratios above 0.99 snap to q and ratios at or below 0 to p. Channels are truncated: halfway
     * between (160,160,180) and (220,220,242) gives (190,190,211).
     */
    static Color interpolateColor(double ratio, Color p, Color q) {
        if (ratio > 0.99) {
            return q;
        } else if (ratio <= 0) {
            return p;
        }

        final int r1 = p.getRed(), g1 = p.getGreen(), b1 = p.getBlue(), a1 = p.getAlpha();
        final int r2 = q.getRed(), g2 = q.getGreen(), b2 = q.getBlue(), a2 = q.getAlpha();
        return new Color((int)(r1 * (1 - ratio) + r2 * ratio), (int)(g1 * (1 - ratio) + g2 * ratio),
                (int)(b1 * (1 - ratio) + b2 * ratio), (int)(a1 * (1 - ratio) + a2 * ratio));
    }

    /**
     * Housings are drawn centered at 95 and 345, matching the piston strip from 92 to 98 and the
     * gun seam at 345.
     */
    @Override
    protected void render(Graphics2D g) {
        g.setPaint(PRESS_PISTON_PAINT);
        g.fillRect(92, 20, 6, 37); // x, y, w, h

        g.setPaint(PAINT_GUN_PAINT_LEFT);
        g.fill(PAINTER_SHAPE_LEFT);

        g.setPaint(PAINT_GUN_PAINT_RIGHT);
        g.fill(PAINTER_SHAPE_RIGHT);

        // Draw tools.
        g.setColor(Color.DARK_GRAY);
        drawTool(g, 95);
        drawTool(g, 345);

        // Draw conveyor belt top/bottom.

        g.setColor(LU_WARM_GREY);

        // Belt edges are 4-unit lines at y 108 and y 152, across the full width.
        g.fillRect(0, SENSOR_Y - 8, CANVAS_WIDTH, 4);
        g.fillRect(0, CANVAS_HEIGHT - 12, CANVAS_WIDTH, 4);

        // Draw conveyor wheels' rims.
        g.setColor(Color.GRAY);

        // Rim discs of diameter 44 are centered on the canvas edges at y 132, and only the inward
        // half of each is drawn.
        g.fillArc(-22, SENSOR_Y - 6, 44, 44, 270, 180);
        g.fillArc(CANVAS_WIDTH - 22, SENSOR_Y - 6, 44, 44, 90, 180);

        // Draw conveyor wheels' insides.
        g.setColor(Color.WHITE);

        final int wheelSize = 32;
        g.fillArc(-wheelSize / 2, SENSOR_Y, wheelSize, wheelSize, 270, 180);
        // White discs of diameter 32 share the rim centers, leaving a 6-unit rim.
        g.fillArc(CANVAS_WIDTH - wheelSize / 2, SENSOR_Y, wheelSize, wheelSize, 90, 180);

        // Draw nut holes.
        FactoryView.GradientParams nutParams = createRoundedGradient(TOOL_METAL_BRIGHT, TOOL_METAL_DARK, 6);
        // Hubs of radius 6 share the same centers and are shaded with a six-stop rounded gradient.
        g.setPaint(new RadialGradientPaint(0, SENSOR_Y + 16, CONVEYOR_WHEEL_HUB_RADIUS, nutParams.fractions, nutParams.colors));
        g.fillArc(-CONVEYOR_WHEEL_HUB_RADIUS, SENSOR_Y + 10, 2 * CONVEYOR_WHEEL_HUB_RADIUS, 2 * CONVEYOR_WHEEL_HUB_RADIUS, 270, 180);
        g.setPaint(new RadialGradientPaint(CANVAS_WIDTH, SENSOR_Y + 16, CONVEYOR_WHEEL_HUB_RADIUS, nutParams.fractions, nutParams.colors));
        g.fillArc(CANVAS_WIDTH - CONVEYOR_WHEEL_HUB_RADIUS, SENSOR_Y + 10, 2 * CONVEYOR_WHEEL_HUB_RADIUS, 2 * CONVEYOR_WHEEL_HUB_RADIUS, 90, 180);
    }
}
