/*
 * Starts the game once. It checks that hiding the screen stops the music and showing it resumes
 * it, with slot 31 marking the pause, and that an audio device loss restarts playback. It also
 * checks that a device whose options lack bit 0 never creates a player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	/**
	 * This reads the player of the game's own SoundController.
	 */
	static int state() {
		return CGame.audio.player.getState();
	}

	@Test
	public void hidingPausesTheMusicAndShowingResumesIt() throws Exception {
		// The music starts asynchronously after init, hence the wait.
		Emulator.await(() -> CGame.audio.player != null && state() == Player.STARTED);
		CGame.screen.hideNotify();
		assertEquals(1, GameView.pressedFlags[31]);
		assertFalse(CGame.soundOn);
		assertNotEquals(Player.STARTED, state());
		// A second pause keeps the sound state that the first one saved
		CGame.screen.hideNotify();
		CGame.screen.showNotify();
		assertEquals(1, GameView.releasedFlags[31]);
		assertTrue(CGame.soundOn);
		assertEquals(Player.STARTED, state());

		// Within a second of FIRE the screen's hiding is ignored
		CGame.screen.keyPressed(-5);
		CGame.screen.hideNotify();
		assertTrue(CGame.soundOn);
		assertEquals(Player.STARTED, state());
	}

	@Test
	public void losingTheAudioDeviceRestartsTheMusic() throws Exception {
		Emulator.await(() -> CGame.audio.player != null);
		// This sends the listener event straight to the canvas, which is the player's registered
		// listener.
		CGame.screen.playerUpdate(CGame.audio.player, PlayerListener.DEVICE_UNAVAILABLE, null);
		assertTrue(CGame.soundOn);
		assertEquals(Player.STARTED, state());
	}

	@Test
	public void aDeviceWithoutMusicPlaysNothing() {
		SoundController.setDeviceOptions(0);
		SoundController sound = new SoundController();
		sound.refresh();
		// Restored before the assertion, so later tests keep the emulator's option value even if
		// it fails.
		SoundController.setDeviceOptions(1);
		assertNull(sound.player);
	}
}
