package lift;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * One pose of the passenger figure: 13 points. Point 0 is the head's centre, 1 the neck and 2 the
 * hip; the legs run 2-3-4-5 and 2-6-7-8, the arms 1-9-10 and 1-11-12.
 */
public class AnimationFrame {
	private static final int HEAD_RADIUS = 5;
	/**
	 * Each row is a polyline of point indices; the first row is the neck-to-hip spine.
	 */
	private static final int[][] LIMBS = { {1, 2}, {2, 3, 4, 5}, {2, 6, 7, 8}, {1, 9, 10}, {1, 11, 12} };

	private final float[] points;
	public final Shape body;
	public final Point2D headCenter;

	public AnimationFrame(float... points) {
		// Thirteen points with x and y each. The array is kept as given, so it must not be changed
		// afterwards.
		if (points.length != 26) {
			throw new IllegalArgumentException("an animation frame has 13 x/y points, not " + points.length + " values");
		}
		this.points = points;
		Path2D path = new Path2D.Float();
		for (int[] limb : LIMBS) {
			path.moveTo(points[2*limb[0]], points[2*limb[0] + 1]);
			for (int i = 1; i < limb.length; i++) {
				path.lineTo(points[2*limb[i]], points[2*limb[i] + 1]);
			}
		}
		body = path;
		headCenter = new Point2D.Float(points[0], points[1]);
	}

	/**
	 * A rectangle around the figure and its head.
	 */
	public Rectangle getBounds() {
		Rectangle2D r = body.getBounds2D();
		// The path does not include the head circle, so a 10-unit square around the head's centre
		// is added.
		r.add(new Rectangle2D.Double(headCenter.getX() - HEAD_RADIUS, headCenter.getY() - HEAD_RADIUS, 2*HEAD_RADIUS, 2*HEAD_RADIUS));
		return r.getBounds();
	}

	/**
	 * Looks at x values only, the even indices. The head's radius is not included.
	 */
	public float leftMostPoint() {
		float min = Float.MAX_VALUE;
		for (int i = 0; i < points.length; i += 2) {
			min = Math.min(min, points[i]);
		}
		return min;
	}

	public float rightMostPoint() {
		// Starts at -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float.
		float max = -Float.MAX_VALUE;
		for (int i = 0; i < points.length; i += 2) {
			max = Math.max(max, points[i]);
		}
		return max;
	}

	/**
	 * The pose a fraction t of the way from one frame to the other.
	 */
	public static AnimationFrame between(AnimationFrame from, AnimationFrame to, float t) {
		float[] points = new float[from.points.length];
		for (int i = 0; i < points.length; i++) {
			// Linear blend: t = 0 gives from and t = 1 gives to. For example, x 10 to 20 at t =
			// 0.25 gives 12.5.
			points[i] = from.points[i] + t*(to.points[i] - from.points[i]);
		}
		return new AnimationFrame(points);
	}
}
