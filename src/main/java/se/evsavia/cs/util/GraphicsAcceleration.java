package se.evsavia.cs.util;

/**
 * Enables OpenGL accelerated graphics when running on Linux, unless the
 * OpenGL property has already been set.
 */
public class GraphicsAcceleration {
	private static final String OPENGL_KEY = "sun.java2d.opengl";
	private static final String OS_KEY = "os.name";

	public static void enable() {
		String os = System.getProperty(OS_KEY).toLowerCase();
		if (!os.contains("linux")) {
			return;
		}
		// A value already set for sun.java2d.opengl takes precedence and is left alone.
		if (System.getProperty(OPENGL_KEY) == null) {
			System.setProperty(OPENGL_KEY, "True");
		}
	}
}
