/*
 * Starts the game on the emulator and checks that it is running, with a 176 by 220 screen and a
 * scene buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void theGameRunsItsFramesOnTheEmulator() throws Exception {
		Emulator.start();
		assertTrue(CGame.running);
		assertEquals(176, GameRuntime.screenWidth);
		assertEquals(220, GameRuntime.screenHeight);
		assertNotNull(GameView.currentScene);
	}
}
