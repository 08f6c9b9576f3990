/*
 * Base for the fixed scenery images: each backdrop fixes its horizontal position when built and
 * receives only a vertical position and scale when drawn. Static helpers build shapes that share
 * one slant of 18 across by 8 down, so walls, floors and roofs from different subclasses line up.
 */
package lift.view.backdrops;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;

import lift.model.LiftState;

import se.evsavia.cs.util.CachedScalableImage;

public abstract class Backdrop extends CachedScalableImage {
    protected static final Color ROOF_COLOR = new Color(156, 97, 20);
    protected static final Color FLOOR_COLOR = new Color(0.9f, 0.9f, 0.9f);
    protected static final Color FLOOR_OUTLINE_COLOR = new Color(0.7f, 0.7f, 0.7f);
    protected static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    protected static final int SHADOW_HEIGHT = 27;
    protected static final Stroke OUTLINE = new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);

    private final int x;

    protected Backdrop(int x, int width, int height) {
        super(width, height);
        this.x = x;
    }

    protected Backdrop(int x, int width, int height, Color transparentColor) {
        super(width, height, transparentColor);
        this.x = x;
    }

    public void draw(GraphicsConfiguration gcfg, Graphics2D g, double scale, int y) {
        super.draw(gcfg, g, x, y, scale);
    }

    /**
     * Pentagon with a slanted top-left edge: for x=-18, y=-9, width=338 it runs (-18,-9), (0,-1),
     * (320.5,-1), (320.5, FLOOR_HEIGHT-9), (-18, FLOOR_HEIGHT-9). Its bottom edge is the y where
     * createFloor begins.
     */
    protected static Shape createWall(int x, int y, int width) {
        Path2D wall = new Path2D.Double();
        wall.moveTo(x, y);
        wall.lineTo(x + 18, y + 9 - 1);
        wall.lineTo(x + width + 0.5, y + 9 - 1);
        wall.lineTo(x + width + 0.5, y + LiftState.FLOOR_HEIGHT);
        wall.lineTo(x, y + LiftState.FLOOR_HEIGHT);
        wall.closePath();
        return wall;
    }

    /**
     * Parallelogram one FLOOR_HEIGHT below the wall's top y, sheared by the same 18 by 8 slant;
     * its top edge lies on the wall's bottom edge.
     */
    protected static Shape createFloor(int x, int y, int width) {
        Path2D floor = new Path2D.Double();
        floor.moveTo(x, y + LiftState.FLOOR_HEIGHT);
        floor.lineTo(x + 18, y + LiftState.FLOOR_HEIGHT + 9 - 1);
        floor.lineTo(x + width + 18, y + LiftState.FLOOR_HEIGHT + 9 - 1);
        floor.lineTo(x + width, y + LiftState.FLOOR_HEIGHT);
        floor.closePath();
        return floor;
    }

    /**
     * Vertical gradient from gray at y to white at y+27; the default no-cycle mode leaves
     * everything below that plain white.
     */
    protected static Paint createWallPaint(int y) {
        return new LinearGradientPaint(0, y, 0, y + SHADOW_HEIGHT, new float[]{ 0, 1 }, new Color[]{Color.GRAY, Color.WHITE});
    }
}
