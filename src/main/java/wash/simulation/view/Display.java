/*
 * Draws the LCD as two text lines on a black rounded box, in unscaled units that are scaled at
 * paint time. One supplier builds both lines from the supervisor's current step and the state's
 * readings. It runs once here and is then registered with the state, whose callback stores the new
 * lines and asks for a repaint.
 */
package wash.simulation.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.JComponent;

import se.evsavia.cs.util.ScaleState;

import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

/**
 * The machine's LCD: the program and its current step, the elapsed minutes, the temperature and
 * the water level.
 */
public class Display extends JComponent {
	private static final Rectangle BOUNDS = new Rectangle(40, 30, 200, 60);

	private final ScaleState scaleState;
	/**
	 * Volatile, so that the painting thread sees each replaced array whole.
	 */
	private volatile String[] lines;

	public Display(WashingState state, WashingSupervisor supervisor, ScaleState scaleState) {
		this.scaleState = scaleState;
		scaleState.scaleAutomatically(this, BOUNDS);
		Supplier<String[]> text = () -> {
			String[] steps = supervisor.getCurrentProgram();
			int step = supervisor.getCurrentStep();
			return new String[] {
				String.format(Locale.US, "P%d %-10s %3d min", state.getCurrentProgram(), steps[step], state.getElapsedMinutes()),
				String.format(Locale.US, "%5.1f\u00b0C    %5.1f l", state.getTemperature(), state.getWaterLevel()) };
		};
		// Filled once here, so that the first paint has text before any change arrives.
		lines = text.get();
		state.addSwingListener(text, newLines -> {
			lines = newLines;
			repaint();
		});
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.scale(scaleState.getScale(), scaleState.getScale());
		g.setColor(Color.BLACK);
		g.fillRoundRect(0, 0, BOUNDS.width, BOUNDS.height, 10, 10);
		g.setColor(WashingView.INDICATOR_COLOR);
		g.setFont(WashingView.INDICATOR_FONT);
		for (int i = 0; i < lines.length; i++) {
			// Baselines fall at y 25 and 45 inside the 60-unit-high box.
			g.drawString(lines[i], 12, 25 + 20 * i);
		}
	}
}
