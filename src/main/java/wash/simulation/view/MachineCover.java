package wash.simulation.view;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import se.evsavia.cs.util.CachedScalableImage;

import tellafen.WashingMachineParams;

/**
 * The machine's front: a white cabinet with a control panel at the top, and the door's opening left
 * clear so that the barrel shows through.
 */
public class MachineCover extends CachedScalableImage implements WashingMachineParams {
	public static final Color METAL_INTERMEDIATE = new Color(160, 164, 172);

	private static final Color CABINET_LIGHT = new Color(250, 250, 250);
	private static final Color CABINET_SHADE = new Color(215, 217, 222);
	/** The control panel's bottom edge, in machine units. */
	static final int PANEL_HEIGHT = 120;

	public MachineCover() {
		super(MACHINE_WIDTH, MACHINE_HEIGHT);
	}

	@Override
	protected void render(Graphics2D g) {
		Area cabinet = new Area(new RoundRectangle2D.Double(0, 0, MACHINE_WIDTH, MACHINE_HEIGHT, 30, 30));
		// Reading Hatch.OPENING first runs Hatch's static initializer, so the hole is already
		// clipped to the water area here.
		cabinet.subtract(Hatch.OPENING);
		g.setPaint(new GradientPaint(0, 0, CABINET_LIGHT, MACHINE_WIDTH, MACHINE_HEIGHT, CABINET_SHADE));
		g.fill(cabinet);

		g.setColor(CABINET_SHADE);
		g.fillRect(0, PANEL_HEIGHT, MACHINE_WIDTH, 3);
		g.setColor(METAL_INTERMEDIATE);
		// One less than the size, so the one-pixel outline's right and bottom edges fall inside
		// the image.
		g.drawRoundRect(0, 0, MACHINE_WIDTH - 1, MACHINE_HEIGHT - 1, 30, 30);
	}
}
