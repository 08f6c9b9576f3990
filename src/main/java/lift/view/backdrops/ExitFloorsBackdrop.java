/*
 * Paints the floor sections to the right of the shaft, stacked like the entry side but placed at
 * the shaft face with shapes starting at x=0, then adds one triangular corner piece after the
 * stack.
 */
package lift.view.backdrops;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Path2D;

import lift.model.LiftState;

public class ExitFloorsBackdrop extends Backdrop {
    private final int nbrFloors;
    private final Shape floor;
    private final Shape wall;
    private final Shape shaftFloorCorner;
    private final Paint wallPaint;

    public ExitFloorsBackdrop(int shaftFacePosition, int nbrFloors) {
        super(shaftFacePosition, 213, LiftState.FLOOR_HEIGHT * nbrFloors, Color.WHITE);
        this.nbrFloors = nbrFloors;
        this.wall = createWall(0, -9, 214);
        this.floor = createFloor(0, -9, 214);
        Path2D shaftFloorCorner = new Path2D.Double();
        shaftFloorCorner.moveTo(0, -9);
        shaftFloorCorner.lineTo(19, 0);
        shaftFloorCorner.lineTo(0, 0);
        shaftFloorCorner.closePath();
        this.shaftFloorCorner = shaftFloorCorner;
        this.wallPaint = createWallPaint(-9);
    }

    @Override
    protected void render(Graphics2D g) {
        g.setStroke(OUTLINE);
        for (int floorNbr = 0; floorNbr < nbrFloors; floorNbr++) {
            g.setPaint(wallPaint);
            g.fill(wall);

            g.setColor(FLOOR_COLOR);
            g.fill(floor);
            g.setColor(FLOOR_OUTLINE_COLOR);
            g.draw(floor);

            g.translate(0, LiftState.FLOOR_HEIGHT);
        }

        // Runs after the loop, so g is still shifted by nbrFloors*FLOOR_HEIGHT and the triangle
        // (0,-9), (19,0), (0,0) lands in the image's last 9 rows at its left edge; moved before
        // the loop it would be drawn above the first floor instead.
        g.setColor(Color.LIGHT_GRAY);
        g.fill(shaftFloorCorner);
        g.setColor(FLOOR_OUTLINE_COLOR);
        // Outlines only the triangle's slanted edge.
        g.drawLine(0, -9, 19, 0);
    }
}
