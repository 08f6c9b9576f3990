/*
 * Animates one lift passenger as a stick figure that walks along a corridor into the lift and out
 * again. Swing paints it through draw and drawGrawlix, while walkTo, yell and the other movement
 * methods run on a simulation thread and pace every step with lift.clock.delay. Both sides share
 * the volatile position x/y and an AtomicReference holding the State. changeStateTo enforces the
 * chain from NOT_STARTED to DONE, in which each state names the one state it may follow. On every
 * step checkLiftLevel tests the figure against the doors and floor levels; on a violation it sends
 * the walker back to its entry corridor, flashes it, shakes a fist and throws
 * IllegalStateException.
 */
package lift;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import lift.model.LiftState;
import lift.view.autogen.AnimationFrames;

import se.evsavia.cs.util.CachedScalableImage;
import se.evsavia.cs.util.FrameTimer;
import se.evsavia.cs.util.RandomSet;
import se.evsavia.cs.util.SwingAccess;

public class Walker {

	/**
	 * Stroke used when rendering cached figures; its 3-pixel width is why RENDERING_MARGIN pads
	 * every cached image by 2 pixels per side.
	 */
	public static final Stroke STROKE = new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	
	private static final int NBR_WALKING_FRAMES = AnimationFrames.WALKING_FRAMES.length;
	private static final String WTF = "#@$%?!";
	private static final Font WTF_FONT = SwingAccess.fontWithNameOrDefault("Comic Sans MS", Font.PLAIN, 15, "SansSerif");
	private static final long PASSENGER_ERROR_FLASH_TIME = 100L;
	/**
	 * Used instead of the 100 value for the visible half of each flash cycle when the frame timer
	 * is at minimum quality.
	 */
	private static final long PASSENGER_ERROR_FLASH_TIME_LOW_FRAMERATE = 200L;
	/**
	 * Step size for blending into the waiting pose: 0.25 gives the four levels 0.25, 0.5, 0.75 and
	 * 1.0 in adjustToStandingPosition.
	 */
	private static final float STANDING_INTERPOLATION_DELTA = 0.25f;
	
	private final int from, to;
	/**
	 * Per-walker step delay of 25 to 34 clock units, so different walkers do not step in unison.
	 */
	private final int stepDelay = 25+ThreadLocalRandom.current().nextInt(10);
	private final LiftState lift;
	private final FrameTimer frameTimer;
	private final String label;
	/**
	 * Written by the simulation thread and read by paint code, hence atomic; changeStateTo uses
	 * getAndUpdate on it to make check-and-set one step.
	 */
	private final AtomicReference<State> state = new AtomicReference<>(State.NOT_STARTED); 
	/**
	 * Serializes walkTo with the standing-pose thread started by adjustToStandingPosition, since
	 * both write animationState.
	 */
	private final Object walkLock = new Object();
	private final AnimationState animationState = new AnimationState();
	
	/**
	 * Starts one figure width left of zero, so the walker begins fully off the left edge.
	 */
	private volatile double x = -AnimationFrames.PASSENGER_WIDTH;
	private volatile int y;
	private boolean isVisible;
	/**
	 * Negative means not yet measured; set on the first labelled draw. labelY is static, so it is
	 * measured once and shared by every walker.
	 */
	private double labelX = -1;
	private static int labelY = -1;
	
	private static final int[] SHAKE_FIST_SEQUENCE = {4, 3, 2, 3, 4};
	private static final int[] LOWER_HAND_SEQUENCE = {4, 3, 2, 1, 0};

	// half the stroke width, rounded up
	static final int RENDERING_MARGIN = (int)Math.ceil(3.0/2.0);

	/**
	 * prev is the only state changeStateTo accepts as the predecessor, and null means the state
	 * can be entered from anywhere. labelVisible draws the destination floor above the figure.
	 * yFollowsLift makes drawing use the lift's baseY instead of walker.y.
	 */
	enum State {
		NOT_STARTED("(not started)", null, false, false),
		WALKING_IN("entering corridor", NOT_STARTED, false, false),
		WAITING_TO_ENTER("waiting for lift", WALKING_IN, true, false),
		ENTERING("entering lift", WAITING_TO_ENTER, true, false),
		IN_LIFT("in lift", ENTERING, true, true),
		EXITING("exiting lift", IN_LIFT, true, true),
		EXITED("exited lift", EXITING, false, false),
		WALKING_OUT("leaving corridor", EXITED, false, false),
		DONE("completed", WALKING_OUT, false, false),
		ERROR_FLASHING("in ERROR state", null, true, false),
		ERROR_ANIMATING("in ERROR state", null, false, false),
		ERROR("in ERROR state", null, false, false),
		;
		private final String text;
		private final State prev;
		private final boolean labelVisible;
		private final boolean yFollowsLift;
		
		private State(String text, State prev, boolean labelVisible, boolean yFollowsLift) {
			this.text = text;
			this.prev = prev;
			this.labelVisible = labelVisible;
			this.yFollowsLift = yFollowsLift;
		}
		
		private int getDrawingY(Walker walker, int baseY) {
			return yFollowsLift ? baseY : walker.y; 
		}
	
		/**
		 * Returns this unchanged when the move is not allowed; this lets getAndUpdate both test
		 * and apply the transition atomically.
		 */
		private State checkTransitionTo(State newState) {
			if (newState.prev == null || newState.prev == this)
				return newState;
			else
				return this;
		}
		
		@Override
		public String toString() {
			return text;
		}
	}
	
	/**
	 * The walker starts at the source floor's y. isVisible is set through invokeLater, so the
	 * figure appears only once the event thread runs that task.
	 */
	public Walker(int from, int to, LiftState lift, FrameTimer frameTimer) {
		this.from = from;
		this.to = to;
		this.lift = lift;
		this.frameTimer = frameTimer;
		this.y = lift.floorY(from);
		this.label = Integer.toString(to);
		SwingUtilities.invokeLater(() -> isVisible = true);
	}
	
	/**
	 * The label branch translates to (x+labelX, drawingY), draws the text, then shifts by -labelX
	 * and FLOOR_HEIGHT-PASSENGER_HEIGHT. The figure therefore lands at the same origin as in the
	 * else branch. The saved transform is restored at the end.
	 */
	void draw(Graphics2D d, int baseY, GraphicsConfiguration configuration, double scale) {
		if (isVisible) {
			final State state = this.state.get();
			int drawingY = state.getDrawingY(this, baseY);
			final AffineTransform t = d.getTransform();
			if (state.labelVisible) {
				d.setColor(Color.BLACK);
				if (labelX < 0) {
					FontMetrics fm = d.getFontMetrics();
					// Centres the label over the figure: a label 8 pixels narrower than the figure
					// gets labelX 4.
					labelX = 0.5*(AnimationFrames.PASSENGER_WIDTH - fm.stringWidth(label));
					if (labelY < 0)
						labelY = SwingAccess.verticallyAlignedStringY(20, fm);
				}
				d.translate(x + labelX, drawingY);
				d.drawString(label, 0, labelY);
				d.translate(-labelX, LiftState.FLOOR_HEIGHT - AnimationFrames.PASSENGER_HEIGHT);
			} else {
				d.translate(x, drawingY + (LiftState.FLOOR_HEIGHT - AnimationFrames.PASSENGER_HEIGHT));
			}
			animationState.draw(d, configuration, scale);
			d.setTransform(t);
		}
	}
	
	/**
	 * Only in ERROR: draws a black rounded bubble 26 high and 20 wider than the text, centred on
	 * the figure, with a triangular tail below it reaching 8 pixels further. The text is white.
	 */
	void drawGrawlix(Graphics2D d, int baseY) {
		if (state.get() == State.ERROR) {
			d.setColor(Color.BLACK);
			d.setFont(WTF_FONT);
			FontMetrics fm = d.getFontMetrics();
			int w = fm.stringWidth(WTF);
			int y = state.get().getDrawingY(this, baseY);
			int speechBubbleWidth = w+20;
			int speechBubbleX = (int)Math.round(x+(AnimationFrames.PASSENGER_WIDTH-speechBubbleWidth)/2.0);
			int speechBubbleY = y+2;
			int[] arrowX = new int[] {
				(int)Math.round(x+AnimationFrames.PASSENGER_WIDTH/2.0-6),
				(int)Math.round(x+AnimationFrames.PASSENGER_WIDTH/2.0)-12,
				(int)Math.round(x+AnimationFrames.PASSENGER_WIDTH/2.0-8),
			};
			int[] arrowY = new int[] {
					speechBubbleY+26+8,
					speechBubbleY+26,
					speechBubbleY+26,
			};
			d.fillRoundRect(speechBubbleX, speechBubbleY,  speechBubbleWidth, 26, 20, 20);
			d.fillPolygon(arrowX, arrowY, arrowX.length);
			d.setColor(Color.WHITE);
			int textY = SwingAccess.verticallyAlignedStringY(y + 15, fm);
			d.drawString(WTF, (float)(x + (AnimationFrames.PASSENGER_WIDTH-w)/2), textY);
		}
	}
	
	/**
	 * Any partly blended waiting pose is first unwound in 0.25 steps, skipped at minimum quality
	 * or infinite clock rate. nbrFrames is then dx divided by STEP_SIZE. Example with 8 walking
	 * frames, frameIndex 0 and 10 steps: undrawnPositiveFrames is 2, so the first branch advances
	 * 8, then 1, skips the index ahead by 6, then advances 1. The figure moves 10 steps and the
	 * cycle ends back on frame 0.
	 */
	void walkTo(double x, boolean framesMustBePredraw) {
		synchronized(walkLock) {
			if (animationState.frameToInterpolateTo == AnimationFrames.WAITING_FRAME
			 && animationState.interpolation > 0.0f) {
				if (frameTimer.currentQuality() != FrameTimer.Quality.MINIMUM && 
					lift.clock.getRate() != Double.POSITIVE_INFINITY)
					for(float interp = animationState.interpolation; interp >= 0.0f; interp -= STANDING_INTERPOLATION_DELTA) {
						animationState.standWaiting(Math.max(interp, 0.0f));
						lift.clock.delay(stepDelay);
					}
				// Cleared even when the unwinding was skipped, so walking frames take over
				// immediately.
				animationState.interpolation = 0.0f;
				animationState.frameToInterpolateTo = null;
			}
			double dx = x-this.x;
			int nbrFrames = (int)Math.round(dx/AnimationFrames.STEP_SIZE);
			if (framesMustBePredraw) {
				int undrawnPositiveFrames = (nbrFrames+NBR_WALKING_FRAMES-animationState.frameIndex)%NBR_WALKING_FRAMES;
				int drawableFrames = nbrFrames - undrawnPositiveFrames;
				if (nbrFrames < 2*NBR_WALKING_FRAMES
						&& !(undrawnPositiveFrames >= 0.8*NBR_WALKING_FRAMES)) {
					advanceImage(drawableFrames);
					nbrFrames = (int)((x-this.x)/AnimationFrames.STEP_SIZE);
					int undrawnNegativeFrames = nbrFrames/2;
					int drawableFramesAfterNewCage = nbrFrames - undrawnNegativeFrames;
					advanceImage(undrawnNegativeFrames);
					animationState.advance(NBR_WALKING_FRAMES - nbrFrames);
					advanceImage(drawableFramesAfterNewCage);
				} else {
					if (undrawnPositiveFrames != 0)
						nbrFrames = (nbrFrames/NBR_WALKING_FRAMES + 1)*NBR_WALKING_FRAMES;
					advanceImage(nbrFrames, dx);
				}
				// Snaps x to the exact target and starts blending into the standing pose.
				this.x = x;
				adjustToStandingPosition(); 
			} else {
				advanceImage(nbrFrames);
			}
		}
	}
	
	/**
	 * The background thread raises the blend by 0.25 per stepDelay. It stops as soon as x changes,
	 * meaning a new walk has begun, or when the state is no longer one in which a standing pose is
	 * shown.
	 */
	void adjustToStandingPosition() {
		final double startX = x;
		if (frameTimer.currentQuality() != FrameTimer.Quality.MINIMUM && 
			lift.clock.getRate() != Double.POSITIVE_INFINITY) 
			new Thread(() -> {
				for(float interp = STANDING_INTERPOLATION_DELTA; interp <= 1.0f; interp += STANDING_INTERPOLATION_DELTA) {
					lift.clock.delay(stepDelay);
					if (this.x != startX)
						break;
					State state = this.state.get();
					boolean shouldInterpolate;
					switch (state) {
					case WAITING_TO_ENTER:
					case IN_LIFT:
					case ERROR_FLASHING:
						shouldInterpolate = true;
						break;
					default:
						shouldInterpolate = false;
						break;
					}
					if (shouldInterpolate) {
						synchronized(walkLock) {
							animationState.standWaiting(Math.min(interp, 1.0f));
						}
					} else {
						break;
					}
				}
			}).start();
		else
			animationState.standWaiting(1.0f);
	}
	
	private void advanceImage(int nbrFrames) {
		advanceImage(nbrFrames, nbrFrames*AnimationFrames.STEP_SIZE);
	}
	
	/**
	 * Each frame advances the pose, moves stepSize, runs the lift checks and waits. The final
	 * assignment removes floating-point drift. With zero frames the loop is skipped and x jumps
	 * straight to the target.
	 */
	private void advanceImage(int nbrFrames, double dx) {
		final double stepSize = dx/nbrFrames;
		final double finalX = x+dx;
		for(int i=0; i<nbrFrames; i++) {
			animationState.advance(1);
			x += stepSize;
			checkLiftLevel();
			lift.clock.delay(stepDelay);
		}
		x = finalX;
	}
	
	private void checkLiftLevel() {
		State state = this.state.get();
		// A walker counts as entering or exiting only while its figure straddles the door line,
		// ENTRY_DOOR_X or exitX-4.
		boolean enteringLift = (state == State.ENTERING && anyPartLeftOf(LiftState.ENTRY_DOOR_X) && anyPartRightOf(LiftState.ENTRY_DOOR_X));
		boolean exitingLift = (state == State.EXITING && 
				anyPartLeftOf(lift.exitX-4) &&
				anyPartRightOf(lift.exitX-4));
		if (enteringLift && !lift.doors.fullyOpenOnFloor(from)) {
			// The text is captured before returnToEntryCorridorAndYell changes state and position,
			// so the exception describes the walker as it was when the check failed.
			final String toString = toString();
			returnToEntryCorridorAndYell();
			throw new IllegalStateException("Collided with entry door: "+toString);
		} else if (exitingLift && !lift.doorsFullyOpenOnCurrentFloor()) {
			// While exiting, y still follows the lift, so it is pinned to the lift's y before the
			// jump back starts from it.
			setYToLiftY();
			final String toString = toString();
			returnToEntryCorridorAndYell();
			throw new IllegalStateException("Collided with exit door: "+toString);
		} else if (exitingLift && lift.levelWithCurrentFloor() && !lift.levelWithFloor(to)) {
			setYToLiftY();
			final String toString = toString();
			returnToEntryCorridorAndYell();
			throw new IllegalStateException("Exiting to wrong floor: "+toString);
		} else if (enteringLift && !lift.levelWithFloor(from)) {
			final String toString = toString();
			returnToEntryCorridorAndYell();
			throw new IllegalStateException("Entering lift not level with floor: "+toString);
		} else if (exitingLift && !lift.levelWithCurrentFloor()) {
			setYToLiftY();
			final String toString = toString();
			returnToEntryCorridorAndYell();
			throw new IllegalStateException("Exiting lift not level with floor: "+toString);
		}
	}
	
	/**
	 * Four colour variants; each walker's AnimationState takes one with pick.
	 */
	private static final RandomSet<PassengerConfig> CONFIGS;
	
	static {
		CONFIGS = new RandomSet<>(new PassengerConfig[] {
			new PassengerConfig(new Color(0, 0, 0)),
			new PassengerConfig(new Color(0, 0, 224)),
			new PassengerConfig(new Color(0, 112, 0)),
			new PassengerConfig(new Color(208, 0, 0)),
		});
	}
	
	/**
	 * Fields are volatile because the simulation, standing-pose and Swing threads all touch them.
	 * A frameIndex of YELLING marks currentFrame as an angry pose that has no cached image.
	 */
	private class AnimationState {
		private static final int YELLING = -1;
		
		private volatile int frameIndex = 0;
		private volatile AnimationFrame currentFrame = AnimationFrames.WALKING_FRAMES[0];
		private volatile AnimationFrame frameToInterpolateTo = null;
		private volatile float interpolation = 0.0f;
		private volatile AffineTransform distortion = null;
		private final PassengerConfig config = CONFIGS.pick();
		
		private void standWaiting(float interpolation) {
			frameToInterpolateTo = AnimationFrames.WAITING_FRAME;
			this.interpolation = interpolation;
		}
		
		private void advance(int nbrFrames) {
			// Wraps modulo the walking cycle and cancels any blend toward another pose.
			frameIndex = (frameIndex + nbrFrames) % AnimationFrames.WALKING_FRAMES.length;
			currentFrame = AnimationFrames.WALKING_FRAMES[frameIndex];
			interpolation = 0.0f;
			frameToInterpolateTo = null;
		}
		
		private void interpolateToRaisedArms(float interpolation) {
			frameToInterpolateTo = AnimationFrames.ANGRY_FRAMES[AnimationFrames.ANGRY_FRAMES.length-1];
			this.interpolation = interpolation;
		}

		/**
		 * Translating up by a quarter of the height times d and then scaling by 1+d/4 leaves the
		 * feet line at PASSENGER_HEIGHT fixed. At d=1 the figure is 25% taller and leans by 0.15
		 * radians about its feet.
		 */
		private void setDistortion(double distortion) {
			if (distortion < 1/1000.0) {
				this.distortion = null;
			} else {
				this.distortion = AffineTransform.getTranslateInstance(0, -AnimationFrames.PASSENGER_HEIGHT*distortion*0.25);
				this.distortion.scale(1, 1.0+distortion*0.25);
				this.distortion.rotate(-0.15*distortion, 0, AnimationFrames.PASSENGER_HEIGHT);
			}
		}

		/**
		 * A fully blended waiting pose and a plain walking frame use cached images. Blends and
		 * angry poses are stroked, and the cached head is placed at the head centre offset by the
		 * margin and the radius of 5. The volatile fields are read once so that a concurrent write
		 * cannot mix two poses.
		 */
		private final void draw(Graphics2D d, GraphicsConfiguration configuration, double imageScaling) {
			if (distortion != null)
				d.transform(distortion);
			final AnimationFrame frameToInterpolateTo = this.frameToInterpolateTo;
			final int frameIndex = this.frameIndex;
			if (frameToInterpolateTo == AnimationFrames.WAITING_FRAME 
			 && interpolation > 0.99f) {
				config.waitingImage.draw(configuration, d, imageScaling);
			} else if (frameToInterpolateTo == null && frameIndex != YELLING) {
				config.walkingImages[frameIndex].draw(configuration, d, imageScaling);
			} else {
				AnimationFrame frame;
				if (frameToInterpolateTo == null)
					frame = currentFrame;
				else
					frame = AnimationFrame.between(currentFrame, frameToInterpolateTo, interpolation);
				double headX = frame.headCenter.getX();
				double headY = frame.headCenter.getY();
				d.setColor(config.color);
				d.draw(frame.body);
				config.headImage.draw(configuration, d, headX - RENDERING_MARGIN - 5, headY - RENDERING_MARGIN - 5, imageScaling);
			}
		}
		
		/**
		 * Blocks the caller for the length of the sequence times delayPerFrame, showing
		 * ANGRY_FRAMES at the listed indices.
		 */
		private void anger(int[] sequence, long delayPerFrame) {
			interpolation = 0.0f;
			frameToInterpolateTo = null;
			frameIndex = YELLING;
			for(int angryFrame: sequence) {
				currentFrame = AnimationFrames.ANGRY_FRAMES[angryFrame];
				lift.clock.delay(delayPerFrame);
			}
		}
		
	}
	
	static class PassengerConfig {
		
		/**
		 * Sized to the frame bounds plus the margin on each side. dx/dy shift the frame into the
		 * image in render and place the image back at the frame's own coordinates in draw.
		 */
		private class PassengerImage extends CachedScalableImage {
			private final AnimationFrame frame;
			private final int dx;
			private final int dy;
			
			public PassengerImage(AnimationFrame frame) {
				super(frame.getBounds().width+2*RENDERING_MARGIN, frame.getBounds().height+2*RENDERING_MARGIN);
				this.frame = frame;
				Rectangle r = frame.getBounds();
				dx = r.x - RENDERING_MARGIN;
				dy = r.y - RENDERING_MARGIN;
			}
			
			@Override
			protected void render(Graphics2D d) {
				d.setStroke(STROKE);
				d.setColor(color);
				d.translate(-dx, -dy);
				d.draw(frame.body);
				d.translate(frame.headCenter.getX()-5, frame.headCenter.getY()-5);
				d.fillOval(0, 0, 10, 10);
			}
			
			public void draw(GraphicsConfiguration configuration, Graphics2D d, double imageScaling) {
				draw(configuration, d, dx, dy, imageScaling);
			}
			
		}
		
		private final Color color;
		private final PassengerImage waitingImage;
		private final PassengerImage[] walkingImages = new PassengerImage[AnimationFrames.WALKING_FRAMES.length];
		private final CachedScalableImage headImage;
		
		PassengerConfig(Color color) {
			this.color = color;
			
			waitingImage = new PassengerImage(AnimationFrames.WAITING_FRAME);
			
			// A 10-pixel disc with the margin on each side, which makes the image 14 pixels
			// square.
			headImage = new CachedScalableImage(2*(5 + RENDERING_MARGIN), 2*(5 + RENDERING_MARGIN)) {
				@Override
				protected void render(Graphics2D d) {
					d.setColor(color);
					d.fillOval(RENDERING_MARGIN, RENDERING_MARGIN, 10, 10);
				}
			};
			
			for(int i=0; i<AnimationFrames.WALKING_FRAMES.length;i++) {
				final AnimationFrame frame = AnimationFrames.WALKING_FRAMES[i];
				walkingImages[i] = new PassengerImage(frame);
			}
		}
		
	}
	
	/**
	 * Marks every walker ERROR_FLASHING on the event thread, pinning y for those riding the lift,
	 * then blocks for 15 hide/show cycles. That totals 2900 clock units, or 4300 at minimum
	 * quality, where the visible half lasts 200.
	 */
	static void requestUserAttention(LiftState lift, FrameTimer frameTimer, Walker ...walkers) {
		SwingUtilities.invokeLater(() -> {
			for (Walker walker: walkers) {
				State oldState = walker.state.getAndSet(State.ERROR_FLASHING);
				if (oldState.yFollowsLift)
					walker.setYToLiftY();
			}
		});
		
		for(int i=0; i < 15; i++) {
			if (i > 0)
				lift.clock.delay(frameTimer.currentQuality() == FrameTimer.Quality.MINIMUM ? PASSENGER_ERROR_FLASH_TIME_LOW_FRAMERATE : PASSENGER_ERROR_FLASH_TIME);
			SwingUtilities.invokeLater(() -> {
				for(Walker walker: walkers)
					walker.isVisible = false;
			});
			lift.clock.delay(PASSENGER_ERROR_FLASH_TIME);
			SwingUtilities.invokeLater(() -> {
				for(Walker walker: walkers)
					walker.isVisible = true;
			});
		}
		
		for(Walker walker: walkers)
			walker.state.set(State.ERROR_ANIMATING);
	}

	private void setYToLiftY() {
		y =  lift.getY();
	}
	
	/**
	 * Both parking spots are released before a new entry spot is allocated, so the walker's old
	 * place can be handed back. The flashing runs first and blocks the caller.
	 */
	void returnToEntryCorridorAndYell() {
		// Skicka passagerare tillbaka till huvudkorridoren
		lift.cageParking.release(this);
		lift.entryParking[from].release(this);
		int newX = lift.entryParking[from].allocate(this);
		requestUserAttention(lift, frameTimer, this);
		int oldY = y;
		int floorY = lift.floorY(from);
		double dx = (newX - x);
		int direction = dx >= 0 ? 1 : -1;
		// y moves linearly from the old to the floor level, one pixel of x per step, plus a sine
		// arc 15 pixels high. The per-step delay caps the whole jump near 1000: for dx 200 and
		// stepDelay 30 it is 5.
		double dy = (oldY - floorY) / dx;
		int amplitude = Math.max(15, direction);
		int newDelay = Math.min((int)Math.round(1000.0/Math.abs(dx)), stepDelay);
		for(int i=0; i < Math.abs(dx); i++) {
			// Phase runs from π/|dx| up to π, so the arc ends at height zero, with the arms fully
			// raised and no distortion.
			double phase = (i+1)*Math.PI/Math.abs(dx);
			double jump = -amplitude*Math.sin(phase);
			x += direction;
			y = (int)Math.round(oldY + i*dy + jump);
			animationState.interpolateToRaisedArms((float)(phase/Math.PI));
			animationState.setDistortion(Math.sin(phase));
			lift.clock.delay(newDelay);
		}
		x = newX;
		y = floorY;
		yell(false);
	}

	/**
	 * With setArmsAngry, a passenger in the lift first drops to a half-blended waiting pose, then
	 * raises its arms over 8 steps. The rest blocks for 45 stepDelays: three fist shakes of 5
	 * frames at 2 each, then 5 frames at 3.
	 */
	void yell(boolean setArmsAngry) {
		if (setArmsAngry) {
			State state = this.state.get();
			if (state == State.IN_LIFT)
				animationState.standWaiting(0.5f);
			if (state.yFollowsLift)
				setYToLiftY();
			this.state.set(State.ERROR_ANIMATING);
			for(int i=0; i < 8; i++) {
				lift.clock.delay(stepDelay);
				animationState.interpolateToRaisedArms(i/7.0f);
			}
		}
		this.state.set(State.ERROR);
		animationState.setDistortion(0.0);
		for(int i=0; i < 3; i++) {
			// Skaka på näven
			animationState.anger(SHAKE_FIST_SEQUENCE, 2*stepDelay);
		}
		animationState.anger(LOWER_HAND_SEQUENCE, 3*stepDelay);
	}

	/**
	 * Moving from a lift-following state to one that is not pins y first. If the actual old state
	 * differs from prev, the state stays as it was and an exception is thrown. For example,
	 * ENTERING requested while WALKING_IN leaves WALKING_IN.
	 */
	void changeStateTo(State newState) {
		State expectedOldState = newState.prev;
		if (expectedOldState == null) {
			state.set(newState);
		} else {
			if (expectedOldState.yFollowsLift && !newState.yFollowsLift)
				setYToLiftY();
			State actualOldState = state.getAndUpdate(s -> s.checkTransitionTo(newState));
			if (actualOldState != expectedOldState)
				throw new IllegalStateException("passenger "+newState+", expected to be "+expectedOldState+", but was instead "+actualOldState+":\n  "+this);
		}
	}

	/**
	 * When the figure reaches left of the leftmost lift position, cageParking is asked for another
	 * spot with reverse ordering. The walker walks there only if that spot is not its current x.
	 */
	void tryFindBetterPlaceToStand() {
		// Om passageraren ligger för långt till vänster, flytta
		if (anyPartLeftOf(LiftState.LEFTMOST_LIFT_POSITION)) {
			int newX = lift.cageParking.reallocate(this, LiftState.LEFTMOST_LIFT_POSITION, Comparator.reverseOrder());
			if (!lift.cageParking.currentlyParkedAt(this, x))
				walkTo(newX, true);
		}
	}
	
	double getX() {
		return x;
	}
	
	boolean isInLift() {
		// returnera true om passageraren är i hissen
		return state.get().yFollowsLift;
	}
	
	/**
	 * Bounds come from the current pose, so the result changes with the animation frame as well as
	 * with x.
	 */
	boolean anyPartLeftOf(int x) {
		// Returnera true om någon del av passageraren är till vänster om x
		if (this.x + this.animationState.currentFrame.leftMostPoint() < x)
			return true;
		else
			return false;
	}
	
	boolean anyPartRightOf(int x) {
		// Returnera true om någon del av passageraren är till höger om x
		if (this.x + this.animationState.currentFrame.rightMostPoint() > x)
			return true;
		else
			return false;
	}
	
	/**
	 * While exiting, the floor is taken from y, and " mid-air" is added when y is not exactly that
	 * floor's level.
	 */
	@Override
	public String toString() {
		State state = this.state.get();
		StringBuilder sb = new StringBuilder();
		sb.append("[passenger (");
		sb.append(from);
		sb.append("->");
		sb.append(to);
		sb.append("), ");
		sb.append(state.toString());
		if (state == State.EXITING) {
			int level = lift.floorAt(y);
			if (lift.floorY(level) != y)
				sb.append(" mid-air");
			sb.append(" on floor ");
			sb.append(lift.floorAt(y));
		}
		sb.append(']');
		return sb.toString(); 
	}
	
}
