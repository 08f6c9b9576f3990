package wash.simulation.view;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

import se.evsavia.cs.util.CachedScalableImage;

import tellafen.WashingMachineParams;

/**
 * The hatch: a metal ring with a glass window, hinged on its right side. It is drawn closed at an
 * open ratio of 0 and swung fully open, past its hinge to the right of its opening, at 1.
 */
public class Hatch implements WashingMachineParams {
	private static final int RING_WIDTH = 30;

	/** The round window, centred across the machine. */
	public static final Rectangle HATCH_WINDOW_RECT = new Rectangle((MACHINE_WIDTH - HATCH_WINDOW_DIAMETER) / 2, 200,
			HATCH_WINDOW_DIAMETER, HATCH_WINDOW_DIAMETER);

	/** Room above and below the window that the water and the barrel take in perspective. */
	public static final double WINDOW_PERSPECTIVE_MARGIN_Y = 12.5;

	/** The door, ring included. */
	public static final Rectangle BOUNDS = new Rectangle(HATCH_WINDOW_RECT.x - RING_WIDTH,
			HATCH_WINDOW_RECT.y - RING_WIDTH, HATCH_WINDOW_DIAMETER + 2 * RING_WIDTH, HATCH_WINDOW_DIAMETER + 2 * RING_WIDTH);

	/** The barrel's outline. */
	public static final Shape BARREL_PERIMETER = new Ellipse2D.Double(HATCH_WINDOW_RECT.x - 10,
			HATCH_WINDOW_RECT.y - WINDOW_PERSPECTIVE_MARGIN_Y, HATCH_WINDOW_DIAMETER + 20,
			HATCH_WINDOW_DIAMETER + 2 * WINDOW_PERSPECTIVE_MARGIN_Y);

	/** How narrow the fully open door appears, seen edge-on from the front. */
	private static final double OPEN_WIDTH_RATIO = 0.2;

	private static final Color GLASS_COLOR = new Color(0.8f, 0.9f, 1f, 0.25f);
	private static final Color RING_LIGHT = new Color(225, 228, 234);

	private static final Area RING;
	/** The window's glass. */
	static final Shape WINDOW = new Ellipse2D.Double(HATCH_WINDOW_RECT.x, HATCH_WINDOW_RECT.y,
			HATCH_WINDOW_DIAMETER, HATCH_WINDOW_DIAMETER);
	/**
	 * The hole in the machine's front, which the closed door's ring covers: the door's circle, as
	 * far as the view paints the barrel behind it (x 90 to 415, y 187 to 493).
	 */
	static final Area OPENING = new Area(new Ellipse2D.Double(BOUNDS.x, BOUNDS.y, BOUNDS.width, BOUNDS.height));

	static {
		// Copied before OPENING is clipped below, so the ring keeps the full circle minus the
		// window.
		RING = new Area(OPENING);
		RING.subtract(new Area(WINDOW));
		// WashingView's WATER_RECT.
		int marginY = (int) Math.ceil(WINDOW_PERSPECTIVE_MARGIN_Y);
		// Must stay after RING is made, because intersect changes OPENING in place.
		OPENING.intersect(new Area(new Rectangle(HATCH_WINDOW_RECT.x - 20, HATCH_WINDOW_RECT.y - marginY,
				HATCH_WINDOW_DIAMETER + 45, HATCH_WINDOW_DIAMETER + 2 * marginY)));
	}

	/** The fully open door, right of the hinge, pre-rendered at the current scale. */
	private final CachedScalableImage openHatch = new CachedScalableImage(
			(int) Math.ceil(OPEN_WIDTH_RATIO * BOUNDS.width), BOUNDS.height) {
		@Override
		protected void render(Graphics2D g) {
			// The image's origin is the hinge, where draw places it, so the mirrored door falls
			// inside the image's ceil(0.2 × width) columns.
			g.translate(-BOUNDS.getMaxX(), -BOUNDS.y);
			drawDoor(g, 1.0);
		}
	};

	public void ensurePreRenderedOpenHatchAvailable(GraphicsConfiguration gc, double scale) {
		// With no graphics configuration, nothing is pre-rendered.
		if (gc != null) {
			openHatch.ensureRenderedImageAvailable(gc, scale);
		}
	}

	public void draw(GraphicsConfiguration gc, Graphics2D g, double openRatio, double scale, boolean highQuality) {
		// Only the fully open door comes from the cached image. Any other ratio is drawn each
		// time.
		if (openRatio >= 1.0) {
			openHatch.draw(gc, g, BOUNDS.getMaxX(), BOUNDS.y, scale);
			return;
		}
		// A copy, because drawDoor changes the transform and paint. It is disposed after use.
		Graphics2D g2 = (Graphics2D) g.create();
		if (highQuality) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		drawDoor(g2, openRatio);
		g2.dispose();
	}

	/**
	 * Draws the door swung about its hinge on the right by the given ratio: edge-on at 1/1.2, and
	 * then mirrored to the hinge's right, clear of the opening.
	 */
	private static void drawDoor(Graphics2D g, double openRatio) {
		float hingeX = BOUNDS.x + BOUNDS.width;
		g.translate(hingeX, 0);
		// The x scale is 1 when closed, 0.4 at ratio 0.5, 0 edge-on at 1/1.2, and -0.2 at 1, which
		// mirrors the door to the hinge's right.
		g.scale(1 - (1 + OPEN_WIDTH_RATIO) * openRatio, 1);
		g.translate(-hingeX, 0);
		g.setColor(GLASS_COLOR);
		g.fill(WINDOW);
		g.setPaint(new GradientPaint(BOUNDS.x, BOUNDS.y, RING_LIGHT, hingeX, BOUNDS.y + BOUNDS.height,
				MachineCover.METAL_INTERMEDIATE));
		g.fill(RING);
		g.setColor(Color.GRAY);
		g.draw(RING);
	}

	/**
	 * The water running from the door's lower edge down the machine's front, in machine units.
	 * Through an open hatch it pours over the window's whole lower edge.
	 */
	public Area getTrickleArea(boolean hatchOpen) {
		double centerX = HATCH_WINDOW_RECT.getCenterX();
		// A closed hatch leaks 40 units wide from just above the door's lower edge. An open one
		// pours from inside the window.
		double halfWidth = hatchOpen ? HATCH_WINDOW_DIAMETER / 3.0 : 20;
		double top = hatchOpen ? HATCH_WINDOW_RECT.getMaxY() - 20 : BOUNDS.getMaxY() - 4;
		Path2D trickle = new Path2D.Double();
		trickle.moveTo(centerX - halfWidth, top);
		trickle.lineTo(centerX + halfWidth, top);
		// The sides curve in and then spread to 0.8 of the top width at the machine's bottom.
		trickle.quadTo(centerX + halfWidth * 0.6, (top + MACHINE_HEIGHT) / 2, centerX + halfWidth * 0.8, MACHINE_HEIGHT);
		trickle.lineTo(centerX - halfWidth * 0.8, MACHINE_HEIGHT);
		trickle.quadTo(centerX - halfWidth * 0.6, (top + MACHINE_HEIGHT) / 2, centerX - halfWidth, top);
		trickle.closePath();
		return new Area(trickle);
	}
}
