/*
 * Starts the game once for the whole class. It checks that the device options come from the
 * emulator's id.ent entry, and that keys set their slots in GameView's flag arrays. It also checks
 * that a press under the input lock clears slots, and that the pointer sets slot 32 and
 * GameRuntime's position.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void theEmulatorsEntryOfIdEntIsChosen() {
		// The first entry, which the fallback would take, has option 0
		assertEquals(1, SoundController.deviceOptions);
	}

	@Test
	public void arrowsAndDigitsSetTheSlotsOfKMap() throws Exception {
		// Both key codes are expected to set slot 0 together with slot 30.
		int[] leftKeys = { -3, '4' };
		for (int key : leftKeys) {
			GameView.clearInputs(false);
			// Pressing -4 first moves lastKeyIndex to 1, so the wait for 0 below proves the new
			// key was handled rather than an earlier one.
			Emulator.display().keyPressed(-4);
			Emulator.await(() -> GameView.lastKeyIndex == 1);
			Emulator.display().keyPressed(key);
			Emulator.await(() -> GameView.lastKeyIndex == 0);
			assertEquals(1, GameView.heldFlags[0]);
			assertEquals(1, GameView.pressedFlags[0]);
			assertEquals(1, GameView.heldFlags[30]);
			assertEquals(1, GameView.pressedFlags[30]);
			Emulator.display().keyReleased(key);
			// Events from the emulator's display arrive asynchronously, hence the wait on slot 30
			// before reading slot 0.
			Emulator.await(() -> GameView.releasedFlags[30] == 1);
			assertEquals(0, GameView.heldFlags[0]);
			assertEquals(1, GameView.releasedFlags[0]);
		}
	}

	@Test
	public void aPressWhileInputIsLockedClearsTheSlots() {
		// The lock is set 60 seconds ahead, so it stays in force for the whole call.
		GameView.inputLockUntil = System.currentTimeMillis() + 60000;
		GameView.heldFlags[3] = 1;
		// This calls the canvas directly on the test thread, so its effect is visible without
		// waiting.
		CGame.screen.keyPressed(-3);
		// Reset so the later tests' key presses are not locked.
		GameView.inputLockUntil = 0;
		assertEquals(0, GameView.heldFlags[3]);
		assertEquals(0, GameView.heldFlags[0]);
		assertEquals(0, GameView.pressedFlags[0]);
	}

	@Test
	public void thePointerSetsSlot32AndItsPosition() throws Exception {
		Emulator.display().pointerPressed(10, 20);
		Emulator.await(() -> GameView.heldFlags[32] == 1);
		assertEquals(1, GameView.pressedFlags[32]);
		assertEquals(10, GameRuntime.pointerX);
		assertEquals(20, GameRuntime.pointerY);
		// A drag only moves the position; the wait is on pointerY, then pointerX is read.
		Emulator.display().pointerDragged(30, 40);
		Emulator.await(() -> GameRuntime.pointerY == 40);
		assertEquals(30, GameRuntime.pointerX);
		Emulator.display().pointerReleased(50, 60);
		Emulator.await(() -> GameView.heldFlags[32] == 0);
		assertEquals(1, GameView.releasedFlags[32]);
		assertEquals(50, GameRuntime.pointerX);
		assertEquals(60, GameRuntime.pointerY);
	}
}
