package se.evsavia.cs.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Displays frame time statistics, EDT load and JVM CPU load in a separate window
 * when graphics instrumentation is enabled.
 */
public class GraphicsInstrumentation
{
	/*
	 * Probe event record with the probe, the time and the event type. Events are replayed
	 * when the load graphs are painted, to color each bar by the probes active at that time.
	 */
	private static class ProbeEvent
	{
		public final Probe probe; // Which probe this refers to.
		public final long timestamp;
		public final boolean active; // Whether we got an on or off event.

		public ProbeEvent(Probe probe, long timestamp, boolean active)
		{
			this.probe = probe;
			this.timestamp = timestamp;
			this.active = active;
		}
	}

	// Probe state is recorded globally across all instances of GraphicsInstrumentation
	static final Deque<ProbeEvent> probeEvents = new LinkedList<>();

	// The frame time histogram covers MAX_MILLIS milliseconds, with BARS_PER_MILLIS bars per millisecond.
	private static final int MAX_MILLIS = 18;
	private static final int BARS_PER_MILLIS = 10;
	private static final int BAR_WIDTH = 3;

	// window width in pixels; refresh periods in ms
	private static final int WINDOW_DEFAULT_WIDTH = 500;
	private static final int FRAMETIMES_REFRESH_PERIOD = 16;
	private static final int LOAD_REFRESH_PERIOD = 50;

	public static class Probe
	{
		public final Color color;

		public Probe(Color color)
		{
			this.color = color;
		}

		public void on()
		{
			final long now = System.currentTimeMillis();
			// The event is queued on the EDT so probeEvents, a plain LinkedList, is only touched
			// by that thread; the timestamp is taken first so it reflects the call time and not
			// when the event runs.
			SwingUtilities.invokeLater(() -> probeEvents.addLast(new ProbeEvent(this, now, true)));
		}

		public void off()
		{
			final long now = System.currentTimeMillis();
			SwingUtilities.invokeLater(() -> probeEvents.addLast(new ProbeEvent(this, now, false)));
		}
	}

	static final Dimension PANEL_SIZE = new Dimension(570, 300);

	private static final List<StatisticsPanel> statisticsPanels = new ArrayList<>();
	private final StatisticsPanel panel;
	private static final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
	private static final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

	private final boolean measuringThreadTime; // as opposed to wall time

	private static Container grid;
	private static final GridBagConstraints constraints = new GridBagConstraints();

	private static JPanel createFrame()
	{
		JFrame frame = new JFrame("Graphics measurements");
		EdtLoadPanel edtLoadPanel = new EdtLoadPanel();
		CpuLoadPanel cpuLoadPanel = new CpuLoadPanel();

		JPanel mainPanel = new JPanel(new GridBagLayout());
		frame.add(mainPanel, BorderLayout.CENTER);

		// The shared constraints start at row 1; each named instance moves gridy down one row, so
		// panels stack in creation order.
		constraints.gridy = constraints.gridx = 1;
		constraints.weightx = constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = 1;

		JPanel cpuLoadPanelWrapper = new JPanel(new BorderLayout());
		cpuLoadPanelWrapper.add(cpuLoadPanel);
		cpuLoadPanelWrapper.setBorder(BorderFactory.createTitledBorder(
						"JVM load on CPU (100% = " + Runtime.getRuntime().availableProcessors() + " cores busy)"));
		mainPanel.add(cpuLoadPanelWrapper, constraints);
		constraints.gridy++;

		JPanel edtLoadPanelWrapper = new JPanel(new BorderLayout());
		edtLoadPanelWrapper.add(edtLoadPanel);
		edtLoadPanelWrapper.setBorder(BorderFactory.createTitledBorder("EDT load (100% = one core busy running EDT)"));
		mainPanel.add(edtLoadPanelWrapper, constraints);

		new Timer(LOAD_REFRESH_PERIOD, e -> {
			edtLoadPanel.addSample();
			cpuLoadPanel.addSample();
			if (!edtLoadPanel.samples.isEmpty())
			{
				pruneProbeEvents(Math.min(edtLoadPanel.samples.peekFirst().t, cpuLoadPanel.samples.peekFirst().t));
			}
		}).start();

		new Timer(FRAMETIMES_REFRESH_PERIOD, e -> statisticsPanels.forEach(Container::repaint)).start();

		// Main frame display settings
		frame.setPreferredSize(new Dimension(WINDOW_DEFAULT_WIDTH, Toolkit.getDefaultToolkit().getScreenSize().height));
		frame.setExtendedState(JFrame.MAXIMIZED_VERT);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setLocation(0, 0);
		frame.setVisible(true);
		return mainPanel;
	}

	/**
	 * Folds the events before the given time, older than every bar, into on events for the probes
	 * still active then, so the bars are colored as before and the list stays bounded.
	 */
	private static void pruneProbeEvents(long before)
	{
		List<ProbeEvent> active = new ArrayList<>();
		while (!probeEvents.isEmpty() && probeEvents.peekFirst().timestamp < before)
		{
			ProbeEvent ev = probeEvents.removeFirst();
			if (ev.active)
			{
				active.add(ev);
			}
			else
			{
				active.stream().filter(on -> on.probe == ev.probe).findFirst().ifPresent(active::remove);
			}
		}
		for (int i = active.size() - 1; i >= 0; i--)
		{
			probeEvents.addFirst(active.get(i));
		}
	}

	// Used to subtract graphics instrumentation costs (in ms) from timing measurements
	private static long overhead = 0L;

	public GraphicsInstrumentation()
	{
		this(null, null);
	}

	public GraphicsInstrumentation(String name)
	{
		this(name, null);
	}

	public GraphicsInstrumentation(String name, FrameTimer frameTimer)
	{
		boolean measuringThreadCPUTime = false;
		if (GraphicsSettings.GRAPHICS_INSTRUMENTATION_PERIOD > 0)
		{
			// One window is created for the whole process, by the first instance made with
			// instrumentation enabled.
			if (grid == null)
			{
				grid = createFrame();
			}

			// Check whether thread time measurements are supported by this JVM
			try
			{
				threadBean.setThreadCpuTimeEnabled(true);
				measuringThreadCPUTime = true;
			}
			catch (Throwable e)
			{
				// Fall back to wall time
				System.err.println("ThreadMXBean: thread CPU time instrumentation not supported");
			}

			// Without a name no histogram panel is added and beginFrame and endFrame do nothing.
			if (name != null)
			{
				// Set up constraints before adding the panel
				constraints.gridwidth = 1;
				constraints.weightx = constraints.weighty = 1.0;
				constraints.anchor = GridBagConstraints.CENTER;
				constraints.ipady = 0;
				constraints.gridy++;
				panel = new StatisticsPanel(frameTimer);
				statisticsPanels.add(panel);

				JPanel wrapperPanel = new JPanel(new BorderLayout());
				wrapperPanel.setBorder(BorderFactory.createTitledBorder((name == null ? "" : name + ": ")
								+ "last " + (GraphicsSettings.GRAPHICS_INSTRUMENTATION_PERIOD % 1000 == 0
								? GraphicsSettings.GRAPHICS_INSTRUMENTATION_PERIOD / 1000 + "s"
								: GraphicsSettings.GRAPHICS_INSTRUMENTATION_PERIOD + "ms") + " (black=median, red=top 5%)"));
				wrapperPanel.add(panel, BorderLayout.CENTER);
				grid.add(wrapperPanel, constraints);
			}
			else
			{
				panel = null;
			}
		}
		else
		{
			panel = null;
		}
		measuringThreadTime = measuringThreadCPUTime;

	}

	public void beginFrame()
	{
		if (panel != null)
		{
			panel.beginFrame();
		}
	}

	public void endFrame()
	{
		if (panel != null)
		{
			panel.endFrame();
		}
	}

	private static class Sample
	{
		long t;
		double duration; // represented in fractions of 1 second

		public Sample(double duration)
		{
			t = System.currentTimeMillis();
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(Locale.US, "(%.2f: %.2f)", t * 1e3d, duration * 1e3d);
		}
	}

	abstract static class LoadPanel extends JPanel
	{
		// Reserve space for percentage labels
		protected static final int LABEL_WIDTH = 30;
		/**
		 * One bar per sample across the width left after the label column: (570 - 30) / 3 = 180
		 * samples.
		 */
		protected static final int MAX_NBR_SAMPLES = (PANEL_SIZE.width - LABEL_WIDTH) / BAR_WIDTH;

		protected final Deque<Sample> samples = new LinkedList<>();

		protected double xscale = 1.0, yscale = 1.0;

		protected LoadPanel()
		{
			setPreferredSize(PANEL_SIZE);
			setBackground(Color.WHITE);
			setOpaque(true);
			addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentResized(ComponentEvent e)
				{
					// Painting uses PANEL_SIZE coordinates and is scaled to the actual size
					// through these factors.
					xscale = (double) LoadPanel.this.getWidth() / PANEL_SIZE.width;
					yscale = (double) LoadPanel.this.getHeight() / PANEL_SIZE.height;
					repaint();
				}
			});
		}

		public abstract void addSample();

		@Override
		protected void paintComponent(Graphics g)
		{
			long time0 = System.currentTimeMillis();

			super.paintComponent(g);
			Graphics2D gg = (Graphics2D) g;
			gg.scale(xscale, yscale);

			List<Probe> activeProbes = new ArrayList<>();
			Iterator<ProbeEvent> probeEventIt = probeEvents.iterator();

			// First probe event, if any
			ProbeEvent ev = probeEventIt.hasNext() ? probeEventIt.next() : null;

			// Bars are right-aligned: with fewer samples than MAX_NBR_SAMPLES the first bar starts
			// at the empty slots' width, so the newest sample always ends at the label column.
			int xpos = MAX_NBR_SAMPLES - samples.size();

			for (Sample sample : samples)
			{
				// Process all probe events up to this sample, to determine currently active probes
				while (ev != null && ev.timestamp < sample.t)
				{
					if (ev.active)
					{
						activeProbes.add(ev.probe);
					}
					else
					{
						activeProbes.remove(ev.probe);
					}
					ev = probeEventIt.hasNext() ? probeEventIt.next() : null;
				}
				// When several probes overlap, the bar takes the color of the one switched on
				// earliest that is still active.
				gg.setColor(activeProbes.isEmpty() ? Color.LIGHT_GRAY : activeProbes.get(0).color);
				int height = (int) Math.round(sample.duration * PANEL_SIZE.height);
				gg.fillRect(xpos * BAR_WIDTH, PANEL_SIZE.height - height, BAR_WIDTH, height);
				xpos++;
			}

			FontMetrics m = gg.getFontMetrics();
			for (int h = 10; h < 100; h += 10)
			{
				final int y = (100 - h) * PANEL_SIZE.height / 100;
				g.setColor(Color.GRAY);
				gg.drawLine(0, y, PANEL_SIZE.width - LABEL_WIDTH - 1, y);
				g.setColor(Color.BLACK);
				gg.drawString(String.format("%2d%%", h), PANEL_SIZE.width - LABEL_WIDTH,
								SwingAccess.verticallyAlignedStringY(y, m));
			}

			// Paint time is added to overhead so EdtLoadPanel can subtract it from EDT CPU time.
			overhead += System.currentTimeMillis() - time0;
		}
	}

	private static class CpuLoadPanel extends LoadPanel
	{
		@Override
		public void addSample()
		{
			final double y;
			if (osBean instanceof com.sun.management.OperatingSystemMXBean)
			{
				y = ((com.sun.management.OperatingSystemMXBean) osBean).getProcessCpuLoad();
			}
			else
			{
				// The fallback is the system load average, which is not a 0..1 fraction and may be
				// negative when unavailable.
				y = osBean.getSystemLoadAverage();
			}

			samples.addLast(new Sample(y));
			// Trims so fewer than MAX_NBR_SAMPLES remain, keeping every bar inside the panel.
			while (samples.size() >= MAX_NBR_SAMPLES)
			{
				samples.removeFirst();
			}
			repaint();
		}
	}

	private static class EdtLoadPanel extends LoadPanel
	{
		private long lastSample = -1L;
		private long timeOfLastSample = -1L;

		@Override
		public void addSample()
		{
			final long t = System.nanoTime();
			final long tlast = timeOfLastSample;
			final long clast = lastSample;
			final long c = threadBean.getCurrentThreadCpuTime();

			// The first call only records a baseline; a load sample needs two CPU time readings.
			if (tlast >= 0)
			{
				final long dt = t - tlast;
				// overhead is in ms, CPU time in ns
				final long dc = c - clast - overhead * 1_000_000L;
				overhead = 0L;

				// A ratio of CPU nanoseconds to wall nanoseconds, e.g. 25 ms of CPU over a 50 ms
				// interval gives 0.5, drawn at half the panel height.
				samples.addLast(new Sample((double) dc / dt));
				while (samples.size() >= MAX_NBR_SAMPLES)
				{
					samples.removeFirst();
				}
				repaint();
			}
			lastSample = c;
			timeOfLastSample = t;
		}
	}

	private static final Color DISTRIBUTION_COLOR = new Color(0.9f, 0.9f, 0.9f);
	private static final Font FPS_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 20);

	private class StatisticsPanel extends JPanel
	{
		// Frame duration samples within the instrumentation period.
		private final List<Sample> samples = new LinkedList<>();

		// Height (in pixels) reserved at the bottom for the millisecond scale numbers.
		private static final int SCALE_DISPLAY_HEIGHT = 16;

		// Scaling from PANEL_SIZE to the actual panel size.
		private double xscale = 1.0, yscale = 1.0;

		// Time at which the currently processed frame (if any) began. Thread time or wall time,
		// as denoted by measuringThreadTime.
		private double t0;

		/**
		 * Creates a new StatisticsPanel, which draws a histogram of frame durations
		 * over the last GRAPHICS_INSTRUMENTATION_PERIOD milliseconds.
		 */
		StatisticsPanel(FrameTimer frameTimer)
		{
			super(null);

			setPreferredSize(PANEL_SIZE);
			setBackground(Color.WHITE);
			setOpaque(true);

			JButton b;
			if (frameTimer != null)
			{
				b = new JButton("drop frames");
				b.addActionListener(ev -> frameTimer.simulateFramesDropped());
				add(b);
			}
			else
			{
				b = null;
			}

			addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentResized(ComponentEvent e)
				{
					xscale = (double) StatisticsPanel.this.getWidth() / PANEL_SIZE.width;
					yscale = (double) StatisticsPanel.this.getHeight() / PANEL_SIZE.height;
					if (b != null)
					{
						// The layout is null, so the button is placed by hand near the top right
						// on every resize.
						b.setBounds(getWidth() - 120, 50, 100, 40);
					}
					repaint();
				}
			});
		}



		/**
		 * Called when processing of a new frame begins.
		 */
		public void beginFrame()
		{
			// Thread CPU time or wall time in seconds; must match the clock used in endFrame for
			// dt to make sense.
			t0 = (measuringThreadTime
							? threadBean.getCurrentThreadCpuTime()
							: System.nanoTime()) * 1e-9;
		}

		/**
		 * Called when processing of a frame is complete.
		 */
		public void endFrame()
		{
			final double t1 = (measuringThreadTime
							? threadBean.getCurrentThreadCpuTime()
							: System.nanoTime()) * 1e-9;
			final double dt = t1 - t0;
			final Sample sample = new Sample(dt);
			samples.add(sample);
			// Samples older than GRAPHICS_INSTRUMENTATION_PERIOD ms are dropped here and again in
			// paintComponent, so the list stays bounded even when the panel is not repainted.
			samples.removeIf(s -> s.t < sample.t - GraphicsSettings.GRAPHICS_INSTRUMENTATION_PERIOD);
		}

		private double percentile(int[] bins, double percentile)
		{
			// Returns the first bin whose running count passes the share of samples; if none does,
			// the result lies past the last bin, so no bar is marked.
			final double threshold = samples.size() * percentile;
			int i, count = 0;
			for (i = 0; i < bins.length; ++i)
			{
				if (count + bins[i] > threshold)
				{
					return i;
				}
				count += bins[i];
			}
			return bins.length;
		}

		@Override
		public void paintComponent(Graphics g)
		{
			long time0 = System.currentTimeMillis();

			super.paintComponent(g);
			Graphics2D gg = (Graphics2D) g;
			final AffineTransform originalTransform = gg.getTransform();
			gg.scale(xscale, yscale);

			final long now = time0;

			// Exclude obsolete samples based on age
			samples.removeIf(s -> s.t < now - GraphicsSettings.GRAPHICS_INSTRUMENTATION_PERIOD);

			final int bins[] = new int[BARS_PER_MILLIS * MAX_MILLIS];
			int maxBinHeight = 0;

			for (Sample sample : samples)
			{
				// Durations are in seconds, so each bin covers 0.1 ms; e.g. 0.0042 s maps to bin
				// 42. Anything at or past MAX_MILLIS is clamped into the last bin.
				final int bin = (int) Math.min(bins.length - 1, sample.duration * BARS_PER_MILLIS * 1000.0);
				bins[bin] += 1;
				if (bins[bin] > maxBinHeight)
				{
					maxBinHeight = bins[bin];
				}
			}

			// Median and 95th percentile
			final double median = percentile(bins, 0.50);
			final double max = percentile(bins, 0.95);

			// Draw vertical scale lines at each millisecond
			g.setColor(Color.LIGHT_GRAY);
			for (int m = 1; m <= MAX_MILLIS; ++m)
			{
				g.drawLine(m * BAR_WIDTH * BARS_PER_MILLIS, 0, m * BAR_WIDTH * BARS_PER_MILLIS,
								PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT - 1);
			}

			if (maxBinHeight > 0)
			{
				for (int i = 0; i < bins.length; ++i)
				{
					final int height = (int) Math.round((double) (bins[i] * (PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT)) / maxBinHeight);
					if (i == (int) median)
					{
						g.setColor(Color.BLACK);
					}
					else if (i >= max && (int) max != (int) median)
					{
						g.setColor(Color.RED);
					}
					else
					{
						g.setColor(DISTRIBUTION_COLOR);
					}
					g.fillRect(BAR_WIDTH * i, PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT - height, 2, height);
				}
			}

			// Draw numbers at each scale line
			g.setColor(Color.BLACK);
			FontMetrics m = g.getFontMetrics();
			for (int tick = 1; tick <= MAX_MILLIS; ++tick)
			{
				final String label = Integer.toString(tick);
				g.drawString(label, tick * BAR_WIDTH * BARS_PER_MILLIS - m.stringWidth(label) / 2,
								SwingAccess.verticallyAlignedStringY(PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT / 2, m));
			}

			if (samples.size() >= 2)
			{
				// Compute FPS and display
				double sum = 0.0;
				for (int i = 1; i < samples.size(); ++i)
				{
					// FPS comes from the mean gap between sample creation times in ms, e.g. gaps
					// of 20 ms give 50 fps.
					sum += samples.get(i).t - samples.get(i - 1).t;
				}
				final long fps = Math.round(1000.0 / (sum / (samples.size() - 1)));
				final String fpsLabel = String.format(Locale.US, "%d fps", fps);
				g.setFont(FPS_FONT);
				m = g.getFontMetrics();
				g.drawString(fpsLabel, PANEL_SIZE.width - m.stringWidth(fpsLabel), m.getHeight());
			}
			// The transform is restored so later painting on this Graphics is not scaled.
			gg.setTransform(originalTransform);

			overhead += System.currentTimeMillis() - time0;
		}
	}
}
