/*
 * Paints a stack of identical floor sections, one per floor, into an image 338 wide placed at x=0.
 */
package lift.view.backdrops;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;

import lift.model.LiftState;

public class EntryFloorsBackdrop extends Backdrop {
    private final int nbrFloors;
    private final Shape floor;
    private final Shape wall;
    private final Paint wallPaint;

    public EntryFloorsBackdrop(int nbrFloors) {
        super(0, 338, LiftState.FLOOR_HEIGHT * nbrFloors);
        this.nbrFloors = nbrFloors;
        // Shapes start 18 left and 9 above the origin, so the slanted corner ends at (0,-1) and
        // the section spans the image width.
        this.wall = createWall(-18, -9, 338);
        this.floor = createFloor(-18, -9, 338);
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

            // Translation accumulates on g, so floor k is drawn k*FLOOR_HEIGHT down; with zero
            // floors nothing is painted.
            g.translate(0, LiftState.FLOOR_HEIGHT);
        }
    }
}
