package wash.simulation.view;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

import se.evsavia.cs.util.FrameTimer;
import se.evsavia.cs.util.GraphicsInstrumentation;
import se.evsavia.cs.util.HiResIcon;
import se.evsavia.cs.util.ScaleState;

import tellafen.WashingMachineParams;

import wash.simulation.model.FailureMode;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

/**
 * Visualization of the washing machine.
 */
public class WashingView extends JFrame implements WashingMachineParams {
	private enum FloodingMode {
		/** Water is leaking out of the machine via the open hatch. */
		TRICKLE_FROM_OPEN_HATCH,

		/** Water is leaking out of the machine via the closed hatch. */
		TRICKLE_FROM_CLOSED_HATCH,

		/** Water is not trickling out of the hatch. */
		NO_TRICKLE
	}

	private enum HatchState {
		CLOSED, OPENING, OPEN
	}

	/** Colour of indicators. */
	public static final Color INDICATOR_COLOR = new Color(1.0f, .9f, 0.5f);

	/** Font used by LCD-style text elements. */
	public static final Font INDICATOR_FONT = new Font(Font.MONOSPACED, Font.BOLD, 12);

	/**
	 * Size of the machine graphic, in unscaled pixels.
	 */
	private static final Rectangle MACHINE_RECT = new Rectangle(MACHINE_WIDTH, MACHINE_HEIGHT);

	/** Colour used for anything intentionally left transparent. */
	private static final Color TRANSPARENT = new Color(1f, 0, 0, 0);

	/** Colour of the barrel of the machine. */
	private static final Color BARREL_COLOR = new Color(0xf3, 0xf1, 0xf0);

	/** Base colour used for drawing water. Has some alpha. */
	private static final Color WATER_COLOR = new Color(0.2f, 0.5f, 1f, 0.5f);

	/**
	 * Lighter water colour used for the reflection waves of the overflow.
	 */
	private static final Color WAVE_COLOR = new Color(0.2f, 0.5f, 1f, 0.2f);

	/** Color of the steam above the water. Used while boiling. */
	private static final Color STEAM_COLOR = new Color(1f, 1f, 1f, 0.9f);

	/** Color of the smoke at the top of the machine. */
	private static final Color SMOKE_COLOR = new Color(0.2f, 0.1f, 0.0f, 0.5f);

	/**
	 * Frame rate the machine canvas drops to after a failure.
	 */
	private static final int ERROR_FRAME_RATE = 10;

	static {
		/* Attempt to load a pretty Nimbus look and feel for all swing components. */
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					/* Custom Nimbus base colours. */
					UIManager.put("nimbusBlueGrey", new Color(0.7f, 0.73f, 0.79f));
					UIManager.put("nimbusOrange", WATER_COLOR.brighter());

					/* Remove all insets from Buttons. */
					UIManager.put("Button.contentMargins", new Insets(0, 0, 0, 0));
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			/* Go with the default L&F. */
		}
	}

	/**
	 * The current scale of the machine graphics.
	 */
	private final ScaleState scaleState = new ScaleState();

	/**
	 * Layered pane that holds the machine, its controls and effects, centered in the frame.
	 */
	private final JLayeredPane centeredPane = new JLayeredPane();

	private final WashingState state;

	private final WashingSupervisor supervisor;

	private final Component hackerPanel;

	/** The frame timer of the machine canvas. */
	private final FrameTimer refreshTimer;

	/** The hatch of the machine. */
	private final Hatch hatch = new Hatch();

	/** The cover of the machine. */
	private final MachineCover cover = new MachineCover();

	/**
	 * The state of the hatch opening.
	 */
	private HatchState hatchState = HatchState.CLOSED;

	private static final double HATCH_OPEN_RATE = 5e-4;

	/**
	 * The time at which the hatch opening was started.
	 */
	private long hatchOpenTime = -1;

	/**
	 * A Runnable that is run right after the hatch is open.
	 */
	private Runnable onHatchOpen = () -> {};

	/**
	 * The height of the overflow wave (if there is one). Written by OverflowLayer, read by MachineCanvas.
	 */
	private double overflowWaveTop = 0f;

	/**
	 * The x-coordinate of the rectangle within the {@link MachineCanvas} that holds the water.
	 */
	private static final int WATER_X = Hatch.HATCH_WINDOW_RECT.x - 20;

	/**
	 * The y-coordinate of the water rect. Hatch.WINDOW_PERSPECTIVE_MARGIN_Y is subtracted to leave room above the hatch
	 * window.
	 */
	private static final int WATER_Y = Hatch.HATCH_WINDOW_RECT.y - (int) (Math.ceil(Hatch.WINDOW_PERSPECTIVE_MARGIN_Y));

	/** The width of the water rect, see {@link #WATER_RECT}. */
	private static final int WATER_W = Hatch.HATCH_WINDOW_RECT.width + 20 + 25;

	/**
	 * The height of the water rect, see {@link #WATER_RECT}. The height is increased by
	 * 2*Hatch.WINDOW_PERSPECTIVE_MARGIN_Y, above and below the hatch window.
	 */
	private static final int WATER_H = Hatch.HATCH_WINDOW_RECT.height + 2 * (int) (Math.ceil(Hatch.WINDOW_PERSPECTIVE_MARGIN_Y));

	private static final Rectangle WATER_RECT = new Rectangle(WATER_X, WATER_Y, WATER_W, WATER_H);

	/**
	 * While boiling, set the interval in which bubbles are created. In milliseconds.
	 */
	private static final int BOILING_MILLIS_BETWEEN_BUBBLES = 50;

	/**
	 * The maximum number of bubbles displayed at a time. Keep this number positive!
	 */
	private static final int MAX_BUBBLES = 80;

	/**
	 * Constructs and shows a new WashingView.
	 *
	 * @param state
	 *            the state of the washing machine
	 * @param supervisor
	 *            the supervisor of the washing machine
	 */
	public WashingView(WashingState state, WashingSupervisor supervisor) {
		super("Washing Machine");
		setLayout(null);

		this.state = state;
		this.supervisor = supervisor;

		/*
		 * Create the Display, the buttons and the hacker panel.
		 */
		Display display = new Display(state, supervisor, scaleState);
		ButtonPanel panel = new ButtonPanel(state, scaleState);
		hackerPanel = new HackerPanel(state, supervisor);

		centeredPane.add(panel, Integer.valueOf(2));
		centeredPane.add(display, Integer.valueOf(2));

		MachineCanvas canvas = new MachineCanvas();
		centeredPane.add(canvas, Integer.valueOf(1));
		OverflowLayer overflowLayer = new OverflowLayer(hatch);
		refreshTimer = canvas.frameTimer;
		centeredPane.add(new EffectLayer(), Integer.valueOf(3));
		getLayeredPane().add(overflowLayer, Integer.valueOf(3));

		centeredPane.setBounds(MACHINE_RECT);
		getLayeredPane().add(centeredPane, Integer.valueOf(1));

		getLayeredPane().add(hackerPanel, Integer.valueOf(2));

		getContentPane().setPreferredSize(new Dimension(MACHINE_RECT.width, MACHINE_RECT.height));

		// Keeps a pre-rendered open hatch matching each new scale.
		scaleState.addScaleChangeListener(
				scale -> hatch.ensurePreRenderedOpenHatchAvailable(getGraphicsConfiguration(), scale));

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				/*
				 * Scale the machine so that it fits the content pane, but never below a scale of 0.1.
				 */
				int cw = getContentPane().getWidth();
				int ch = getContentPane().getHeight();
				double prevScale = scaleState.getScale();
				final double sminw = cw / (double) MACHINE_RECT.width;
				final double sminh = ch / (double) MACHINE_RECT.height;
				// The lower bound of 0.1 keeps the scale positive even when the content pane is
				// tiny or has zero size.
				double smin = Math.max(Math.min(sminw, sminh), 0.1f);

				scaleState.setScale(smin);

				int centeredPaneWidth = (int) Math.round(smin * MACHINE_RECT.width);
				int centeredPaneHeight = (int) Math.round(smin * MACHINE_RECT.height);

				/* Center the machine in the space above the hacker panel. */
				int dx = (cw - centeredPaneWidth) / 2;
				// The machine is centered in the space above the hacker panel, but is never pushed
				// above the top of the frame.
				int dy = Math.max(0, (ch - centeredPaneHeight - HackerPanel.SIZE.height) / 2);
				centeredPane.setBounds(dx, dy, centeredPaneWidth, centeredPaneHeight);

				hackerPanel.setBounds(0, ch - HackerPanel.SIZE.height, cw, HackerPanel.SIZE.height);
				hackerPanel.revalidate();

				overflowLayer.setBounds(0, 0, cw, ch);

				// The timer statistics are reset on every resize. The flag is true when the
				// machine shrank.
				refreshTimer.resetStatistics(smin < prevScale);
			}
		});

		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Starts the refresh timer of the machine canvas.
	 *
	 * @return <code>this</code>
	 */
	public WashingView startRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.start();
		}

		return this;
	}

	/**
	 * Initiates hatch opening.
	 */
	private void openHatch() {
		hatchState = HatchState.OPENING;
		hatchOpenTime = System.currentTimeMillis();
	}

	/**
	 * Initiates hatch opening and schedules the specified Runnable to be run as soon as the hatch is fully open.
	 */
	private void openHatchAndThen(Runnable onHatchOpen) {
		this.onHatchOpen = onHatchOpen;
		openHatch();
	}

	private class MachineCanvas extends JPanel {
		/** Drives the animation and reports the current rendering quality. */
		private final FrameTimer frameTimer = new FrameTimer(this::updateAnimation);

		private final GraphicsInstrumentation instrumentation = new GraphicsInstrumentation("MachineCanvas", frameTimer);

		private final HiResIcon shirt = new HiResIcon("wash/shirt");

		private final HiResIcon socks = new HiResIcon("wash/socks");

		private final HiResIcon shirtDirt = new HiResIcon("wash/shirtdirt");

		private final HiResIcon sockDirt = new HiResIcon("wash/socksdirt");

		/** Position of the 224x224 clothes image, centered in {@link Hatch#HATCH_WINDOW_RECT}. */
		private final int CLOTHES_X = Hatch.HATCH_WINDOW_RECT.x + (Hatch.HATCH_WINDOW_RECT.width - CLOTHES_WIDTH) / 2;

		private final int CLOTHES_Y = Hatch.HATCH_WINDOW_RECT.y + (Hatch.HATCH_WINDOW_RECT.height - CLOTHES_HEIGHT) / 2;

		/** The following constants are calculated from CLOTHES_{X,Y}. */
		private final int BARREL_CENTER_X = CLOTHES_X + CLOTHES_WIDTH / 2;

		private final int BARREL_CENTER_Y = CLOTHES_Y + CLOTHES_HEIGHT / 2;

		private final int BARREL_BOTTOM_Y = CLOTHES_Y + CLOTHES_HEIGHT;

		private final Color FIRE_ORANGE = new Color(0.8f, 0.3f, 0.0f);

		/** Used during overheating to tint the washed goods. */
		private final Color FIRE_OVERLAY_COLOR = new Color(1.0f, 1.0f, 0.0f, 0.3f);

		/**
		 * Used while boiling to add some steam above the water. Calculated once for performance reasons.
		 */
		private final Paint STEAM = new RadialGradientPaint(BARREL_CENTER_X, BARREL_BOTTOM_Y, 224,
				new float[] { 0f, 0.7f }, new Color[] { TRANSPARENT, STEAM_COLOR });

		private final Paint MECHANICAL_DAMAGE_PAINT = new RadialGradientPaint(BARREL_CENTER_X, BARREL_CENTER_Y,
				Hatch.HATCH_WINDOW_RECT.height, new float[] { 0.3f, 0.8f },
				new Color[] { new Color(0xff4040), Color.BLACK });

		private final Shape USER_DANGER_AREA = new Path2D.Double() {
			{
				moveTo(335, WATER_Y);
				quadTo(440, WATER_Y + WATER_H / 2, 336, WATER_Y + WATER_H);
				lineTo(Hatch.BOUNDS.x + Hatch.BOUNDS.width, WATER_Y + WATER_H);
				lineTo(Hatch.BOUNDS.x + Hatch.BOUNDS.width, WATER_Y);
				closePath();
			}
		};

		private final int GEARWHEEL1_RADIUS = 55;

		private final int GEARWHEEL1_X = (Hatch.HATCH_WINDOW_RECT.x + Hatch.HATCH_WINDOW_RECT.width) - GEARWHEEL1_RADIUS;

		private final int GEARWHEEL1_Y = Hatch.HATCH_WINDOW_RECT.y + GEARWHEEL1_RADIUS;

		private final int GEARWHEEL2_RADIUS = 45;

		private final int GEARWHEEL2_X = (Hatch.HATCH_WINDOW_RECT.x + Hatch.HATCH_WINDOW_RECT.width) - 112;

		private final int GEARWHEEL2_Y = Hatch.HATCH_WINDOW_RECT.y;

		private final Paint GEARWHEEL1_PAINT = new LinearGradientPaint(GEARWHEEL1_X + 45,
				GEARWHEEL1_Y - GEARWHEEL1_RADIUS, GEARWHEEL1_X - 45, GEARWHEEL1_Y + 45,
				new float[] { 0.3f, 0.8f }, new Color[] { Color.BLACK, MachineCover.METAL_INTERMEDIATE });

		private final Area GEARWHEEL1_HUB = new Area(
				new Ellipse2D.Double(GEARWHEEL1_X - 4, GEARWHEEL1_Y - 4, 8, 8));

		private final Area GEARWHEEL_PROTOTYPE = new Area(new Path2D.Double() {
			{
				/*
				 * 24 teeth, one every 360/24 = 15 degrees = π/12 rad.
				 */
				double teethAngle = Math.PI / 12;
				Path2D.Double tooth = new Path2D.Double() {
					final double PHI1 = 1.6689710972195777;

					final double PHI2 = 1.6362461737446838;
					{
						moveTo(-4, -42 * Math.sin(PHI1));
						lineTo(-2, -50 * Math.sin(PHI2));
						lineTo(2, -50 * Math.sin(PHI2));
						lineTo(4, -42 * Math.sin(PHI1));
					}
				};
				for (int i = 0; i < 24; ++i) {
					append(tooth, true);
					tooth.transform(AffineTransform.getRotateInstance(teethAngle));
				}
			}
		});

		private final Area GEARWHEEL1 = GEARWHEEL_PROTOTYPE
				.createTransformedArea(AffineTransform.getScaleInstance(1.1, 1.1))
				.createTransformedArea(AffineTransform.getTranslateInstance(GEARWHEEL1_X, GEARWHEEL1_Y));

		private final Area GEARWHEEL2 = GEARWHEEL_PROTOTYPE
				.createTransformedArea(AffineTransform.getScaleInstance(0.9, 0.9))
				.createTransformedArea(AffineTransform.getTranslateInstance(GEARWHEEL2_X, GEARWHEEL2_Y));

		/** The bubble model. */
		private final Bubbles bubbles = new Bubbles(BOILING_MILLIS_BETWEEN_BUBBLES, 0f);

		/** The currently displayed clothes. */
		private HiResIcon currentClothes = null;

		private HiResIcon currentDirt = null;

		/**
		 * The clothes as drawn during overheating. Rendered once, on the first overheated frame.
		 */
		private Icon sootedClothes = null;

		/**
		 * The height of the water. In [0, WATER_RECT.height].
		 */
		private int waterHeight = 0;

		/**
		 * The dirtiness of the clothes. In [0, 1].
		 */
		private float dirtiness = 1f;

		/**
		 * The random rotation of the barrel during mechanical failure.
		 */
		private double mechErrorRotation = 0;

		public MachineCanvas() {
			super(null);
			setOpaque(true);

			scaleState.scaleAutomatically(this, MACHINE_RECT);

			state.addSwingListener(
					() -> waterHeightForLevel(state.getWaterLevel()), height -> waterHeight = height);
			// Once a failure mode is set, dirtiness is frozen, so the sooted or damaged clothes
			// keep their last dirt level.
			state.addSwingListener(supervisor::getWashingProgress, progress -> {
				if (state.getFailureMode() == null) {
					dirtiness = (100 - progress) / 100f;
				}
			});
			// Program numbers other than 1 and 2 leave the current clothes unchanged.
			state.addSwingListener(state::getCurrentProgram, pw ->
				{
					switch (pw) {
					case 1:
						currentClothes = shirt;
						currentDirt = shirtDirt;
						break;

					case 2:
						currentClothes = socks;
						currentDirt = sockDirt;
						break;
					}
					repaint();
				});
			state.addErrorSwingListener(FailureMode.USER_IN_DANGER, WashingView.this::openHatch);
			// Failures other than user danger and overflowing slow the canvas down. Overflowing
			// stops this timer instead, in startOverflowAnimation.
			state.when(() -> {
				FailureMode failureMode = state.getFailureMode();
				return failureMode != null
						&& failureMode != FailureMode.USER_IN_DANGER
						&& failureMode != FailureMode.OVERFLOWING;
			},
					() -> SwingUtilities.invokeLater(() -> frameTimer.dropRate(ERROR_FRAME_RATE)));
			// Ctrl+F toggles filling and Ctrl+L toggles the lock from anywhere in the application.
			// The dispatcher is global, so consumed keys never reach focused components.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
				@Override
				public boolean dispatchKeyEvent(KeyEvent e) {
					if (e.getID() == KeyEvent.KEY_PRESSED && e.isControlDown()) {
						switch (e.getKeyCode()) {
						case KeyEvent.VK_F:
							state.fill(!state.isFilling());
							return true;

						case KeyEvent.VK_L:
							state.lock(!state.isLocked());
							return true;
						}
					}

					return false;
				}
			});
		}

		/**
		 * Maps the water level onto pixels with an S-shaped curve. The level is capped at 20
		 * units, and at 10 units the result is half the water rect height. For example, a level of
		 * 5 gives a ratio of 0.25 and 0.5 * H * 0.5^0.75, about 0.30 H. Levels of 20 or more give
		 * the full height.
		 */
		private int waterHeightForLevel(double waterLevel) {
			double ratio = waterLevel / 20.0;
			if (ratio >= 1.0) {
				return WATER_RECT.height;
			} else if (ratio < 0.5) {
				return (int) (0.5 * WATER_RECT.height * Math.pow(2.0 * ratio, 0.75));
			} else {
				return (int) (WATER_RECT.height - 0.5 * WATER_RECT.height * Math.pow(2.0 - 2.0 * ratio, 0.75));
			}
		}

		/**
		 * Returns how far the hatch is open, from 0 (closed) to 1 (open).
		 */
		private double getHatchOpenRatio() {
			switch (hatchState) {
			case OPENING:
				// The hatch opens linearly. At 5e-4 per millisecond it is fully open after 2 s.
				final long hatchOpenMillis = System.currentTimeMillis() - hatchOpenTime;
				return Math.min(1.0, hatchOpenMillis * HATCH_OPEN_RATE);

			case OPEN:
			default:
				// CLOSED falls through to here and yields 0.
				return hatchState == HatchState.OPEN ? 1.0 : 0.0;
			}
		}

		/**
		 * Update the animation state. Called by the frame timer.
		 */
		private void updateAnimation() {
			switch (hatchState) {
			case OPENING:
				// The state switch and the callback happen on the first frame after full opening.
				// The callback runs exactly once, because the state then leaves OPENING.
				if (getHatchOpenRatio() >= 1.0) {
					hatchState = HatchState.OPEN;
					onHatchOpen.run();
				}
				repaint();
				break;

			// Only the water needs repainting while the hatch is open. This keeps the cost low
			// while it follows the outside flood.
			case OPEN:
				/* Only repaint the water. */
				scaleState.repaint(this, WATER_RECT);
				break;

			case CLOSED:
				scaleState.repaint(this, Hatch.HATCH_WINDOW_RECT);
			}
		}

		@Override
		public void paintComponent(Graphics _g) {
			frameTimer.reportFrame();
			instrumentation.beginFrame();

			Graphics2D g = (Graphics2D) _g;
			double scale = scaleState.getScale();
			g.scale(scale, scale);

			FrameTimer.Quality qualityLevel = frameTimer.currentQuality();

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

			final FailureMode failureMode = state.getFailureMode();

			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			if (failureMode == FailureMode.OVERHEATING) {
				/* Flickering fire in the barrel. */
				g.setPaint(new RadialGradientPaint(BARREL_CENTER_X, BARREL_CENTER_Y,
						WATER_RECT.height * (0.6f + 0.3f * ThreadLocalRandom.current().nextFloat()), new float[] { 0, 1 },
						new Color[] { Color.YELLOW, FIRE_ORANGE }));
			} else {
				g.setColor(BARREL_COLOR);
			}
			g.fill(WATER_RECT);

			if (failureMode == FailureMode.USER_IN_DANGER) {
				// Stripe offset cycles 0..29 every 600 ms, matching the 30-pixel gradient period
				// so the stripes scroll seamlessly.
				int p = (int) (System.currentTimeMillis() / 20 % 30);
				g.setPaint(new LinearGradientPaint(p, 0, 30 + p, 0, new float[] { 0.25f, 0.5f, 0.75f },
						new Color[] { Color.YELLOW, Color.BLACK, Color.YELLOW }, MultipleGradientPaint.CycleMethod.REPEAT));

				/* Moving hazard stripes. */
				g.fill(USER_DANGER_AREA);
			}

			// The barrel is drawn through a copy of the graphics so that the shake and rotation
			// during a mechanical failure do not move the cover and hatch drawn later on g.
			Graphics2D barrelGraphics = (Graphics2D) g.create();
			if (failureMode == FailureMode.MECHANICAL_FAILURE) {
				/* Exposed gear wheels behind a displaced barrel. */
				g.setPaint(MECHANICAL_DAMAGE_PAINT);
				g.fill(WATER_RECT);

				int millisPerRotation = 45000; /* 45 s per rotation */
				// Wheel angle advances one full turn every 45000 ms. The two wheels turn in
				// opposite directions, as meshed gears do.
				double wheelRotation1 = 2 * Math.PI * (System.currentTimeMillis() % millisPerRotation) / (double) millisPerRotation;
				double wheelRotation2 = -wheelRotation1;

				Area transformedGearwheel1 = GEARWHEEL1.createTransformedArea(AffineTransform
						.getRotateInstance(wheelRotation2, GEARWHEEL1_X, GEARWHEEL1_Y));
				Area transformedGearwheel2 = GEARWHEEL2.createTransformedArea(AffineTransform
						.getRotateInstance(wheelRotation1, GEARWHEEL2_X, GEARWHEEL2_Y));

				g.setColor(Color.GRAY);
				g.fill(transformedGearwheel2);
				g.setPaint(GEARWHEEL1_PAINT);
				g.fill(transformedGearwheel1);
				g.setColor(Color.BLACK);
				g.draw(transformedGearwheel1);
				g.fill(GEARWHEEL1_HUB);

				/*
				 * Make a random Gaussian step in the barrel rotation and shake the barrel a little.
				 */
				mechErrorRotation += 0.03 * ThreadLocalRandom.current().nextGaussian();
				// Shifts the barrel down and left with a jitter of up to 2 px per frame.
				barrelGraphics.translate(-80 + ThreadLocalRandom.current().nextInt(3), 70 + ThreadLocalRandom.current().nextInt(3));
				barrelGraphics.rotate(mechErrorRotation, BARREL_CENTER_X, BARREL_CENTER_Y);
				barrelGraphics.setColor(BARREL_COLOR);
				barrelGraphics.fill(Hatch.BARREL_PERIMETER);
				barrelGraphics.setStroke(new BasicStroke(5.0f));
				barrelGraphics.setPaint(new GradientPaint(50, 0, Color.LIGHT_GRAY, WATER_RECT.width, WATER_RECT.height,
						Color.DARK_GRAY));
				barrelGraphics.draw(Hatch.BARREL_PERIMETER);
			}

			/*
			 * If clothes are in the washing machine, show them, rotate them according to the barrel, and add some dirt if
			 * the clothes aren’t done yet.
			 */
			if (currentClothes != null) {
				double rotation = state.getBarrelRotationAngle();
				if (failureMode == FailureMode.MECHANICAL_FAILURE) {
					rotation += 0.02 * (ThreadLocalRandom.current().nextGaussian() - 1.0);
				}

				double damageX = 1.0 - 0.4 * supervisor.clothesDamage();
				double damageY = 1.0 - 0.6 * supervisor.clothesDamage();

				if (failureMode == FailureMode.OVERHEATING) {
					// Rendered once with the rotation and damage of the first overheated frame.
					// After that the sooted clothes stay still.
					if (sootedClothes == null)
						sootedClothes = createSootedClothes(rotation, damageX, damageY);
					sootedClothes.paintIcon(null, barrelGraphics, Hatch.HATCH_WINDOW_RECT.x, Hatch.HATCH_WINDOW_RECT.y);
				} else {
					barrelGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					currentClothes.paintTransformed(barrelGraphics, CLOTHES_X, CLOTHES_Y, rotation, damageX, damageY);

					if (currentDirt != null && dirtiness > 0f && qualityLevel != FrameTimer.Quality.MINIMUM) {
						barrelGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dirtiness));
						currentDirt.paintTransformed(barrelGraphics, CLOTHES_X, CLOTHES_Y, rotation, damageX, damageY);
					}
				}
			}

			if (failureMode == FailureMode.OVERHEATING) {
				g.setPaint(new RadialGradientPaint(BARREL_CENTER_X, BARREL_CENTER_Y,
						Hatch.HATCH_WINDOW_RECT.height * (0.6f + 0.4f * ThreadLocalRandom.current().nextFloat()), new float[] { 0, 1 },
						new Color[] { FIRE_OVERLAY_COLOR, TRANSPARENT }));
				g.fill(WATER_RECT);
			} else {
				g.setColor(WATER_COLOR);
				/*
				 * Water is always drawn from the bottom. While the hatch is not closed, it rises at least as high as the
				 * overflow outside the machine.
				 */

				double trickling = WashingView.this.hatchState == HatchState.CLOSED
						? 0.0
						: overflowWaveTop
								- scale * (MACHINE_RECT.height - WATER_RECT.y - WATER_RECT.height)
								- (getContentPane().getHeight() - centeredPane.getY() - centeredPane.getHeight());

				// Water never shows lower than the modelled level or higher than the water rect.
				// While the hatch is not closed it may be raised to the outside flood level.
				int h = Math.min(WATER_RECT.height, (int) Math.round(Math.max(waterHeight, trickling / scale)));
				if (state.isBoiling()) {
					int wave = ThreadLocalRandom.current().nextInt(6);

					/* A random ripple on top of the water, with steam above it. */
					g.fillRect(WATER_RECT.x, WATER_RECT.y + WATER_RECT.height - h - wave, /* w */ WATER_RECT.width, /* h */ wave);
					g.setPaint(STEAM);
					g.fillRect(WATER_RECT.x, WATER_RECT.y, WATER_RECT.width, /* h */ WATER_RECT.height - h - wave);

					g.setColor(WATER_COLOR);
				}
				g.fillRect(WATER_RECT.x, WATER_RECT.y + WATER_RECT.height - h,
						WATER_RECT.width, h);

				/*
				 * Finally, if boiling, draw some rising bubbles.
				 */
				if (state.isBoiling() && qualityLevel != FrameTimer.Quality.MINIMUM) {
					RenderingHints oldHints = g.getRenderingHints();
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
					bubbles.update(CLOTHES_X + CLOTHES_WIDTH / 4, WATER_RECT.y + WATER_RECT.height, CLOTHES_WIDTH / 2, 2,
							WATER_RECT.y + WATER_RECT.height - h, 1f);
					bubbles.draw(g, 1f);
					g.setRenderingHints(oldHints);
				}
			}
			barrelGraphics.dispose();

			final GraphicsConfiguration gc = getGraphicsConfiguration();
			cover.draw(gc, g, 0.0, 0.0, scale);
			hatch.draw(gc, g, getHatchOpenRatio(), scale, qualityLevel == FrameTimer.Quality.FULL);

			instrumentation.endFrame();
		}

		private Icon createSootedClothes(double rotation, double damageX, double damageY) {
			/*
			 * Render the clothes once at double resolution and darken them with soot.
			 */
			BufferedImage buf = new BufferedImage(2 * Hatch.HATCH_WINDOW_RECT.width, 2 * Hatch.HATCH_WINDOW_RECT.height,
					BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D g = buf.createGraphics();
			g.scale(2.0, 2.0);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			currentClothes.paintTransformed(g, CLOTHES_X - Hatch.HATCH_WINDOW_RECT.x, CLOTHES_Y - Hatch.HATCH_WINDOW_RECT.y, rotation,
					damageX, damageY);

			if (dirtiness > 0f) {
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, dirtiness));
				currentDirt.paintTransformed(g, CLOTHES_X - Hatch.HATCH_WINDOW_RECT.x, CLOTHES_Y - Hatch.HATCH_WINDOW_RECT.y,
						rotation, damageX, damageY);
			}
			g.setColor(Color.BLACK);
			// SRC_ATOP darkens only pixels the clothes already cover, leaving the transparent
			// background transparent.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.7f));
			g.fillRect(0, 0, Hatch.HATCH_WINDOW_RECT.width, Hatch.HATCH_WINDOW_RECT.height);

			g.dispose();

			/* Reports the unscaled size and paints the double-resolution image at half size. */
			return new ImageIcon(buf) {
				@Override
				public int getIconWidth() {
					return Hatch.HATCH_WINDOW_RECT.width;
				}

				@Override
				public int getIconHeight() {
					return Hatch.HATCH_WINDOW_RECT.height;
				}

				@Override
				public void paintIcon(Component c, Graphics g, int x, int y) {
					Graphics2D _g = (Graphics2D) g.create();
					_g.translate(x, y);
					_g.scale(0.5, 0.5);

					/* Draw the sooted clothes faintly. */
					_g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
					super.paintIcon(c, _g, 0, 0);
					_g.dispose();
				}
			};
		}
	}

	private static final float[] BUBBLE_SURFACE_GRADIENT_FRACTIONS = new float[] { 0.6f, 1f };

	private static final float[] BUBBLE_OUTLINE_GRADIENT_FRACTIONS = new float[] { 0f, 1f };

	private static final Color[] BUBBLE_SURFACE_GRADIENT_COLORS = new Color[] { new Color(1f, 1f, 1f, 0.3f),
			new Color(0.2f, 0.5f, 1f, 0.7f) };

	private static final Color[] BUBBLE_OUTLINE_GRADIENT_COLORS = new Color[] { new Color(1f, 1f, 1f, 0.8f),
			new Color(0.2f, 0.5f, 1f, 0.8f) };

	/**
	 * A model of bubbles.
	 */
	private class Bubbles {
		private class Bubble {
			float x, y;

			final int r;

			final float dy;

			Bubble(int left, int top, int width, int radius) {
				x = left + ThreadLocalRandom.current().nextInt(width);
				y = top;
				// Radius is uniform in [radius, 2 * radius). The radius must be positive, or
				// nextInt throws.
				r = radius + ThreadLocalRandom.current().nextInt(radius);
				// With a variance of 0 every bubble rises at exactly 1.5 px per update.
				dy = 1.5f + ThreadLocalRandom.current().nextFloat() * dyVariance;
			}
		}

		private final Collection<Bubble> points = new LinkedList<>();

		/** The interval in which bubbles are created. In milliseconds. */
		private final int millisBetweenBubbles;

		/** The absolute time of creation for the next bubble. */
		private long timeOfNextBubble = Long.MIN_VALUE;

		/** Variance of the bubble y speed. */
		private final float dyVariance;

		public Bubbles(int millisBetweenBubbles, float dyVariance) {
			this.millisBetweenBubbles = millisBetweenBubbles;
			this.dyVariance = dyVariance;
		}

		public void updateWithoutNewBubbles(double surfaceY, float scale) {
			/* Update all points. */
			for (Iterator<Bubble> it = points.iterator(); it.hasNext();) {
				Bubble p = it.next();
				p.x += scale * (4 * ThreadLocalRandom.current().nextFloat() - 2);
				p.y -= p.dy * scale;

				/* Bubbles that have reached the water surface or left the top are removed. */
				if (p.y - p.r < surfaceY || p.y < -p.r) {
					it.remove();
				}
			}
		}

		public void update(int x, int y, int width, int radius, double waterLevelY, float scale) {
			long time = System.currentTimeMillis();

			/* Add a bubble. */
			if (points.size() < MAX_BUBBLES && time >= timeOfNextBubble) {
				points.add(new Bubble(x, y, width, radius));
				timeOfNextBubble = time + ThreadLocalRandom.current().nextInt(2 * millisBetweenBubbles);
			}

			updateWithoutNewBubbles(waterLevelY, scale);
		}

		public void draw(Graphics2D g, float scale) {
			for (Bubble bubble : points) {
				/* Draw each bubble with a shine and an outline. */
				g.setPaint(new RadialGradientPaint(bubble.x, bubble.y - scale * bubble.r * 2f, scale * bubble.r * 3.3f,
						BUBBLE_SURFACE_GRADIENT_FRACTIONS, BUBBLE_SURFACE_GRADIENT_COLORS));
				g.fillOval(Math.round(bubble.x - scale * bubble.r), Math.round(bubble.y - scale * bubble.r),
						Math.round(scale * bubble.r * 2f), Math.round(scale * bubble.r * 2f));
				g.setPaint(new LinearGradientPaint(bubble.x, bubble.y - scale * bubble.r, bubble.x, bubble.y + scale * bubble.r,
						BUBBLE_OUTLINE_GRADIENT_FRACTIONS, BUBBLE_OUTLINE_GRADIENT_COLORS));
				g.drawOval(Math.round(bubble.x - scale * bubble.r), Math.round(bubble.y - scale * bubble.r),
						Math.round(scale * bubble.r * 2f), Math.round(scale * bubble.r * 2f));
			}
		}
	}

	private static final Color PINK_TINT = new Color(1.0f, 0.3f, 0.0f, 0.6f);

	/** Center of the hatch window. */
	private static final int BARREL_CENTER_X = Hatch.HATCH_WINDOW_RECT.x + Hatch.HATCH_WINDOW_RECT.width / 2;

	private static final int BARREL_CENTER_Y = Hatch.HATCH_WINDOW_RECT.y + Hatch.HATCH_WINDOW_RECT.height / 2;

	/**
	 * Frame rate of the overflow animation.
	 */
	private static final int OVERFLOW_FRAME_RATE = 30;

	private static final int OVERFLOW_FRAME_MILLIS = 1000 / OVERFLOW_FRAME_RATE;

	/**
	 * During overflow, how often a new bubble is created.
	 */
	private static final int OVERFLOW_BUBBLE_INTERVAL = 2500;

	private static final int JAWS_INITIAL_DELAY = 30000;

	/** The Jaws speed, in unscaled pixels per frame. */
	private static final int JAWS_DX = 10;

	/** Start position of Jaws, far to the left. */
	private static final int JAWS_INITIAL_X = -9090;

	private static final int JAWS_TURN_LEFT_X = 4545;

	private static final int JAWS_TURN_RIGHT_X = -4545;

	/**
	 * Layer that contains the effects of fire and smoke.
	 */
	public class EffectLayer extends JPanel {
		/** In this mode, draw a fire overlay. */
		private boolean fire = false;

		/** In this mode, draw smoke at the top of the machine. */
		private boolean smoke = false;

		public EffectLayer() {
			super(null);
			setOpaque(false);
			scaleState.scaleAutomatically(this, MACHINE_RECT);

			/* Never visible at the start. */
			setVisible(false);
			state.addErrorSwingListener(FailureMode.OVERHEATING, () -> {
				smoke = fire = true;
				setVisible(true);
				repaint();
			});
			state.addErrorSwingListener(FailureMode.MECHANICAL_FAILURE, () -> {
				smoke = true;
				setVisible(true);
				repaint();
			});
		}

		@Override
		public void paintComponent(Graphics _g) {
			Graphics2D g = (Graphics2D) _g;

			double scale = scaleState.getScale();
			g.scale(scale, scale);

			if (fire) {
				/* Fiery glow around the barrel. */
				g.setPaint(new RadialGradientPaint(BARREL_CENTER_X, BARREL_CENTER_Y, 250.0f, new float[] { 0, 1 },
						new Color[] { PINK_TINT, TRANSPARENT }));

				/* Fill over the entire Machine. */
				g.fillRect(0, 0, MACHINE_RECT.width, MACHINE_RECT.height);
			}

			if (smoke) {
				/* Dark smoke fading out towards the middle of the hatch. */
				g.setPaint(new GradientPaint(0, 0, SMOKE_COLOR, 0, Hatch.HATCH_WINDOW_RECT.y + Hatch.HATCH_WINDOW_RECT.height / 2, TRANSPARENT));

				g.fillRect(0, 0, MACHINE_RECT.width, Hatch.HATCH_WINDOW_RECT.y + Hatch.HATCH_WINDOW_RECT.height);
			}
		}
	}

	private static final float[] REFLECTION_WAVE_FRACTIONS = computeWaveFractions(8);

	private static final Color[] REFLECTION_WAVE_COLORS = computeWaveColors(8, WAVE_COLOR, WATER_COLOR);

	/** Milliseconds per 2π wave period of the reflection linear gradient. */
	private static final int REFLECTION_WAVE_PERIOD_X = 20000;

	private static final int REFLECTION_WAVE_PERIOD_Y = 12000;

	private static final int SURFACE_WAVE_PERIOD = 2500;

	private static final int SURFACE_WAVE_PHASE = SURFACE_WAVE_PERIOD / 2;

	/**
	 * Create a float array with all x ∊ {0, 1, 2, ..., n-1} divided by n-1.
	 */
	private static float[] computeWaveFractions(int n) {
		float[] fs = new float[n];
		for (int i = 0; i < n; ++i) {
			// For n = 8 this gives 0, 1/7, ..., 1, the evenly spaced stops a gradient paint
			// requires.
			fs[i] = i / (float) (n - 1);
		}
		return fs;
	}

	private static Color[] computeWaveColors(int n, Color k1, Color k2) {
		Color[] colors = new Color[n];
		for (int i = 0; i < n; ++i) {
			/* The faktor interpolates between k2 at the extremes, and k1 in the center. */
			float faktor = 0.5f + 0.5f * (float) Math.cos(Math.PI + 2 * Math.PI * i / (float) (n - 1));
			float r = faktor * k1.getRed() / 255f + (1 - faktor) * k2.getRed() / 255f;
			float g = faktor * k1.getGreen() / 255f + (1 - faktor) * k2.getGreen() / 255f;
			float b = faktor * k1.getBlue() / 255f + (1 - faktor) * k2.getBlue() / 255f;
			float a = faktor * k1.getAlpha() / 255f + (1 - faktor) * k2.getAlpha() / 255f;
			colors[i] = new Color(r, g, b, a);
		}
		return colors;
	}

	/**
	 * Layer that shows water flooding the window. Hidden until an overflow failure occurs.
	 */
	public class OverflowLayer extends JPanel {
		private final GraphicsInstrumentation instrumentation = new GraphicsInstrumentation("OverflowLayer");

		/** The timer that drives the overflow animation. */
		private final FrameTimer floodingTimer = new FrameTimer(OVERFLOW_FRAME_RATE,
				() -> SwingUtilities.invokeLater(this::updateOverflow));

		private final Bubbles bubbles = new Bubbles(OVERFLOW_BUBBLE_INTERVAL, 1f);

		/** The Jaws icon swimming along the bottom. */
		private final HiResIcon jawsIcon = new HiResIcon("wash/jaws", false);

		/** The current Jaws x position, in unscaled pixels. */
		private double jawsX = JAWS_INITIAL_X;

		/**
		 * The current Jaws speed; its sign gives the direction.
		 */
		private int jawsDx = JAWS_DX;

		private final Hatch hatch;

		/**
		 * Where the water comes out of the machine.
		 */
		private FloodingMode mode = FloodingMode.NO_TRICKLE;

		/** The time at which the overflow animation was started. */
		private long floodingTime;

		/** The current height of the water in the window, in real pixels. */
		private double overflowWaterHeight = 0;

		/**
		 * Overflow replaces the canvas animation. The canvas refresh timer is stopped, and its
		 * repaints then come only from Swing events.
		 */
		private void startOverflowAnimation(FloodingMode floodingMode) {
			this.mode = floodingMode;
			this.floodingTime = System.currentTimeMillis();
			setVisible(true);
			floodingTimer.start();
			if (refreshTimer != null) {
				refreshTimer.stop();
			}
		}

		public OverflowLayer(Hatch hatch) {
			super(null);
			setOpaque(false);
			scaleState.scaleAutomatically(this, MACHINE_RECT);
			/* Invisible at the start. */
			setVisible(false);
			state.addErrorSwingListener(FailureMode.OVERFLOWING, () -> {
				// Water only starts pouring out after the hatch has finished opening, about 2 s
				// later.
				openHatchAndThen(() -> startOverflowAnimation(FloodingMode.TRICKLE_FROM_OPEN_HATCH));
			});
			state.addErrorSwingListener(FailureMode.DRAIN_OVERFLOWING, () -> {
				startOverflowAnimation(FloodingMode.NO_TRICKLE);
			});
			state.addErrorSwingListener(FailureMode.OVERFILLING, () -> {
				startOverflowAnimation(FloodingMode.TRICKLE_FROM_CLOSED_HATCH);
			});
			this.hatch = hatch;
		}

		@Override
		public void paintComponent(Graphics _g) {
			floodingTimer.reportFrame();
			instrumentation.beginFrame();

			Graphics2D g = (Graphics2D) _g;

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

			double currentAngle = Math.PI / 12 * Math.cos(System.currentTimeMillis() * Math.PI * 2 / REFLECTION_WAVE_PERIOD_X);
			// The reflection gradient tilts by up to ±15° over a 20 s cycle and drifts vertically
			// by ±20% of the height over a 12 s cycle.
			float dx = (float) (getHeight() * Math.sin(currentAngle));

			float dy = 0.5f + (float) (0.2 * getHeight() * Math.cos(System.currentTimeMillis() * Math.PI * 2 / REFLECTION_WAVE_PERIOD_Y));

			/* Paint the reflection. */
			g.setPaint(new LinearGradientPaint(0, dy, dx, dy + getHeight(), REFLECTION_WAVE_FRACTIONS, REFLECTION_WAVE_COLORS));

			/* The y-coordinate of the water surface. */
			int h = (int) Math.round(Math.max(0.0, getHeight() - overflowWaterHeight));

			double scale = scaleState.getScale();

			/*
			 * While the water is low, draw a wavy surface together with the trickle from the hatch. Once it is high, simply
			 * fill everything below the surface.
			 */
			if (overflowWaterHeight < getHeight() / 3) {
				// Wave amplitude shrinks as the water rises. At 0 height it is a tenth of the
				// window height, and it reaches 0 at one third of the height, where this branch
				// stops.
				double hw = (getHeight() - 3 * overflowWaterHeight) / 10;
				Path2D wave = new Path2D.Double();
				// Phase in radians of the surface wave. It is offset by half a period so that the
				// first frame starts mid-swing.
				double dyw = ((System.currentTimeMillis() - floodingTime + SURFACE_WAVE_PHASE) % SURFACE_WAVE_PERIOD) * Math.PI * 2 / SURFACE_WAVE_PERIOD;
				double x1 = 0.5 * getWidth() + 0.8 * getWidth() * Math.cos(dyw);
				double y1 = h - hw * Math.sin(dyw);
				wave.moveTo(0, h);
				wave.quadTo(x1, y1, getWidth(), h);
				wave.lineTo(getWidth(), getHeight());
				wave.lineTo(0, getHeight());
				wave.closePath();
				// Height of the wave crest above the bottom of this layer, in real pixels.
				// MachineCanvas reads it to raise the water inside the open hatch to the same
				// level as the water outside.
				overflowWaveTop = getHeight() - wave.getBounds2D().getMinY();

				/*
				 * The trickle from the hatch, transformed into the coordinates of this layer.
				 */
				AffineTransform translate = AffineTransform.getTranslateInstance(centeredPane.getX(), centeredPane.getY());
				translate.scale(scale, scale);
				Area trickle;
				switch (mode) {
				case TRICKLE_FROM_CLOSED_HATCH:
				case TRICKLE_FROM_OPEN_HATCH:
					trickle = new Area(hatch.getTrickleArea(mode == FloodingMode.TRICKLE_FROM_OPEN_HATCH).createTransformedArea(translate));
					break;

				default:
					trickle = new Area();
				}
				// The trickle is cut out where the hacker panel covers the bottom of the window,
				// so water does not appear over the panel.
				if (hackerPanel.isVisible()) {
					trickle.subtract(new Area(hackerPanel.getBounds()));
				}
				trickle.add(new Area(wave));
				g.fill(trickle);
			} else {
				g.fillRect(0, h, getWidth(), (int) Math.round(overflowWaterHeight));
				overflowWaveTop = overflowWaterHeight;
			}

			/* Bubbles once the water is above half the height. */
			if (overflowWaterHeight > getHeight() / 2) {
				g.setStroke(new BasicStroke((float) scale, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				bubbles.draw(g, (float) scale);
			}

			g.translate(scale * jawsX, getHeight() - scale * jawsIcon.getIconHeight());
			// A negative x scale mirrors the icon when Jaws swims left. Because the icon is
			// painted at -width, its anchor edge stays at jawsX in both directions.
			g.scale(scale * Math.signum(jawsDx), scale);
			jawsIcon.paintIcon(this, g, -jawsIcon.getIconWidth(), 0);

			instrumentation.endFrame();
		}

		private void updateOverflow() {
			double scale = scaleState.getScale();
			if (overflowWaterHeight < getHeight()) {
				double t = System.currentTimeMillis() - floodingTime;
				// The growth per tick is the elapsed flooding time, so the water rises faster and
				// faster. After 2 s each tick adds 2 * scale pixels, and after 10 s it adds 10 *
				// scale pixels.
				overflowWaterHeight += t / 1000.0 * scale;
			} else {
				// Jaws turns left only when it is both past JAWS_TURN_LEFT_X plus the unscaled
				// window width and past the window width itself. It turns right again at
				// JAWS_TURN_RIGHT_X. Together these keep it swimming off screen between passes.
				if (jawsDx > 0 && jawsX >= JAWS_TURN_LEFT_X + getWidth() / scale && jawsX >= getWidth()) {
					jawsDx = -JAWS_DX;
				} else if (jawsDx < 0 && jawsX <= JAWS_TURN_RIGHT_X) {
					jawsDx = JAWS_DX;
				}
				jawsX += jawsDx;
				// Once the window is full, the height is pinned far above any window height. The
				// fill branch and the bubble branch then stay active even if the window is
				// enlarged later.
				overflowWaterHeight = 214748.0;
			}

			double waterLevelY = getHeight() - overflowWaterHeight;

			/* Update bubbles. */
			if (overflowWaterHeight > getHeight()/2)
				bubbles.update(0, getHeight(),
						getWidth(), 5, waterLevelY, (float) scale);

			repaint();
		}
	}
}
