/*
 * Lays out four unfocusable buttons in one row, each submitting its number, 0 to 3, to the washing
 * state as a program button press, while the panel's bounds follow the current scale.
 */
package wash.simulation.view;

import java.awt.GridLayout;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JPanel;

import se.evsavia.cs.util.ScaleState;

import wash.simulation.model.WashingState;

/**
 * The program buttons 0 to 3.
 */
public class ButtonPanel extends JPanel {
	private static final Rectangle BOUNDS = new Rectangle(270, 40, 190, 40);

	public ButtonPanel(WashingState state, ScaleState scaleState) {
		super(new GridLayout(1, 4, 4, 0));
		setOpaque(false);
		for (int i = 0; i < 4; i++) {
			final int program = i;
			JButton button = new JButton(Integer.toString(program));
			button.setFocusable(false);
			button.addActionListener(e -> state.submitButtonPress(program));
			add(button);
		}
		scaleState.scaleAutomatically(this, BOUNDS);
		// Lays the buttons out again to fit the newly scaled bounds.
		scaleState.addScaleChangeListener(scale -> revalidate());
	}
}
