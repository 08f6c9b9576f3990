package se.evsavia.cs.util;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.DoubleConsumer;

/**
 * The current scale of a view drawn in unscaled units, and the components that follow it.
 */
public class ScaleState {
	private double scale = 1.0;
	private final List<DoubleConsumer> listeners = new CopyOnWriteArrayList<>();

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
		listeners.forEach(l -> l.accept(scale));
	}

	public void addScaleChangeListener(DoubleConsumer listener) {
		listeners.add(listener);
	}

	/**
	 * Keeps the component's bounds at the unscaled bounds times the current scale.
	 */
	public void scaleAutomatically(Component c, Rectangle unscaledBounds) {
		c.setBounds(scaled(unscaledBounds));
		// This class has no way to remove the listener, so it keeps the component for as long as
		// this ScaleState lives.
		addScaleChangeListener(s -> c.setBounds(scaled(unscaledBounds)));
	}

	public void repaint(Component c, Rectangle unscaledArea) {
		Rectangle r = scaled(unscaledArea);
		c.repaint(r.x, r.y, r.width, r.height);
	}

	private Rectangle scaled(Rectangle r) {
		int x0 = (int) Math.floor(r.x * scale), y0 = (int) Math.floor(r.y * scale);
		// Flooring the start and ceiling the end covers every pixel the area touches: at scale
		// 1.5, x 3 and width 5 give x 4 and width 8.
		int x1 = (int) Math.ceil((r.x + r.width) * scale), y1 = (int) Math.ceil((r.y + r.height) * scale);
		return new Rectangle(x0, y0, x1 - x0, y1 - y0);
	}
}
