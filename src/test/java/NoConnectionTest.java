/*
 * Points the ad URL at a closed loopback port. It waits for game over with white text drawn only
 * in the middle band of a black screen, then checks that FIRE quits the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class NoConnectionTest {
	static int whitePixels() {
		int white = 0;
		for (int y = 0; y < 220; y++) {
			for (int x = 0; x < 176; x++) {
				white += Emulator.pixel(x, y) == 0xFFFFFF ? 1 : 0;
			}
		}
		return white;
	}

	@Test
	public void withoutTheAdServerTheGameSaysSoAndLeavesOnAKey() throws Exception {
		int port;
		// Binding port 0 picks a free port, and closing it at once leaves nothing listening, so
		// the connection fails.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		Emulator.startAt("http://127.0.0.1:" + port + "/ad.png");
		// White text in the middle of a black screen, over what the scene or the first white frame showed
		Emulator.await(() -> GameRuntime.gameOver && Emulator.pixel(0, 0) == 0 && whitePixels() > 100);
		for (int y = 0; y < 220; y++) {
			for (int x = 0; x < 176; x++) {
				// Only rows 90 to 150 may hold the text; every other pixel must be black.
				if (y < 90 || y > 150) {
					assertEquals(0, Emulator.pixel(x, y));
				}
			}
		}

		// FIRE ends the game: running drops and the emulator leaves this MIDlet.
		Emulator.display().keyPressed(-5);
		Emulator.await(() -> !CGame.running);
		Emulator.await(() -> MIDletBridge.getCurrentMIDlet() != CGame.midlet);
	}
}
