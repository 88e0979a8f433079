import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays /music.mid in a loop while sound is on and the device plays music.
 */
public final class SoundController {
	// The option byte of the device's /id.ent entry; bit 0: the device plays music
	static int deviceOptions;
	Player player;

	public static void setDeviceOptions(int options) {
		deviceOptions = options;
	}

	public void refresh() {
		try {
			if (CGame.soundOn && (deviceOptions & 1) != 0) {
				if (player == null) {
					player = Manager.createPlayer(GameRuntime.openResource("/music.mid"), "audio/midi");
					player.addPlayerListener(CGame.screen);
					player.setLoopCount(-1);
				}
				player.start();
			} else if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
