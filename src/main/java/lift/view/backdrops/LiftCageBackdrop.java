/*
 * Paints the lift cage once: a wall and floor starting at x=1 with width shaftWidth-2, a roof
 * strip across the top, and a fading shadow below the floor.
 */
package lift.view.backdrops;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Path2D;

import lift.model.LiftState;

public class LiftCageBackdrop extends Backdrop {
    private final int shaftWidth;
    private final Shape floor;
    private final Shape wall;
    private final Path2D roof;
    private final Paint cageShadowPaint;
    private final Paint wallPaint;

    public LiftCageBackdrop(int shaftWidth) {
        // The extra 18 in width fits the slant and the extra SHADOW_HEIGHT in height fits the
        // shadow; shaftWidth 100 gives a 118-wide image whose roof's far corner sits at x=117.
        super(LiftState.SHAFT_X, shaftWidth + 18, LiftState.FLOOR_HEIGHT + SHADOW_HEIGHT);
        this.shaftWidth = shaftWidth;
        this.wall = createWall(1, 0, shaftWidth - 2);
        this.floor = createFloor(1, 0, shaftWidth - 2);
        this.roof = new Path2D.Double();
        roof.moveTo(1, 0);
        roof.lineTo(shaftWidth - 1, 0);
        roof.lineTo(shaftWidth - 1 + 18, 8);
        roof.lineTo(19, 8);
        roof.closePath();
        this.cageShadowPaint = new LinearGradientPaint(0, LiftState.FLOOR_HEIGHT, 0, LiftState.FLOOR_HEIGHT + SHADOW_HEIGHT, new float[]{0, 1}, new Color[]{Color.DARK_GRAY, TRANSPARENT});
        this.wallPaint = createWallPaint(0);
    }

    @Override
    protected void render(Graphics2D g) {
        g.setStroke(OUTLINE);
        // Shadow goes first so the floor, which reaches 8 below FLOOR_HEIGHT, is painted over its
        // top; the roof is painted last.
        g.setPaint(cageShadowPaint);
        g.fillRect(0, LiftState.FLOOR_HEIGHT, shaftWidth, SHADOW_HEIGHT);
        g.setPaint(wallPaint);
        g.fill(wall);

        g.setColor(FLOOR_COLOR);
        g.fill(floor);
        g.setColor(FLOOR_OUTLINE_COLOR);
        g.draw(floor);
        g.setColor(ROOF_COLOR);
        g.fill(roof);
    }
}
