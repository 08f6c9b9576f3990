package factory.view;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import factory.control.Debris;
import factory.control.DynamicState;
import factory.control.Simulation;
import factory.model.Widget;

class SimulationTest {
	static {
		System.setProperty("se.evsavia.cs.simulation_rate", "2");
	}

	private Simulation<WidgetView> sim;

	@BeforeEach
	void start() {
		// Each kind gets its own view, and debris fragments are replaced by stubs that draw
		// nothing.
		sim = new Simulation<>(kind -> kind == Widget.ORANGE_MARBLE ? new OrangeWidgetView()
			: kind == Widget.GREEN_BLOB ? new GreenWidgetView() : new BlueWidgetView(), speed -> new PaintDropStub());
		sim.start();
		sim.conveyor.on();
	}

	private static class PaintDropStub extends factory.control.Debris.Fragment {
		PaintDropStub() {
			super(345, 108, 0, -10, 0, 0);
		}

		@Override
		public void draw(java.awt.Graphics2D g) {
		}
	}

	/** Waits for the next widget of the kind at the tool at x, stops the belt if asked, and returns the widget. */
	private WidgetView arrival(Widget kind, double x, boolean stop) {
		(x < 200 ? sim.press : sim.painter).waitFor(kind);
		if (stop) {
			sim.conveyor.off();
		}
		// The item nearest the tool is taken as the one that just arrived.
		return sim.conveyor.currentItems().stream()
			.min(Comparator.comparingDouble(item -> Math.abs(item.position - x))).get();
	}

	@Test
	void pressingPassesGreenBlobsDeformsMarblesAndBurstsEggs() {
		WidgetView blob = arrival(Widget.GREEN_BLOB, 95, true);
		sim.press.performAction();
		assertEquals(0.7, blob.compression, 1e-6);
		assertTrue(blob.isOk());

		sim.conveyor.on();
		WidgetView marble = arrival(Widget.ORANGE_MARBLE, 95, true);
		sim.press.performAction();
		assertTrue(marble.compression > 0 && !marble.isSmashed());
		assertFalse(marble.compressionOk());

		sim.conveyor.on();
		WidgetView egg = arrival(Widget.BLUE_EGG, 95, true);
		sim.press.performAction();
		assertTrue(egg.isSmashed());
		// A burst egg leaves debris behind.
		assertTrue(sim.debris.iterator().hasNext());
	}

	@Test
	void paintingWhileStandingPaintsFullyButNotWhileMoving() {
		WidgetView standing = arrival(Widget.ORANGE_MARBLE, 345, true);
		sim.painter.performAction();
		assertTrue(standing.paintOk());
		assertTrue(sim.debris.iterator().hasNext(), "paint drops fly");

		sim.conveyor.on();
		WidgetView moving = arrival(Widget.ORANGE_MARBLE, 345, false);
		sim.painter.performAction();
		assertTrue(moving.paintRatio > 0);
		assertFalse(moving.paintOk());
	}

	/** Stops the belt with the next green blob at the press and moves that blob to x. */
	private WidgetView standingBlob(double x) {
		WidgetView blob = arrival(Widget.GREEN_BLOB, 95, true);
		blob.position = x;
		return blob;
	}

	@Test
	void headPressesWhatItComesDownOnOffCentreOrMoving() {
		WidgetView offCentre = standingBlob(95 + 22);
		sim.press.performAction();
		// A blob 22 units off centre is still pressed to 0.7.
		assertEquals(0.7, offCentre.compression, 1e-6);

		sim.conveyor.on();
		WidgetView moving = standingBlob(95);
		// Restarted after standingBlob stopped the belt, so the blob moves while the press comes
		// down.
		sim.conveyor.on();
		sim.press.performAction();
		assertFalse(moving.isSmashed(), "the head came down on it");
		assertEquals(0.7, moving.compression, 1e-6);
	}

	@Test
	void movingItemHitsTheLoweredHead() {
		// Started with the press, the belt carries the blob under the head's edge (x 64) as the head reaches the bottom.
		WidgetView blob = standingBlob(64 - 18.75);
		sim.conveyor.on();
		sim.press.performAction();
		assertTrue(blob.isSmashed());
		assertEquals(21 / 50.0, blob.cutRatio, 0.05, "cut by the head's full reach");
		assertFalse(blob.isOk());
	}

	@Test
	void aCutBlobPressedFurtherKeepsItsCrackWhereItsOutlineIs() {
		GreenWidgetView blob = new GreenWidgetView();
		blob.position = 15;
		blob.smash(0.5, 0, new Debris()); // the crack lies 15 of 50 down, inner points up to 3 higher
		blob.squash(1, new Debris());
		// At scale 10, 300 by 1100 pixels cover 30 by 110 units.
		BufferedImage image = new BufferedImage(300, 1100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.scale(10, 10);
		blob.draw(g, new DynamicState(), 0, false);
		int topRow = IntStream.range(0, 1100)
			.filter(y -> IntStream.range(0, 300).anyMatch(x -> image.getRGB(x, y) != 0)).findFirst().getAsInt();
		// Pressed to 35.9 high, the blob keeps the part below 12/50 of that height, to within a
		// pixel of the image drawn at 10 times the size.
		double height = 20 + (1 - 0.94 * 0.5) * 30;
		// With a height of 35.9: 108 − 35.9 + 12 × 35.9 / 50 = 80.716, less 0.1 for the pixel.
		assertTrue(topRow / 10.0 >= 108 - height + 12 * height / 50 - 0.1, "top at y " + topRow / 10.0);
	}

	@Test
	void waitForWaitsForTheNextArrival() throws InterruptedException {
		WidgetView first = arrival(Widget.BLUE_EGG, 345, true);
		WidgetView[] next = new WidgetView[1];
		// The waiter does not stop the belt, so the main thread controls when it runs.
		Thread waiter = new Thread(() -> next[0] = arrival(Widget.BLUE_EGG, 345, false));
		waiter.start();
		// A spray's time passes with the belt standing: the egg at the sensor does not count again.
		sim.painter.performAction();
		// The waiter must still be waiting after the spray.
		assertTrue(waiter.isAlive());
		sim.conveyor.on();
		waiter.join();
		assertNotSame(first, next[0]);
	}
}
