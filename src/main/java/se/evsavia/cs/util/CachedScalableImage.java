/*
 * Caches a subclass's drawing in a VolatileImage whose size is the unscaled size times the current
 * scale, and redraws it only when needed. draw calls ensureRenderedImageAvailable, which builds a
 * new image when the scale changes or the image no longer suits the configuration, and re-renders
 * when invalidated or when the image was restored. draw then paints it shrunk by 1/scale so it
 * covers the unscaled area. Subclasses implement render in unscaled units. Both drawing loops
 * repeat while the image reports lost contents.
 */
package se.evsavia.cs.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.VolatileImage;

public abstract class CachedScalableImage {

	private final int unscaledWidth;
	private final int unscaledHeight;
	private final int transparency;
	private final Color backgroundColor;

	private VolatileImage image;
	/**
	 * Starts at -1 so the first real scale differs from it and forces creation of the image.
	 */
	private double renderedScale = -1;
	private boolean renderedImageAvailable = false;

	public CachedScalableImage(int unscaledWidth, int unscaledHeight) {
		this.unscaledWidth = unscaledWidth;
		this.unscaledHeight = unscaledHeight;
		this.transparency = Transparency.TRANSLUCENT;
		this.backgroundColor = null;
	}

	public CachedScalableImage(int unscaledWidth, int unscaledHeight, Color backgroundColor) {
		this.unscaledWidth = unscaledWidth;
		this.unscaledHeight = unscaledHeight;
		this.transparency = Transparency.OPAQUE;
		this.backgroundColor = backgroundColor;
	}

	public void draw(GraphicsConfiguration configuration, Graphics2D g, double x, double y, double scale) {
		do {
			ensureRenderedImageAvailable(configuration, scale);

			AffineTransform t = AffineTransform.getTranslateInstance(x, y);
			// The image holds scale times as many pixels, so shrinking by 1/scale maps it back: at
			// scale 2 a 100x50 area is a 200x100 image drawn into 100x50 units.
			t.scale(1 / scale, 1 / scale);
			g.drawImage(image, t, null);

		} while (image.contentsLost());
	}

	public void invalidate() {
		renderedImageAvailable = false;
	}

	public void ensureRenderedImageAvailable(GraphicsConfiguration configuration, double scale) {
		// A missing image is treated as incompatible, which routes the first call to
		// recreateImage.
		int status = image == null ? VolatileImage.IMAGE_INCOMPATIBLE : image.validate(configuration);

		// A new scale needs a new pixel size, so the image is rebuilt; recreateImage also renders
		// it.
		if (scale != renderedScale || status == VolatileImage.IMAGE_INCOMPATIBLE) {
			recreateImage(configuration, scale);
		} else if (!renderedImageAvailable || status == VolatileImage.IMAGE_RESTORED) {
			renderImage(configuration, scale);
		}
	}

	protected abstract void render(Graphics2D g);

	private void recreateImage(GraphicsConfiguration configuration, double scale) {

		if (image != null) {
			image.flush();
		}
		// Sizes round up, so width 10 at scale 1.25 gives 13 pixels.
		image = configuration.createCompatibleVolatileImage(
			(int)Math.ceil(unscaledWidth * scale), (int)Math.ceil(unscaledHeight * scale), transparency);
		renderImage(configuration, scale);
	}

	private void renderImage(GraphicsConfiguration configuration, double renderedScale) {
		int width = (int)Math.ceil(unscaledWidth * renderedScale);
		int height = (int)Math.ceil(unscaledHeight * renderedScale);
		do {
			// The image can become incompatible between attempts; it is then replaced at the same
			// size.
			if (image.validate(configuration) == VolatileImage.IMAGE_INCOMPATIBLE) {
				image = configuration.createCompatibleVolatileImage(width, height, transparency);
			}

			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			if (backgroundColor != null) {
				g.setColor(backgroundColor);
				g.fillRect(0, 0, width, height);
			} else {
				// CLEAR makes every pixel fully transparent whatever the colour; SRC_OVER is
				// restored so render blends normally.
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
				g.setColor(new Color(255, 255, 255, 255));
				g.fillRect(0, 0, width, height);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
			}

			// Lets render draw in unscaled coordinates.
			g.scale(renderedScale, renderedScale);
			render(g);
			g.dispose();
		} while (image.contentsLost());

		// Set only after a pass whose contents were not lost.
		renderedImageAvailable = true;
		this.renderedScale = renderedScale;
	}

}
