/*
 * A hidden black control strip for the washing simulation lets the user switch heat, fill, drain,
 * lock and spin mode directly and shows the supervisor's program steps with their progress. Each
 * control and display is wired to the shared WashingState through addSwingListener, which pairs a
 * value getter with a Swing-side callback, so the widgets follow model changes made elsewhere. A
 * change of program rebuilds the row of step labels and the row of relay labels. Step changes and
 * progress updates then recolor the current step's ProgressLabel and repaint only the part that
 * moved. The H key shows or hides the strip, and the S key prints the supervisor's status report
 * to standard error.
 */
package wash.simulation.view;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.SwingAccess;

import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

public class HackerPanel extends JPanel {
	public static final Rectangle SIZE = new Rectangle(500, 100);

	private final ButtonGroup buttonGroup = new ButtonGroup();

	private final JPanel programStateBox = new JPanel(new GridBagLayout());
	private final JLabel relayPeriodLabel = new JLabel("  seconds between relay activations", SwingConstants.LEFT);
	private final JLabel placeHolderForHeight = new JLabel(" ");
	private final List<JLabel> relayLabels = new ArrayList<>();
	private static final Font PROGRESS_FONT = SwingAccess.fontWithTracking(new Font("SansSerif", Font.BOLD, 10), 0.06);

	private final WashingState state;
	private final WashingSupervisor supervisor;
	private ProgressLabel[] stepLabels;
	private int currentStep;

	/**
	 * A click sends the toggle's new selection to controlMethod, while the first listener sets the
	 * selection from stateMethod, so the button also reflects changes that did not come from a
	 * click.
	 */
	private AbstractButton createOnOffButton(String text, Consumer<Boolean> controlMethod, BooleanSupplier stateMethod) {
		JToggleButton button = new JToggleButton(text);
		button.setFocusPainted(false);
		button.addActionListener(e -> controlMethod.accept(button.isSelected()));

		state.addSwingListener(stateMethod::getAsBoolean, button::setSelected);
		// Buttons are disabled while a failure is present.
		state.addSwingListener(() -> state.getFailureMode() == null, button::setEnabled);

		return button;
	}

	/**
	 * All spin buttons share buttonGroup, so selecting one clears the others. The selection is
	 * driven by whether the model's spin mode equals this button's value.
	 */
	private AbstractButton createRadioButton(String text, int value, boolean selected) {
		JToggleButton button = new JToggleButton(text, selected);
		button.setFocusPainted(false);
		button.addActionListener(e -> state.setSpinMode(value));

		state.addSwingListener(() -> state.getSpinMode() == value, button::setSelected);
		// Buttons are disabled while a failure is present.
		state.addSwingListener(() -> state.getFailureMode() == null, button::setEnabled);

		buttonGroup.add(button);
		return button;
	}
	
	public HackerPanel(WashingState state, WashingSupervisor supervisor) {
		super(new BorderLayout());

		this.state = state;
		this.supervisor = supervisor;
		setBackground(Color.BLACK);

		JPanel topPanel = new JPanel(new BorderLayout());

		relayPeriodLabel.setForeground(Color.LIGHT_GRAY);
		placeHolderForHeight.setFont(WashingView.INDICATOR_FONT);
		programStateBox.setOpaque(false);
		topPanel.setOpaque(false);
		topPanel.add(programStateBox, BorderLayout.NORTH);

		topPanel.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, Color.GRAY),
				new MatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY)));
		add(topPanel, BorderLayout.NORTH);

		JPanel buttonsPanel = new JPanel(new GridLayout(2, 4));

		AbstractButton heatButton = createOnOffButton("Heat", state::heat, state::isHeating);
		// The heat button gets a second enable listener; both it and the failure listener call
		// setEnabled, so the button's state is whatever the most recent of the two callbacks set.
		state.addSwingListener(state::isRelayDamaged, damaged -> heatButton.setEnabled(!damaged));
		buttonsPanel.add(heatButton);

		buttonsPanel.add(createOnOffButton("Fill", state::fill, state::isFilling));
		buttonsPanel.add(createOnOffButton("Drain", state::drain, state::isDraining));
		buttonsPanel.add(createOnOffButton("Lock", state::lock, state::isLocked));
		// Spin modes 1 to 4 map to off, left, right and fast, and "Spin OFF" starts selected.
		buttonsPanel.add(createRadioButton("Spin OFF", 1, true));
		buttonsPanel.add(createRadioButton("Spin LEFT", 2, false));
		buttonsPanel.add(createRadioButton("Spin RIGHT", 3, false));
		buttonsPanel.add(createRadioButton("Spin FAST", 4, false));
		add(buttonsPanel, BorderLayout.CENTER);

		// The panel starts hidden and only appears after the H key toggles it.
		setVisible(false);
		setOpaque(true);

		state.addSwingListener(supervisor::getCurrentProgram, this::onCurrentProgramChanged);
		state.addSwingListener(supervisor::getCurrentStep, this::onCurrentStepChanged);
		state.addSwingListener(supervisor::getProgressWithinStep, this::onProgressWithinStep);
		state.addSwingListener(state::getRelayInterval, this::onNewRelayInterval);

		// The dispatcher is registered on the global focus manager, so H and S work whichever
		// component has focus. Returning true consumes the key press so it is not delivered
		// further, and every other key passes through.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_H:
						setVisible(!isVisible());
						return true;
					case KeyEvent.VK_S:
						System.err.println(supervisor.getStatusReport());
						return true;
					}
				}
				return false;
			}
		});

		// The initial layout has a single "READY" step, which gets the narrow, padded column
		// style.
		onCurrentProgramChanged("READY");
	}

	private void onCurrentProgramChanged(String... stepNames) {
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		// With one or two steps the columns keep their natural width plus 10 px of padding. Longer
		// programs share the row width equally.
		if (stepNames.length <= 2) {
			c.weightx = 0;
			c.ipadx = 10;
		} else {
			c.weightx = 1.0;
		}
		c.ipady = 4;
		c.gridy = 0;
		c.gridx = 0;
		c.insets = new Insets(1, 0, 0, 0);

		int n = stepNames.length;
		// The old step, relay and placeholder labels are removed, and stepLabels is replaced so
		// that later progress updates address the new labels.
		programStateBox.removeAll();

		stepLabels = new ProgressLabel[n];

		for (int i = 0; i < n; i++) {
			stepLabels[i] = new ProgressLabel(stepNames[i]);
			programStateBox.add(stepLabels[i], c);
			c.gridx++;
			// Every column after the first gets a 1 px left gap, which separates adjacent step
			// labels.
			c.insets.left = 1;
		}

		c.gridx = 0;
		c.gridy++;
		relayPeriodLabel.setVisible(false);

		// For example, 5 steps with 3 washing steps puts relay labels in columns 0 to 2 of row 1,
		// and the period label spans columns 3 and 4. With no washing steps, an indicator-font
		// blank spanning all columns keeps the second row's height.
		int nbrWashingSteps = supervisor.getNbrWashingStepsInCurrentProgram();
		if (nbrWashingSteps > 0) {
			c.insets.left = 0;

			relayLabels.clear();

			for (int i = 0; i < nbrWashingSteps; i++) {
				JLabel label = new JLabel("▪▪▪", SwingConstants.CENTER);
				label.setFont(WashingView.INDICATOR_FONT);
				label.setForeground(Color.GRAY);
				relayLabels.add(label);
				programStateBox.add(label, c);
				c.gridx++;
			}

			// Relay labels fill the first nbrWashingSteps columns of the second row, and the period
			// label spans the remaining step columns.
			c.gridwidth = n - nbrWashingSteps;
			programStateBox.add(relayPeriodLabel, c);
		} else {
			c.gridwidth = n;
			programStateBox.add(placeHolderForHeight, c);
		}
		programStateBox.revalidate();
		programStateBox.repaint();

		// The program restarts at step 0, so the first label immediately shows the supervisor's
		// current progress.
		onCurrentStepChanged(0);
	}

	private void onCurrentStepChanged(int step) {
		currentStep = step;

		// The relay label for the new step is lit in the indicator color. The equality test avoids
		// a redundant setForeground when it is already lit.
		if (step < relayLabels.size()) {
			if (!relayLabels.get(step).getForeground().equals(WashingView.INDICATOR_COLOR))
				relayLabels.get(step).setForeground(WashingView.INDICATOR_COLOR);
		}

		if (stepLabels != null && currentStep < stepLabels.length)
			onProgressWithinStep(supervisor.getProgressWithinStep());
	}

	/**
	 * Progress is ignored when the step index is beyond the labels of the current program. A
	 * negative value marks the current step as failed, and every later step's text turns red.
	 */
	private void onProgressWithinStep(int progress) {
		if (stepLabels == null || currentStep >= stepLabels.length)
			return;

		stepLabels[currentStep].setProgress(progress);

		if (progress < 0)
			for (int i = currentStep + 1; i < stepLabels.length; i++)
				stepLabels[i].previousStepFailed();
	}

	private void onNewRelayInterval(int interval) {
		// Negative intervals are ignored. Otherwise the interval replaces the "▪▪▪" placeholder in
		// the current step's relay label, and the explanatory period label is shown.
		if (interval >= 0 && currentStep < relayLabels.size()) {
			relayLabels.get(currentStep).setText(Integer.toString(interval));
			relayPeriodLabel.setVisible(true);
		}
	}

	/**
	 * A step label whose left portion, up to the progress percentage of its width, is drawn as a
	 * filled bar with the text cut out of it. Before progress starts it draws as a plain label,
	 * and when complete it draws as an opaque green block.
	 */
	private class ProgressLabel extends JLabel {
		private int progress = 0;
		private Rectangle bounds = new Rectangle();

		private BufferedImage completedBuffer;
		private BufferedImage remainingBuffer;

		private ProgressLabel(String text) {
			super(text, SwingConstants.CENTER);
			setFont(PROGRESS_FONT);
			setForeground(Color.GRAY);
			setBackground(Color.BLACK);
		}

		private int progressToX(int progress) {
			// The result uses integer math: width 120 at progress 25 gives x = 30, and any
			// negative progress clamps to 0.
			return Math.max(progress * bounds.width / 100, 0);
		}

		private void previousStepFailed() {
			setForeground(Color.RED);
		}

		public void setProgress(int progress) {
			int oldProgress = this.progress;
			this.progress = progress;
			if (progress < 0) {
				setForeground(Color.WHITE);
				setBackground(Color.RED);
				setOpaque(true);
			} else if (progress >= 100) {
				setForeground(Color.BLACK);
				setBackground(Color.GREEN);
				setOpaque(true);
			} else {
				if (!getForeground().equals(WashingView.INDICATOR_COLOR))
					setForeground(WashingView.INDICATOR_COLOR);
				getBounds(bounds);
				int oldX = progressToX(oldProgress);
				int newX = progressToX(progress);
				// Only the strip between the old and new boundary is repainted. For example, width
				// 100 going from 20 to 35 repaints x 20 to 35.
				if (oldX != newX)
					repaint(Math.min(oldX, newX), 0, Math.abs(newX - oldX), bounds.height);
			}
		}

		@Override
		public void paintComponent(Graphics g) {
			getBounds(bounds);
			// At zero or full progress there is no split to draw, so plain label painting is
			// enough.
			if (progress <= 0 || progress >= 100) {
				super.paintComponent(g);
				return;
			}

			// On pixel-doubled displays the buffers are twice the logical size, and the scale
			// below lets drawing still use logical coordinates, which keeps the cached text sharp.
			int bufferedImageWidth = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED ? bounds.width * 2 : bounds.width;
			int bufferedImageHeight = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED ? bounds.height * 2
					: bounds.height;

			// The buffers are cached and rebuilt only when their pixel size differs from the
			// label's current size.
			if (completedBuffer == null || completedBuffer.getWidth() != bufferedImageWidth
					|| completedBuffer.getHeight() != bufferedImageHeight) {
				completedBuffer = new BufferedImage(bufferedImageWidth, bufferedImageHeight,
						BufferedImage.TYPE_INT_ARGB_PRE);
				remainingBuffer = new BufferedImage(bufferedImageWidth, bufferedImageHeight,
						BufferedImage.TYPE_INT_ARGB_PRE);
				Graphics2D bg = completedBuffer.createGraphics();
				if (GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED)
					bg.scale(2, 2);
				bg.setColor(WashingView.INDICATOR_COLOR);
				bg.fillRect(0, 0, bounds.width, bounds.height);
				// With the XOR composite, the label's glyphs painted over the solid fill make
				// those pixels transparent. drawImage later fills them with the background color,
				// so the text appears cut out of the bar.
				bg.setComposite(AlphaComposite.getInstance(AlphaComposite.XOR));
				super.paintComponent(bg);
				bg.dispose();

				Graphics2D bg2 = remainingBuffer.createGraphics();
				if (GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED)
					bg2.scale(2, 2);
				super.paintComponent(bg2);
				bg2.dispose();
			}

			int x = progressToX(progress);
			// The clip splits the label at the progress boundary: the cut-out bar is drawn left of
			// x and the plain-text buffer to the right. Both are scaled back to the logical
			// bounds.
			g.setClip(0, 0, x, bounds.height);
			g.drawImage(completedBuffer, 0, 0, bounds.width, bounds.height, getBackground(), null);
			g.setClip(x, 0, bounds.width - x, bounds.height);
			g.drawImage(remainingBuffer, 0, 0, bounds.width, bounds.height, getBackground(), null);
		}
	}

}
