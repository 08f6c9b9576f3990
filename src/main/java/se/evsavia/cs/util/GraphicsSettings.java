package se.evsavia.cs.util;

import java.awt.GraphicsEnvironment;
import java.util.Locale;

/**
 * Settings used across the graphics stack, read from system properties.
 *
 */
public class GraphicsSettings
{
	private static final String SIMPLIFIED_GRAPHICS_KEY = "se.evsavia.cs.simplified_graphics";
	private static final String SIMULATION_RATE_KEY = "se.evsavia.cs.simulation_rate";
	private static final String GRAPHICS_INSTRUMENTATION_KEY = "se.evsavia.cs.instrument_graphics";

	/**
	 * Whether the simplified graphics fallback is requested.
	 */
	public static final boolean SIMPLIFIED_GRAPHICS = Boolean.getBoolean(SIMPLIFIED_GRAPHICS_KEY);

	/**
	 * If set to a positive value, graphics instrumentation will be enabled and recorded samples will
	 * be displayed in a separate window covering the last specified number of milliseconds.
	 */
	public static final int GRAPHICS_INSTRUMENTATION_PERIOD = Integer.getInteger(GRAPHICS_INSTRUMENTATION_KEY, -1);

	/**
	 * Simulation rate, used to scale the passage of time in the simulation.
	 */
	public static final double SIMULATION_RATE = getSimulationRate();

	/**
	 * True if the default screen uses a non-identity transform (e.g., a pixel-doubled HiDPI display)
	 * and simplified graphics is not selected.
	 */
	public static final boolean PIXEL_DOUBLE_DISPLAY_DETECTED =
					!GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
									.getDefaultConfiguration().getDefaultTransform().isIdentity() && !SIMPLIFIED_GRAPHICS;

	/**
	 * Retrieves the simulation rate factor.
	 *
	 * @return The simulation rate as a double, or 1 if it could not be parsed.
	 */
	private static double getSimulationRate()
	{
		try
		{
			// A missing property yields "1"; a value that cannot be parsed is reported and also
			// falls back to 1.
			final double rate = Double.parseDouble(System.getProperty(SIMULATION_RATE_KEY, "1"));
			if (Math.abs(rate - 1) > 1e-6)
			{
				System.err.printf(Locale.US, "NOTE: selected simulation rate x%.2f\n", rate);
			}
			return rate;
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.err);
		}
		return 1;
	}

}
