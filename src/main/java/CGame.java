/*
 * Starts the game and loads its ad banner. On the first startApp it builds the display and
 * GameView, whose first frame calls init. init creates the sound, the scene buffer and the sprite
 * sheet, then asks for a redraw and starts run on a thread of its own. run downloads the image
 * named by the Ad-URL attribute while updating GameRuntime's ad flags for the overlay. It turns
 * the image into GameRuntime.adBanner, or sets gameOver on any failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the start. As a Runnable it is the ad request, which fetches the MIDlet attribute
 * Ad-URL in a thread of its own while GameView draws the loading overlay.
 */
public final class CGame extends MIDlet implements Runnable {
	public static Display display;
	public static GameView screen;
	public static SoundController audio;
	public static boolean running = false;
	public static boolean soundOn = true;
	public static CGame midlet;

	protected void startApp() {
		// The null check makes this run once, so a startApp after pauseApp resumes without
		// building a second screen.
		if (display == null) {
			midlet = this;
			display = Display.getDisplay(this);
			screen = new GameView();
			display.setCurrent(screen);
			screen.startGame();
		}
	}

	protected void pauseApp() {
		GameView.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	// Called from GameView's first frame
	public static void init() {
		audio = new SoundController();
		// The scene must exist before the sprite sheet and the redraw, since the next frame's
		// updateFrame clears and draws into it.
		GameView.currentScene = new PixelBuffer(screen.getWidth(), screen.getHeight());
		try {
			Image sheet = Image.createImage("/sprites.png");
			// The frame width equals the sheet's height, so frames are square: a 64 by 16 sheet
			// gives 4 frames of 16 by 16.
			ScriptVm.sprites = new SpriteSheet(sheet, sheet.getHeight());
		} catch (IOException e) {
			e.printStackTrace();
		}
		GameView.redrawPending = true;
		// This comes after the screen exists, because the player it may create registers the
		// screen as its listener.
		audio.refresh();
		// Started last, so the ad thread only runs once the scene, sprites and sound are ready.
		new Thread(midlet).start();
	}

	public static void quit() {
		midlet.notifyDestroyed();
	}

	public void run() {
		GameRuntime.adLoading = true;
		GameRuntime.adRequestActive = true;
		GameRuntime.adBusy = true;
		HttpConnection c = null;
		InputStream in = null;
		try {
			c = (HttpConnection) Connector.open(getAppProperty("Ad-URL"));
			in = c.openInputStream();
			// getLength returns -1 when the server sends no length, which takes the else branch
			// below.
			int length = (int) c.getLength();
			GameRuntime.adLoading = false;
			byte[] data;
			if (length > 0) {
				GameRuntime.adDownloading = true;
				data = new byte[length];
				for (int n = 0; n < length;) {
					int r = in.read(data, n, length - n);
					if (r < 0) {
						throw new IOException("ad cut short");
					}
					n += r;
					// Worked example: after 300 of 1200 bytes this is 25, and it reaches 100 only
					// when n equals length.
					GameRuntime.adPercent = n * 100 / length;
				}
			} else {
				GameRuntime.adLengthUnknown = true;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[512];
				// This reads in 512-byte chunks until end of stream, with no progress figure.
				for (int r; (r = in.read(buf)) >= 0;) {
					out.write(buf, 0, r);
				}
				data = out.toByteArray();
			}
			Image ad = Image.createImage(data, 0, data.length);
			// The frame width is the image width, so the banner is one frame, which drawLayers
			// draws as frame 0.
			GameRuntime.adBanner = new SpriteSheet(ad, ad.getWidth());
			GameView.redrawPending = true;
		} catch (Exception e) {
			// Any failure here, from the connection, the read or the image, ends in the game-over
			// state.
			GameRuntime.gameOver = true;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (c != null) {
					c.close();
				}
			} catch (IOException e) {
			}
			// All flags are cleared on success and on failure alike; adPercent keeps its last
			// value.
			GameRuntime.adDownloading = false;
			GameRuntime.adLengthUnknown = false;
			GameRuntime.adLoading = false;
			GameRuntime.adRequestActive = false;
			GameRuntime.adBusy = false;
		}
	}
}
