package se.evsavia.cs.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * An Icon loaded from a high-resolution image. The native resolution is kept on pixel-doubled
 * displays; otherwise the image is scaled by 1/2.
 */
public class HiResIcon implements Icon
{
	public final Image img;
	private final boolean isPixelDoubled;

	/**
	 * Loads a high resolution icon from the resources.
	 * @param filename Name of the image resource to load
	 */
	public HiResIcon(String filename)
	{
		this(filename, true);
	}

	public HiResIcon(String filename, boolean pixelDoubled)
	{
		this.isPixelDoubled = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED && pixelDoubled;
		try
		{
			BufferedImage image = ImageIO.read(HiResIcon.class.getResource("/resources/" + filename + ".png"));
			// Images are stored at double resolution; on a normal display they are halved once
			// here, and only then is isPixelDoubled false.
			if (pixelDoubled && !GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED)
			{
				img = image.getScaledInstance(image.getWidth() / 2, image.getHeight() / 2, Image.SCALE_SMOOTH);
			}
			else
			{
				img = image;
			}
		}
		catch (IOException e)
		{
			throw new Error("failed to load image resource: " + filename, e);
		}
	}

	private HiResIcon(HiResIcon icon, int width, int height)
	{
		this.isPixelDoubled = icon.isPixelDoubled;
		// On pixel-doubled displays twice the requested pixels are kept, so the icon still reports
		// width by height.
		this.img = icon.img
						.getScaledInstance(isPixelDoubled ? 2 * width : width, isPixelDoubled ? 2 * height : height,
							Image.SCALE_SMOOTH);
	}

	public HiResIcon downsampled(int width, int height)
	{
		return new HiResIcon(this, width, height);
	}

	@Override
	public int getIconWidth()
	{
		// Reported size is in logical pixels, half the stored image on pixel-doubled displays.
		return isPixelDoubled ? img.getWidth(null) / 2 : img.getWidth(null);
	}

	@Override
	public int getIconHeight()
	{
		return isPixelDoubled ? img.getHeight(null) / 2 : img.getHeight(null);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		final AffineTransform transform = AffineTransform.getTranslateInstance(x, y);
		if (isPixelDoubled)
		{
			transform.scale(0.5, 0.5);
		}
		final Graphics2D g2 = (Graphics2D) g;
		g2.drawImage(img, transform, null);
	}

	// Generalization of paintIcon which allows the pixel space to be rotated and scaled.
	public void paintTransformed(Graphics2D g, int x, int y, double angle, double sx, double sy)
	{
		final int halfWidth = getIconWidth() / 2, halfHeight = getIconHeight() / 2;
		final AffineTransform at = new AffineTransform();
		// Scaling is about the icon center: the offset by half size times (1 - s) keeps the center
		// at x + halfWidth, y + halfHeight.
		at.translate(x + halfWidth * (1 - sx), y + halfHeight * (1 - sy));
		at.rotate(angle, halfWidth * sx, halfHeight * sy);
		// The extra halving draws the double-resolution image at logical size.
		at.scale(isPixelDoubled ? sx / 2.0 : sx, isPixelDoubled ? sy / 2.0 : sy);
		g.drawImage(img, at, null);
	}
}
