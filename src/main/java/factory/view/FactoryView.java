/*
 * Displays a running conveyor simulation in a Swing window with a statistics bar below it. A
 * canvas draws the scene each frame from the shared Simulation state. A separate thread counts
 * passed and failed widgets per kind and times a benchmark. The constructor builds the frame and
 * canvas before the Simulation, and nothing is shown until startSimulation starts the simulation,
 * the statistics thread and, on the event thread, a clock and the frame timer that drives
 * repaints. All scene drawing uses fixed 440 by 164 unit coordinates multiplied by scale, which
 * the resize listener recomputes.
 */
package factory.view;

import factory.control.Debris;
import factory.control.DynamicState;
import factory.control.Simulation;
import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import se.evsavia.cs.util.CachedScalableImage;
import se.evsavia.cs.util.FrameTimer;
import se.evsavia.cs.util.GraphicsAcceleration;
import se.evsavia.cs.util.GraphicsInstrumentation;
import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.SwingAccess;

/**
 * The factory view.
 */
public class FactoryView {
	
	// ---------------------------------------------------------------------------------
	// General
	// ---------------------------------------------------------------------------------
	
	/**
	 * Initializes graphics subsystem.
	 * Enables hardware acceleration of Java2D graphics.
	 * Sets the cross-platform L&F.
	 */
	static {
		// Runs once when the class loads, before any component is created, so acceleration and
		// look and feel apply to every window built here; if the look-and-feel switch throws, the
		// exception is ignored and the default stays.
		GraphicsAcceleration.enable();
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
		}
	}
	
	// ---------------------------------------------------------------------------------
	// Images and Paths
	// ---------------------------------------------------------------------------------
	
	/**
	 * Distance between the conveyor belt marks.
	 */
	private static final int BELT_MARK_DISTANCE = 20;
	
	/**
	 * Nbr of spokes on each conveyor wheel.
	 */
	private static final int CONVEYOR_WHEEL_NBR_SPOKES = 6;
	
	/**
	 * Horizontal start of the straight belt run, about 9.59 units in: the other leg of a right
	 * triangle with hypotenuse 24 and side 22 (sqrt(576 - 484) = sqrt 92).
	 */
	private static final double BELT_MARK_MIN_X = Math.sqrt(576.0 - Math.pow(22.0, 2.0));
	
	/**
	 * Visual transparent color.
	 */
	private static final Color TRANSPARENT = new Color(0.0f,0.0f,0.0f,0.0f);
	
	/**
	 * Transparent red, used as outer color of the paint spray gradient.
	 */
	private static final Color TRANSPARENT_RED = new Color(1.0f,0.0f,0.0f,0.0f);
	
	/**
	 * Background color. 
	 */
	private static final Color FACTORY_BACKGROUND = Color.WHITE;
	
	/**
	 * Default Y coordinate for the conveyor spokes.
	 */
	private static final int WHEEL_MARK_CENTER_Y = 132;
	
	/**
	 * Default conveyor clip.
	 */
	private static final Shape DEFAULT_CLIP = new Rectangle(440,164);

	/**
	 * About 0.165 rad (9.5°), the arctangent of 1/6. drawWheelSpokesAndBeltMarks uses it as the
	 * margin for drawing an extra spoke at either edge of the drawn half-wheel.
	 */
	private static final double SPOKE_APPEAR_ANGLE = Math.atan2(1,CONVEYOR_WHEEL_NBR_SPOKES);
	
	/**
	 * Shared by the simulation and the statistics icons. Each call returns a new view for the
	 * given Widget constant, and a constant without a case throws an Error, so a new kind needs a
	 * case here.
	 */
	private static final Function<Widget,WidgetView> widgetFactory = item -> {
		switch (item) {
			case ORANGE_MARBLE:
				return new OrangeWidgetView();
			case GREEN_BLOB:
				return new GreenWidgetView();
			case BLUE_EGG:
				return new BlueWidgetView();
			default: throw new Error("Unknown item kind: " + item);
		}
	};
	
	// ---------------------------------------------------------------------------------
	// Press
	// ---------------------------------------------------------------------------------
	
	private static final int PRESS_PISTON_MOVING_LENGTH = 10;
	/**
	 * The head shape, both head gradients and the cached press image all span x 0 to this width.
	 */
	private static final int PRESS_HEAD_WIDTH = 32;
	
	/**
	 * The gradient spans x 13 to 19, the same six units as the piston bar drawn in the press
	 * image.
	 */
	private static final Paint PRESS_PISTON_PAINT = new LinearGradientPaint(
		13,0,19,0,FactoryBackground.PISTON_PARAMS.fractions,FactoryBackground.PISTON_PARAMS.colors
	);
	
	/**
	 * Domed head outline with these steps. The left quarter of a 26 by 16 ellipse runs from the
	 * top at (13, 10) down to (0, 18). Straight lines go to y 18.1 and across the full width. The
	 * right quarter then climbs back to (19, 10), and the path closes across the top.
	 */
	@SuppressWarnings("serial")
	private static final Path2D PRESS_HEAD_SHAPE = new Path2D.Double() {{
		final double bevelRadius = 13;
		
		append(new Arc2D.Double(0,10,bevelRadius*2,16,90,90,Arc2D.OPEN),false);
		lineTo(0,18.1);
		lineTo(PRESS_HEAD_WIDTH,18.1);
		append(new Arc2D.Double(PRESS_HEAD_WIDTH-(bevelRadius*2),10,bevelRadius*2,16,0,90,Arc2D.OPEN),true);
		closePath();
	}};

	/**
	 * Stop fractions and colours for one gradient, kept as parallel arrays, which must be of equal
	 * length for LinearGradientPaint and RadialGradientPaint.
	 */
	static class GradientParams {
		float[] fractions;
		Color[] colors;
	}
	
	private static final GradientParams PRESS_HEAD_PARAMS = FactoryBackground.createRoundedGradient(
		FactoryBackground.TOOL_METAL_BRIGHT,FactoryBackground.TOOL_METAL_DARK,4
	);
	/**
	 * The mirrored stops feed the horizontal gradient across the head's base band. The unmirrored
	 * ones feed the radial gradient centred at (16, 18) with radius 16 that shades the dome.
	 */
	private static final GradientParams PRESS_HEAD_PARAMS_MIRRORED = FactoryBackground.mirrorGradient(PRESS_HEAD_PARAMS);
	private static final Paint PRESS_HEAD_PAINT_LINEAR = new LinearGradientPaint(
		0,0,PRESS_HEAD_WIDTH,0,PRESS_HEAD_PARAMS_MIRRORED.fractions,PRESS_HEAD_PARAMS_MIRRORED.colors
	);
	private static final Paint PRESS_HEAD_PAINT_RADIAL = new RadialGradientPaint(
		PRESS_HEAD_WIDTH/2f,18f,PRESS_HEAD_WIDTH/2f,
		PRESS_HEAD_PARAMS.fractions,PRESS_HEAD_PARAMS.colors
	);
	
	// ---------------------------------------------------------------------------------
	// Paint spray
	// ---------------------------------------------------------------------------------
	
	/** Shape of paint spray while active. */
	@SuppressWarnings("serial")
	public static final Path2D PAINT_SPRAY_SHAPE = new Path2D.Double() {{
		// A short line at y 42 from x 348 to 342 is followed by a chord across the 250° to 290°
		// arc of the radius-25 circle around (345, 42), giving a 40° wedge that opens straight
		// down from the nozzle.
		moveTo(348,42);
		lineTo(350-8,42);				
		append(new Arc2D.Double(320,17,50,50,250,40,Arc2D.CHORD),true);
		closePath();
	}};
	
	// ---------------------------------------------------------------------------------
	// Frame and canvas.
	// ---------------------------------------------------------------------------------
	
	public static final int TUBE_WIDTH = 10;
	
	/** Default window size. */
	private static final Dimension DEFAULT_WINDOW_SIZE = new Dimension(880,328);
	
	/** Current window scaling.. */
	private double scale = DEFAULT_WINDOW_SIZE.height / 164.0;
	
	/** Frame. */
	private final JFrame frame;
	
	/** Canvas. */
	private FactoryCanvas canvas;
	
	// ---------------------------------------------------------------------------------
	// Statistics
	// ---------------------------------------------------------------------------------
	
	private static final int BENCHMARK_COUNT = 10;
	/**
	 * Benchmark limit in milliseconds, inversely proportional to the simulation rate; a rate of
	 * 2.5 gives ceil(27500 / 2.5) = 11000 ms for the ten widgets.
	 */
	private static final long BENCHMARK_TIME = (long)Math.ceil(27500.0 / GraphicsSettings.SIMULATION_RATE);
	
	private static final Font COUNTER_FONT = new Font(Font.SANS_SERIF,Font.BOLD,14);
	private static final Font TICKER_FONT = SwingAccess.fontWithTracking(new Font(Font.MONOSPACED,Font.PLAIN,16), 0.08);
	private static final Color STATS_PANEL_BACKGROUND = new Color(245,245,245);
	
	/**
	 * Counter cell that stays grey until its first increase, then takes its own colours. Only the
	 * statistics thread writes count, but event-thread tasks read it, hence volatile.
	 */
	private class CounterLabel extends JLabel {
		private volatile int count = 0;
		private final Color background, foreground;
		
		public CounterLabel(Color background, Color foreground) {
			super("0",SwingConstants.CENTER);
			this.background = background;
			this.foreground = foreground;
			setBackground(Color.LIGHT_GRAY);
			setOpaque(true);
			setFont(COUNTER_FONT);
			setPreferredSize(new Dimension(40,26));
		}
		
		public void increase() {
			++count;
			// The label changes on the event thread. The text reads count when the task runs, so
			// queued tasks may all show the latest value.
			SwingUtilities.invokeLater(() -> {
				setBackground(background);
				setForeground(foreground);
				setText(Integer.toString(count));
			});
		}
		
		public int get() { return count; }
	}
	
	/**
	 * Both arrays are indexed by each kind's position in Widget.values(), matching the rows built
	 * in createFrame and the indexOf lookup in runStatistics.
	 */
	private final CounterLabel[] passCounters = new CounterLabel[Widget.values().length];
	private final CounterLabel[] failCounters = new CounterLabel[Widget.values().length];
	
	private final JLabel tickerLabel = SwingAccess.getConfined(() -> new JLabel("0:00",SwingConstants.CENTER));
	private final JLabel benchmarkPanel = SwingAccess.getConfined(() -> new JLabel(" ",SwingConstants.CENTER));
	private final JLabel benchmarkStatus = SwingAccess.getConfined(() -> new JLabel("BENCHMARK TEST PASSED",SwingConstants.CENTER));
	
	// ---------------------------------------------------------------------------------
	// Simulation
	// ---------------------------------------------------------------------------------
	
	private final Simulation<WidgetView> sim;
	
	public Conveyor getConveyor() { return sim.conveyor; }
	public Tool getPressTool() { return sim.press; }
	public Tool getPaintTool() { return sim.painter; }
	
	// ---------------------------------------------------------------------------------
	// Setup
	// ---------------------------------------------------------------------------------
	
	public FactoryView() {
		/* Configure frame. */
		frame = SwingAccess.getConfined(this::createFrame);
		
		// The second argument turns the current belt speed into a PaintDrop, so debris the
		// simulation produces is drawn by the canvas through PaintDrop.draw.
		sim = new Simulation<WidgetView>(
			widgetFactory, beltSpeed -> new PaintDrop(beltSpeed)
		);
		SwingAccess.setEdtPriorityToMax();
	}
	
	/**
	 * Besides returning the frame, this assigns the canvas field, which the resize listener, paint
	 * code and startSimulation rely on.
	 */
	private JFrame createFrame() {
		JFrame frame = new JFrame("Widget Factory");
		
		/* Configure canvas */
		canvas = new FactoryCanvas(frame);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// A null layout leaves placement of the canvas to the resize listener instead of a layout
		// manager stretching it.
		final JPanel wrapper = new JPanel(null);
		wrapper.setPreferredSize(DEFAULT_WINDOW_SIZE);
		canvas.setBounds(new Rectangle(DEFAULT_WINDOW_SIZE));
		wrapper.add(canvas);
		frame.add(wrapper,BorderLayout.CENTER);

		GridBagConstraints cc = new GridBagConstraints();
		cc.fill = GridBagConstraints.BOTH;
		
		JPanel statsPanel = new JPanel(new GridBagLayout());
		statsPanel.setBackground(STATS_PANEL_BACKGROUND);
		statsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED),BorderFactory.createEmptyBorder(8,0,8,0)));
		{
			// Column 0 and the columns around the benchmark and clock hold empty weighted labels
			// that share out spare width. Row 0 holds the PASS and FAIL headings in columns 2 and
			// 3. Each widget kind gets its own row below, with icon, pass counter and fail counter
			// in columns 1 to 3.
			cc.weightx = 0.1; statsPanel.add(new JLabel(),cc);
			final JLabel passLabel = new JLabel("PASS",SwingConstants.CENTER), failLabel = new JLabel("FAIL",SwingConstants.CENTER);
			passLabel.setFont(COUNTER_FONT); passLabel.setForeground(Color.GRAY);
			failLabel.setFont(COUNTER_FONT); failLabel.setForeground(Color.GRAY);
			cc.insets = new Insets(1,1,1,1);
			cc.gridx = 2; cc.gridy = 0;	cc.weightx = 0; cc.ipady = 8; statsPanel.add(passLabel,cc);
			cc.gridx++; 				  				statsPanel.add(failLabel,cc);
			cc.ipady = 0;
			final Widget[] itemTypes = Widget.values();
			final DynamicState stationary = new DynamicState();
			cc.ipadx = 8; for (int i = 0; i < itemTypes.length; i++) {
				int captureHeight = 50;
				final WidgetView captureItem = widgetFactory.apply(itemTypes[i]);
				// The preview of each kind gets fixed state values and a height used to centre it
				// in the icon: 30 units for the marble and blob, 50 for the egg.
				switch (itemTypes[i]) {
					case ORANGE_MARBLE:
						captureItem.setState(0,1);
						captureHeight = 30;
						break;
					case GREEN_BLOB:
						captureItem.setState(0.7,0);
						captureHeight = 30;
						break;
					case BLUE_EGG:
						break;
				}
				final int captureHeight1 = captureHeight;
				
				JLabel widgetLabel = new JLabel(new Icon() {
					public void paintIcon(Component c, Graphics g, int x, int y) {
						Graphics2D g2 = (Graphics2D)g.create();
						g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
						g2.scale(0.5,0.5);
						// The preview is drawn at half size and shifted by its height. For
						// captureHeight 30 the offset is y - 108 + 40 = y - 68, and for 50 it is y
						// - 58.
						g2.translate(x+15.0,y-108+(50+captureHeight1)/2);
						g2.setColor(Color.RED);
						captureItem.draw(g2,stationary,1,true);
						g2.dispose();
					}
					public int getIconWidth() { return 16; }
					public int getIconHeight() { return 26; }
				},SwingConstants.CENTER);
				// After the loop, gridx is 3 and gridy is the last widget row; the cells added
				// next build on these values.
				cc.gridx = 1; cc.gridy++; statsPanel.add(widgetLabel,cc);
				passCounters[i] = new CounterLabel(Color.GREEN,Color.BLACK); 	cc.gridx++; statsPanel.add(passCounters[i],cc);
				failCounters[i] = new CounterLabel(Color.RED,Color.WHITE);		cc.gridx++; statsPanel.add(failCounters[i],cc);
			}
			// To the right of the counters come a spacer, then the benchmark text and status.
			// These share one column, two rows each. Another spacer follows, then the clock in
			// rows 2 and 3, then a final spacer.
			cc.ipadx = 0; cc.weightx = 0.1;							cc.gridx++; 			    cc.insets = new Insets(0,0,0,0);			statsPanel.add(new JLabel(),cc);
			cc.gridx++; cc.gridy = 0; cc.weightx = 1.0; cc.gridheight = 2; cc.insets = new Insets(1,8,1,8); 	statsPanel.add(benchmarkPanel,cc);
			cc.gridy+=2;																												statsPanel.add(benchmarkStatus,cc);
			cc.gridx++; cc.gridy = 0; cc.weightx=0.1;				cc.insets = new Insets(0,0,0,0);			statsPanel.add(new JLabel(),cc);
			cc.gridx++; cc.gridy=2; cc.gridheight = 2; cc.weightx=0.0;													tickerLabel.setFont(TICKER_FONT); tickerLabel.setForeground(Color.DARK_GRAY); statsPanel.add(tickerLabel,cc);
			cc.gridx++; cc.gridy = 0; cc.weightx = 0.1;				cc.insets = new Insets(0,0,0,0);			statsPanel.add(new JLabel(),cc);
		}
		frame.add(statsPanel,BorderLayout.SOUTH);
		
		benchmarkPanel.setOpaque(true); benchmarkPanel.setBackground(STATS_PANEL_BACKGROUND); benchmarkPanel.setForeground(Color.GRAY); benchmarkPanel.setVisible(false);
		// The status text starts in the panel's background colour, so "BENCHMARK TEST PASSED"
		// stays invisible until runStatistics sets result colours.
		benchmarkStatus.setOpaque(true); benchmarkStatus.setBackground(STATS_PANEL_BACKGROUND); benchmarkStatus.setForeground(STATS_PANEL_BACKGROUND);
		benchmarkStatus.setFont(SwingAccess.fontWithTracking(new Font(Font.SANS_SERIF, Font.BOLD, 16), 0.08));
		
		// Packing sizes the window from the preferred sizes, so the wrapper starts at 880 by 328,
		// matching the initial scale of 2.0.
		frame.pack();
		frame.setLocationRelativeTo(null);  // Center on screen
		
		wrapper.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Scale is the smaller ratio of the wrapper to the 440 by 164 scene, never below
				// 0.1, so the whole scene fits. A 1000 by 328 wrapper gives ratios 2.27 and 2.0,
				// so scale 2.0. The canvas is then 880 by 328, centred at x 60 and resting on the
				// bottom edge.
				final double oldScale = scale;
				double xratio = wrapper.getWidth() / 440.0;
				double yratio = wrapper.getHeight() / 164.0;
				scale = Math.max(Math.min(xratio,yratio),0.1f);
				int width = (int)(scale*440), height = (int)(scale*164);
				int x = (wrapper.getWidth() - width) / 2;
				int y = wrapper.getHeight() - height;
				canvas.setBounds(x,y,width,height);
				// Tells the frame timer the size changed, passing true only when the window
				// shrank.
				canvas.frameTimer.resetStatistics(scale < oldScale);
				frame.repaint();
			}
		});
		
		return frame;
	}
		
	public void startSimulation() {
		sim.start();
		// The statistics thread blocks on completed items for as long as the program runs.
		new Thread(this::runStatistics).start();
		SwingUtilities.invokeLater(() -> {
			// The clock ticks once per second on the event thread and shows minutes and seconds,
			// so after 75 ticks it reads 1:15.
			new javax.swing.Timer(1000,new ActionListener() {
				private int secs = 0;
				public void actionPerformed(ActionEvent e) {
					secs++;
					tickerLabel.setText(String.format("%d:%02d",secs/60,secs%60));
				}
			}).start();
			// The frame becomes visible only here, after sim was assigned in the constructor. The
			// frame timer that drives repaints starts after that.
			frame.setVisible(true);
			canvas.frameTimer.start();
		});
	}
	
	private int total(CounterLabel[] counters) {
		return Arrays.stream(counters).mapToInt(CounterLabel::get).sum();
	}
	
	private void runStatistics() {
		// Benchmark time is measured from the start of this thread, not from the first completed
		// item.
		long benchmarkStart = System.currentTimeMillis();
		final List<Widget> itemTypes = Arrays.asList(Widget.values());
		try {
			while (true) {
				// Blocks until the conveyor finishes an item. The item's kind selects the counter
				// row and isOk chooses pass or fail.
				final WidgetView item = sim.conveyor.awaitNextCompletedItem();
				((item.isOk() ? passCounters : failCounters)[itemTypes.indexOf(item.kind)]).increase();
				final int passed = total(passCounters);
				final int failed = total(failCounters);
				// The result text becomes visible only if nothing failed and the first widget kind
				// has at least one pass.
				final boolean showBenchmark = failed == 0 && passCounters[0].get() > 0;
			// Each item raises exactly one counter by one. So passed equals BENCHMARK_COUNT with
			// zero failures on at most one iteration, and the result is published once. When the
			// tenth consecutive pass arrives, its duration is compared with BENCHMARK_TIME.
			if (passed == BENCHMARK_COUNT && failed == 0) {
					final long duration = System.currentTimeMillis() - benchmarkStart;
					final boolean ok = BENCHMARK_TIME >= duration;
					SwingUtilities.invokeLater(() -> {
						benchmarkPanel.setVisible(showBenchmark);
						benchmarkPanel.setText(String.format(Locale.US,"%s widgets in %5.2fs  (requirement: %.2fs)",BENCHMARK_COUNT,duration/1000.0,BENCHMARK_TIME/1000.0));
						if (ok) {
							benchmarkStatus.setBackground(Color.GREEN);
							benchmarkStatus.setForeground(Color.BLACK);
						}
						else {
							benchmarkStatus.setBackground(Color.RED);
							benchmarkStatus.setForeground(Color.WHITE);
							// Freezing the preferred size at the current size keeps the shorter
							// text from changing the layout.
							benchmarkStatus.setPreferredSize(benchmarkStatus.getSize());
							benchmarkStatus.setText("TOO SLOW");
							// Swaps foreground and background every 500 ms so the red status
							// blinks; the timer is never stopped.
							javax.swing.Timer t = new javax.swing.Timer(500,e -> {
								Color c = benchmarkStatus.getBackground();
								benchmarkStatus.setBackground(benchmarkStatus.getForeground());
								benchmarkStatus.setForeground(c);
							});
							t.start();
						}
					});
				}
			}
		} catch (InterruptedException e) {
			// Interrupting the statistics thread ends it with an Error.
			throw new Error(e);
		}
	}
	
	// ---------------------------------------------------------------------------------
	// The one single canvas.
	// ---------------------------------------------------------------------------------
	
	/**
	 * The canvas.
	 */
	@SuppressWarnings("serial")
	private class FactoryCanvas extends JPanel {
		/** Factory background image. */
		private final CachedScalableImage background;
		
		/** Tracks redraws. */
		private final FrameTimer frameTimer;
		
		/** Instruments rendering. */
		private final GraphicsInstrumentation instrumentation;
		
		/**
		 * Creates the canvas
		 */
		private FactoryCanvas(JFrame frame) {
			// FactoryBackground supplies the static scene as a cached image. The frame timer is
			// given repaint and supplies the quality level read in paintComponent.
			background = new FactoryBackground();
			frameTimer = new FrameTimer(this::repaint);
			instrumentation = new GraphicsInstrumentation(this.getClass().getSimpleName(),frameTimer);
			setPreferredSize(DEFAULT_WINDOW_SIZE);
			setBackground(FACTORY_BACKGROUND);
			setOpaque(true);
		}
		
		/**
		 * Draws the conveyor belt marks and wheel spokes in a simplified way
		 * that works also when the transform is rotated for the opposite wheel.
		 * @param g  graphics in correct transform
		 */
		private void drawWheelSpokesAndBeltMarks(Graphics2D g) {
			// Marks are filled in the background colour at y 111 of the scene. The spokes are
			// drawn around a wheel centre at x 0, y 132.
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		    g.setColor(FACTORY_BACKGROUND);
			
			// Paint belt marks.
			final double beltOffset = sim.conveyor.getPosition() % BELT_MARK_DISTANCE;
			// Antialiasing is off for the 2 by 1 marks so each stays a sharp rectangle.
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
			// Shifting by the belt position modulo 20 makes the marks scroll and wrap every 20
			// units. The count keeps them on the straight run: an offset of 0 gives (440 - 19.18 -
			// 3) / 19 = 21.99, so 21 marks.
			g.translate(beltOffset + BELT_MARK_MIN_X,0);
			final int numberOfMarks = (int)((440 - 2 * BELT_MARK_MIN_X - beltOffset - 3)/19);
			for (int i = 0; i < numberOfMarks; ++i) {
				g.fillRect(i * BELT_MARK_DISTANCE,111,2,1);
			}
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			// Undoes the mark shift and moves the origin to the wheel centre at (0, 132).
			g.translate(-beltOffset - BELT_MARK_MIN_X,WHEEL_MARK_CENTER_Y);
			// Spokes repeat every 60° (π/3), so only the angle within one spoke step matters.
			final double wheelAngle = (sim.conveyor.getWheelAngle() % (2*Math.PI/CONVEYOR_WHEEL_NBR_SPOKES));
			int nSpokes = 3;
			// Rotating by angle - π/2 points the first spoke up, and each step turns it 60°
			// clockwise. Three spokes therefore cover straight up to straight down on the +x side.
			// At 0.1 rad a fourth spoke just past straight down is added. From about 0.88 rad,
			// drawing starts one step back, just before straight up, again with four spokes.
			if (wheelAngle < 2*Math.PI/CONVEYOR_WHEEL_NBR_SPOKES - SPOKE_APPEAR_ANGLE) {
				g.rotate(wheelAngle - Math.PI/2);
				if (wheelAngle < SPOKE_APPEAR_ANGLE) nSpokes++;
			}
			else {
				g.rotate(wheelAngle - Math.PI/2 - 2*Math.PI/CONVEYOR_WHEEL_NBR_SPOKES);
				nSpokes++;
			}
			g.setColor(FactoryBackground.WHEEL_COLOR);
			for (int i = 0; i < nSpokes; ++i) {
				// Each spoke is a 10 by 2 bar from radius 6 to 16 along the rotated x axis.
				g.fillRect(6,-1,10,2);
				g.rotate(2*Math.PI/CONVEYOR_WHEEL_NBR_SPOKES);
			}
		}
		
		/** Suspended tool. */
		private final CachedScalableImage press = new CachedScalableImage(PRESS_HEAD_WIDTH,22,FACTORY_BACKGROUND) {
			// Paints a 32 by 22 image with the piston bar on top, the dome and a base band from y
			// 18 to 22. Over these goes a ring gradient centred far below at (16, 58). It stays
			// transparent within 0.92 × 48 ≈ 44.2 units and darkens toward 48, so it tints only
			// the top of the dome near y 10.
			@Override protected void render(Graphics2D g) {
				g.setPaint(PRESS_PISTON_PAINT); g.fillRect(13,0,6,PRESS_PISTON_MOVING_LENGTH);
				g.setPaint(PRESS_HEAD_PAINT_RADIAL);  g.fill(PRESS_HEAD_SHAPE);
				g.setPaint(PRESS_HEAD_PAINT_LINEAR); g.fillRect(0,18,PRESS_HEAD_WIDTH,4);
				int capRadius = 48;
				g.setPaint(new RadialGradientPaint(PRESS_HEAD_WIDTH/2f,58f,capRadius,new float[] { 0.92f, 1.0f }, new Color[] { TRANSPARENT, FactoryBackground.TOOL_METAL_DARK }));
				g.fill(PRESS_HEAD_SHAPE);
			}
		};
		
		/* Draws the background, wheels and items. */
		@Override 
		public void paintComponent(Graphics graphics) {
			frameTimer.reportFrame();
			instrumentation.beginFrame();
			super.paintComponent(graphics);
			final FrameTimer.Quality quality = frameTimer.currentQuality();
			// Items and tools are antialiased only at FULL quality. MINIMUM also skips wheels,
			// belt marks and debris, and fills the spray with a flat colour.
			final Object antialiasing = quality != FrameTimer.Quality.FULL ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON;
			Graphics2D g = (Graphics2D)graphics;
			
			// From here on every position, including DEFAULT_CLIP, is in 440 by 164 scene units.
			g.scale(scale,scale);
			g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_SPEED);
			g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
			GraphicsConfiguration gc = getGraphicsConfiguration();
			
			background.draw(gc,g,0,0,scale);

			if (quality != FrameTimer.Quality.MINIMUM) {
				AffineTransform sceneTransform = g.getTransform();
				drawWheelSpokesAndBeltMarks(g);
				g.setTransform(sceneTransform);
				// A half turn about (220, 132), the scene's middle on the wheel line, maps the
				// left wheel and its marks onto the right end.
				g.rotate(Math.PI,220,132);
				drawWheelSpokesAndBeltMarks(g);
				g.setTransform(sceneTransform);
			}
			
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,antialiasing);
			
			/* Draw items (clip, reusing same transform inst) */ {
				final AffineTransform sceneTransform = g.getTransform();
				for (WidgetView item : sim.conveyor.currentItems()) {
					// Items at position -15 or below are skipped.
					if (item.position > -15) {
						item.draw(g,sim.conveyor.dynamics,scale,quality != FrameTimer.Quality.MINIMUM);
						// Item drawing may change the transform and clip, so both are restored
						// before the next item.
						g.setTransform(sceneTransform);
						g.setClip(DEFAULT_CLIP);
					}
				}
			}
			
			if (quality != FrameTimer.Quality.MINIMUM) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
				/* Draw debris (clip, reusing same transform inst) */ {
					final AffineTransform sceneTransform = g.getTransform();
					for (Debris.Fragment fragment : sim.debris) {
						fragment.draw(g);
						g.setTransform(sceneTransform);
						g.setClip(DEFAULT_CLIP);
					}
				}
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,antialiasing);
			}
		
			/* Press tool */ {
				final double py = sim.press.position();
				// The cached press image sits at x 79 and moves down by the press position.
				press.draw(gc,g,79,35+py,scale);
				
				/* Press status lamp */
				if (sim.press.isActive()) {
					g.setColor(Color.GREEN); g.fillOval(92,5,6,6);
				}
			}

			/* Paint tool */ {
				if (sim.painter.isActive()) {
					// Alpha pulses between 0.7 and 1.0. Its sine argument grows by 2π every 200 /
					// SIMULATION_RATE milliseconds.
					Color p = new Color(
						WidgetView.PAINT_COLOR.getRed()/255f, WidgetView.PAINT_COLOR.getGreen()/255f, WidgetView.PAINT_COLOR.getBlue()/255f,
						(float)(0.85+0.15*Math.sin(System.currentTimeMillis()*2*Math.PI*GraphicsSettings.SIMULATION_RATE/200))
					);
					// Above MINIMUM, the spray fades from the pulsing colour at (345, 15) to
					// transparent at radius 54.
					g.setPaint(quality == FrameTimer.Quality.MINIMUM ? p : new RadialGradientPaint(345,15,54, new float[] { 0.0f, 1.0f }, new Color[] { p, TRANSPARENT_RED }));
					g.fill(PAINT_SPRAY_SHAPE);
					// Activity lamp above the spray nozzle, drawn only while the painter is
					// active.
					g.setColor(Color.GREEN); g.fillOval(342,5,6,6);
				}
			}
			
			instrumentation.endFrame();
		}
	}
	
	/**
	 * Paint fragment made by the simulation's debris factory, with random start, drift, upward
	 * speed and transparency. It is drawn as a small teardrop flattened according to its vertical
	 * speed.
	 */
	private static class PaintDrop extends Debris.Fragment {
		private static final double MIN_DROP_ANGLE = Math.PI/8;
		
		private final Color color;
		
		@SuppressWarnings("serial")
		private static final Shape PAINT_DROP_SHAPE = new Path2D.Double() {{
			// Teardrop with its tip at (0, -3), joined to the lower half of a unit circle at the
			// origin and closed back to the tip.
			moveTo(0,-3); append(new Arc2D.Double(-1,0,2,2,180,180,Arc2D.CHORD),true); closePath();
		}};
		
		private PaintDrop(double beltSpeed) {
			// Drops start near the nozzle at x=345 ± 11, with random sideways drift biased against
			// the belt's speed. Upward speed is up to 150, squared-random so slow drops are more common.
			super(345 + 22 * (Math.random() - 0.5),108,30 * (Math.random() - 0.5) - 0.3 * beltSpeed,-150 * Math.pow(Math.random(),2),0,0);
			// Alpha is random between 0.1 and 0.3.
			color = new Color(
				WidgetView.PAINT_COLOR.getRed()/255f, WidgetView.PAINT_COLOR.getGreen()/255f, WidgetView.PAINT_COLOR.getBlue()/255f,
				(float)(0.1+0.2*Math.random())
			);
		}
		@Override
		public void draw(Graphics2D g) {
			g.translate(x,y);
			// The vertical scale is the sine of the motion angle against a fixed horizontal 50,
			// with a magnitude of at least π/8. A vy of 50 gives sin(π/4) ≈ 0.71. A vy of -10
			// gives about -0.2, raised to -π/8, which yields a scale of -0.38 that turns the tip
			// downward.
			double rot = Math.atan2(vy, 50);
			g.scale(1,Math.sin(Math.signum(rot) * Math.max(Math.abs(rot),MIN_DROP_ANGLE)));
			g.setColor(color); g.fill(PAINT_DROP_SHAPE);
		}
	}
}
