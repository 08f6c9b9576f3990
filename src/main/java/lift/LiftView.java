/*
 * Owns the lift's shared state and the Swing window that paints it. The calling thread changes the
 * cage height and door ratios in state one step at a time, pausing on state.clock between steps,
 * while the canvas, whose frame timer is given repaint, reads the same state on each frame and
 * draws backdrops, doors, walkers and then grawlixes. Walkers is a copy-on-write list, so painting
 * can iterate it while passengers are added and removed.
 */
package lift;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.JFrame;
import javax.swing.JPanel;

import lift.model.LiftState;
import lift.view.backdrops.EntryFloorsBackdrop;
import lift.view.backdrops.ExitFloorsBackdrop;
import lift.view.backdrops.LiftCageBackdrop;

import se.evsavia.cs.util.FrameTimer;
import se.evsavia.cs.util.GraphicsAcceleration;
import se.evsavia.cs.util.GraphicsInstrumentation;
import se.evsavia.cs.util.SwingAccess;

/**
 * The lift window: floors on the entry and exit sides of the shaft, the cage, the doors, and the
 * passengers. The calls that move the cage and the doors block until their animation is over.
 */
public class LiftView {
	public static final int NBR_FLOORS = 5;
	private static final int MOVE_DELAY_MILLIS = 8;
	private static final int DOOR_DELAY_MILLIS = 20;
	private static final double DOOR_STEP = 0.05;
	private static final int DOOR_WIDTH = 4;
	/** Where the backdrops' walls and floors begin, below a floor's corridor height. */
	private static final int BACKDROP_OFFSET_Y = 9;

	/**
	 * Shared with Passenger and Walker; the controlling thread writes the cage height and door
	 * ratios while the canvas reads them.
	 */
	final LiftState state = new LiftState(NBR_FLOORS);
	final List<Walker> walkers = new CopyOnWriteArrayList<>();
	final FrameTimer frameTimer;

	private final EntryFloorsBackdrop entryFloors = new EntryFloorsBackdrop(NBR_FLOORS);
	private final LiftCageBackdrop cage = new LiftCageBackdrop(LiftState.SHAFT_WIDTH);
	private final ExitFloorsBackdrop exitFloors = new ExitFloorsBackdrop(state.exitX, NBR_FLOORS);
	/**
	 * Preferred canvas size in unscaled units: 213 beyond the exit face, and 27 below floor 0's
	 * bottom.
	 */
	private final Dimension size = new Dimension(state.exitX + 213,
			state.floorY(0) + LiftState.FLOOR_HEIGHT + 27);

	public LiftView() {
		// The window is built inside SwingAccess.getConfined, which hands back the canvas's frame
		// timer; that timer is started after the call returns.
		frameTimer = SwingAccess.getConfined(() -> {
			Canvas canvas = new Canvas();
			JFrame frame = new JFrame("Lift");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(canvas);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			return canvas.frameTimer;
		});
		frameTimer.start();
	}

	/** A new passenger, between two different floors chosen at random. */
	public Passenger createPassenger() {
		int from = ThreadLocalRandom.current().nextInt(NBR_FLOORS);
		// The offset is 1 to NBR_FLOORS-1 modulo NBR_FLOORS, so to never equals from; e.g. from=3
		// and a draw of 2 give (3+1+2)%5=1.
		int to = (from + 1 + ThreadLocalRandom.current().nextInt(NBR_FLOORS - 1)) % NBR_FLOORS;
		Passenger passenger = new Passenger(this, from, to);
		// Added at creation so the canvas draws it; Passenger.end removes it.
		walkers.add(passenger.walker);
		return passenger;
	}

	/**
	 * Moves the cage between two floors. With doors open, the passengers in the cage protest and
	 * IllegalStateException is thrown.
	 */
	public void moveLift(int from, int to) {
		for (int floor = 0; floor < NBR_FLOORS; floor++) {
			// A floor whose ratio is above 0, even partly open, counts as open, and the cage does
			// not move.
			if (state.doors.openRatio(floor) > 0) {
				Walker[] inLift = walkers.stream().filter(Walker::isInLift).toArray(Walker[]::new);
				Walker.requestUserAttention(state, frameTimer, inLift);
				List.of(inLift).parallelStream().forEach(w -> w.yell(true));
				throw new IllegalStateException("lift moved with doors open on floor " + floor);
			}
		}
		// The cage steps one unit per delay, so floor 0 to 1 takes FLOOR_HEIGHT=90 steps; with
		// from equal to to the loop is skipped.
		int y0 = state.floorY(from), y1 = state.floorY(to);
		int direction = Integer.signum(y1 - y0);
		for (int y = y0; y != y1; y += direction) {
			state.setY(y);
			state.clock.delay(MOVE_DELAY_MILLIS);
		}
		// The loop stops before y1, so the final height is set here.
		state.setY(y1);
	}

	public void openDoors(int floor) {
		// Ratios rise by 0.05 to just below 1, then are set to exactly 1, which fullyOpenOnFloor
		// requires.
		for (double ratio = DOOR_STEP; ratio < 1; ratio += DOOR_STEP) {
			state.doors.setOpenRatio(floor, ratio);
			state.clock.delay(DOOR_DELAY_MILLIS);
		}
		state.doors.setOpenRatio(floor, 1);
	}

	public void closeDoors() {
		for (int floor = 0; floor < NBR_FLOORS; floor++) {
			// Every floor is closed, starting a step below its current ratio; a closed floor's
			// loop is skipped without delay, and each ends at exactly 0, which moveLift checks.
			for (double ratio = state.doors.openRatio(floor) - DOOR_STEP; ratio > 0; ratio -= DOOR_STEP) {
				state.doors.setOpenRatio(floor, ratio);
				state.clock.delay(DOOR_DELAY_MILLIS);
			}
			state.doors.setOpenRatio(floor, 0);
		}
	}

	@SuppressWarnings("serial")
	private class Canvas extends JPanel {
		private final FrameTimer frameTimer = new FrameTimer(this::repaint);
		private final GraphicsInstrumentation instrumentation =
				new GraphicsInstrumentation(getClass().getSimpleName(), frameTimer);

		Canvas() {
			setPreferredSize(size);
			setBackground(Color.WHITE);
			setOpaque(true);
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			frameTimer.reportFrame();
			instrumentation.beginFrame();
			super.paintComponent(graphics);
			Graphics2D g = (Graphics2D) graphics;
			// Uniform scale that fits the window, at least 0.1; a window twice the preferred size
			// draws at 2.
			double scale = Math.max(0.1, Math.min(getWidth() / size.getWidth(), getHeight() / size.getHeight()));
			g.scale(scale, scale);
			if (frameTimer.currentQuality() == FrameTimer.Quality.FULL) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			}
			GraphicsConfiguration gc = getGraphicsConfiguration();
			int floorsY = state.floorY(NBR_FLOORS - 1) + BACKDROP_OFFSET_Y;
			int cageY = state.getY();
			entryFloors.draw(gc, g, scale, floorsY);
			cage.draw(gc, g, scale, cageY);
			exitFloors.draw(gc, g, scale, floorsY);

			g.setColor(Color.DARK_GRAY);
			for (int floor = 0; floor < NBR_FLOORS; floor++) {
				// The doors slide up as they open.
				int height = (int) Math.round((1 - state.doors.openRatio(floor)) * (LiftState.FLOOR_HEIGHT - BACKDROP_OFFSET_Y));
				int top = state.floorY(floor) + BACKDROP_OFFSET_Y;
				g.fillRect(LiftState.ENTRY_DOOR_X - DOOR_WIDTH / 2, top, DOOR_WIDTH, height);
				// Exit doors stand at exitX-4, as LiftState places them.
				g.fillRect(state.exitX - 4 - DOOR_WIDTH / 2, top, DOOR_WIDTH, height);
			}
			g.setStroke(Walker.STROKE);
			for (Walker walker : walkers) {
				walker.draw(g, cageY, gc, scale);
			}
			// A second pass draws grawlixes above every walker.
			for (Walker walker : walkers) {
				walker.drawGrawlix(g, cageY);
			}
			instrumentation.endFrame();
		}
	}

	static {
		// Runs once, when LiftView is loaded, before any window is built.
		GraphicsAcceleration.enable();
	}
}
