/*
 * Drives a WashingState by hand and checks what the WashingSupervisor watching it reports: the
 * current step, progress within it, washing progress, clothes damage and the status text.
 * Simulated time moves only through advance, which calls state.update. startWashing brings program
 * 1 to an active wash step, which the tests then push out of bounds.
 */
package wash.simulation.model;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WashingSupervisorTest {
	private static final int SPEED = 500;

	private final WashingState state = new WashingState(SPEED);
	private final WashingSupervisor supervisor = new WashingSupervisor(state);

	/** Advances the physical model by the given simulated seconds. */
	private void advance(double seconds) {
		// Passes seconds * 1e9 / SPEED to update; one second at SPEED 500 gives 2,000,000.
		state.update((long) (seconds * 1e9 / SPEED));
	}

	private void fillTo(double liters) {
		state.lock(true);
		state.fill(true);
		// The hatch is locked before filling; unlocking it with water in gives OVERFLOWING (see
		// aFailureSwitchesTheHeaterOff).
		while (state.getWaterLevel() < liters) {
			advance(1);
		}
		state.fill(false);
	}

	/** Starts program 1 and brings its first step, a wash at 38-40°C, to run. */
	private void startWashing() {
		state.submitButtonPress(1);
		fillTo(8);
		state.heat(true);
		// Heats in 5-second steps until 38.5, which lies inside the wash range, then stops
		// heating.
		while (state.getTemperature() < 38.5) {
			advance(5);
		}
		state.heat(false);
		assertEquals(0, supervisor.getProgressWithinStep(), "waits while the barrel stands");
		// Spin mode 2 turns the barrel; only then does the step become active.
		state.setSpinMode(2);
		assertTrue(supervisor.getStatusReport().contains("step ACTIVE"), supervisor.getStatusReport());
	}

	@Test
	void stepWaitsRunsAndFailsOnABrokenInvariant() {
		state.submitButtonPress(1);
		// One update lets the supervisor see the press. Program 1 then reports WASH as its first
		// step and six steps in all.
		advance(1);
		assertEquals(0, supervisor.getCurrentStep());
		assertEquals(0, supervisor.getProgressWithinStep());
		assertEquals("WASH", supervisor.getCurrentProgram()[0]);
		assertEquals(6, supervisor.getNbrWashingStepsInCurrentProgram());

		startWashing();
		assertTrue(supervisor.getProgressWithinStep() >= 0);
		// Spin mode 1 breaks the step's rule, and the broken rule shows as negative progress.
		state.setSpinMode(1);
		assertTrue(supervisor.getProgressWithinStep() < 0);
		assertTrue(supervisor.getStatusReport().contains("barrel must spin slowly"));
	}

	@Test
	void stepEndsOnItsExitConditions() {
		fillTo(3);
		state.submitButtonPress(3);
		// advance(0) updates the state with no simulated time passing.
		advance(0);
		assertEquals(0, supervisor.getProgressWithinStep(), "DRAIN waits for an empty barrel");
		state.drain(true);
		while (state.getWaterLevel() > 0) {
			advance(1);
		}
		// A few zero-time updates move the supervisor from DRAIN on to step 1, DONE.
		for (int i = 0; i < 4; i++) {
			advance(0);
		}
		assertEquals(1, supervisor.getCurrentStep());
		assertTrue(supervisor.getProgressWithinStep() < 100, "DONE waits for idle machinery and an unlocked hatch");
		state.drain(false);
		state.lock(false);
		advance(0);
		assertEquals(100, supervisor.getProgressWithinStep());
		assertTrue(supervisor.getStatusReport().contains("program finished"));
	}

	@Test
	void washingProgressGrowsAndHotWaterDamagesTheClothes() throws InterruptedException {
		startWashing();
		// Sleeps between spin changes, so real time passes while the spin mode alternates between
		// 3 and 2.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			state.setSpinMode(i % 2 == 0 ? 3 : 2);
		}
		int progress = supervisor.getWashingProgress();
		assertTrue(progress > 0 && progress < 100, "progress " + progress);
		assertEquals(0, supervisor.clothesDamage());

		state.heat(true);
		while (state.getTemperature() < 41) {
			advance(5);
		}
		// Lets real time pass with the water above 41 before the next update.
		Thread.sleep(50);
		advance(1);
		assertTrue(supervisor.clothesDamage() > 0);
		assertTrue(supervisor.getProgressWithinStep() < 0, "water too hot fails the step");
	}

	@Test
	void aFailureSwitchesTheHeaterOff() {
		fillTo(8);
		state.heat(true);
		// Unlocks the hatch with 8 litres in the barrel and the heater on.
		state.lock(false);
		assertEquals(FailureMode.OVERFLOWING, state.getFailureMode());
		assertFalse(state.isHeating());
	}

	@Test
	void relaySwitchedTooOftenIsDamaged() {
		startWashing();
		assertFalse(state.isRelayDamaged());
		// After three on/off heater cycles and a spin change, the relay counts as damaged.
		for (int i = 0; i < 3; i++) {
			state.heat(true);
			state.heat(false);
		}
		state.setSpinMode(3);
		assertTrue(state.isRelayDamaged());
	}
}
