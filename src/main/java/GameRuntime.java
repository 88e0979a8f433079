import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The engine's static state: settings from /game.cfg, the ad request's flags, the layout GameView
 * derives from the canvas, and the scene drawing.
 */
public final class GameRuntime {
	// Settings, in the order of /game.cfg
	public static int stepSize;
	public static int marginColorR;
	public static int marginColorG;
	public static int marginColorB;
	// The margins' widths
	public static int marginTop;
	public static int marginLeft;
	public static int marginRight;
	public static int marginBottom;
	public static boolean animating;
	public static boolean drawOverlay;
	public static boolean regionCached;
	// The cached region, which only sprites repaint on the screen
	public static int clipMinX;
	public static int clipMinY;
	public static int clipMaxX;
	public static int clipMaxY;
	// Loading animation: first frame, frame groups, frames per group, centre
	public static int frameCount;
	public static int retryCount;
	public static int retryDelay;
	public static int centerX;
	public static int centerY;
	// Progress bar, its top 2 * barLift above the bottom
	public static int barX;
	public static int barRightGap;
	public static int barLift;
	public static int barHeight;
	public static int barInset;
	public static boolean barBlackBack;
	public static int barOutlineR;
	public static int barOutlineG;
	public static int barOutlineB;
	public static int barFillR;
	public static int barFillG;
	public static int barFillB;

	// The ad request
	public static boolean gameOver;
	public static boolean adBusy;
	public static boolean adRequestActive;
	public static boolean adLoading;
	public static boolean adDownloading;
	public static boolean adLengthUnknown;
	public static int adPercent;
	static SpriteSheet adBanner;

	// Layout set by GameView
	public static int screenWidth;
	public static int screenHeight;
	public static int canvasWidth;
	public static int canvasHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int viewportX;
	public static int viewportY;
	public static byte[] tileData;
	public static int tileColCount;
	public static boolean fillMargins;

	// Last pointer position
	public static int pointerX;
	public static int pointerY;

	private static InputStream sceneData;

	public static InputStream openResource(String name) {
		return GameRuntime.class.getResourceAsStream(name);
	}

	public static int readInt(InputStream in) throws IOException {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			if (b < 0) {
				throw new EOFException();
			}
			v = v << 8 | b;
		}
		return v;
	}

	public static void loadSettings() {
		try {
			InputStream in = openResource("/game.cfg");
			stepSize = readInt(in);
			marginColorR = readInt(in);
			marginColorG = readInt(in);
			marginColorB = readInt(in);
			marginTop = readInt(in);
			marginLeft = readInt(in);
			marginRight = readInt(in);
			marginBottom = readInt(in);
			animating = readInt(in) != 0;
			drawOverlay = readInt(in) != 0;
			regionCached = readInt(in) != 0;
			clipMinX = readInt(in);
			clipMinY = readInt(in);
			clipMaxX = readInt(in);
			clipMaxY = readInt(in);
			frameCount = readInt(in);
			retryCount = readInt(in);
			retryDelay = readInt(in);
			centerX = readInt(in);
			centerY = readInt(in);
			barX = readInt(in);
			barRightGap = readInt(in);
			barLift = readInt(in);
			barHeight = readInt(in);
			barInset = readInt(in);
			barBlackBack = readInt(in) != 0;
			barOutlineR = readInt(in);
			barOutlineG = readInt(in);
			barOutlineB = readInt(in);
			barFillR = readInt(in);
			barFillG = readInt(in);
			barFillB = readInt(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A whole redraw: the scene is cleared to black, the next paint fills the margins, and the
	 * layers are drawn again.
	 */
	public static void updateFrame() throws IOException {
		GameView.redrawPending = false;
		int[] p = GameView.currentScene.pixels;
		for (int i = 0; i < p.length; i++) {
			p[i] = 0;
		}
		fillMargins = true;
		drawLayers(GameView.currentScene);
	}

	// The ad banner centred in the bottom margin, then the scene's sprites
	public static void drawLayers(PixelBuffer scene) throws IOException {
		if (adBanner != null) {
			adBanner.drawFrame(scene, 0, screenWidth / 2, screenHeight - marginBottom / 2, false);
		}
		beginRead(ScriptVm.sceneSlot);
		renderSprites(scene, null, null);
	}

	public static void beginRead(int slot) {
		sceneData = openResource("/scene" + slot);
	}

	/**
	 * Reads a count, then frame, x and y per sprite, and draws each frame of sheet (null: the
	 * sprite sheet) centred at x, y into dst, or onto g when dst is null.
	 */
	public static void renderSprites(PixelBuffer dst, Graphics g, SpriteSheet sheet) throws IOException {
		if (sheet == null) {
			sheet = ScriptVm.sprites;
		}
		InputStream in = sceneData;
		try {
			int count = readInt(in);
			for (int i = 0; i < count; i++) {
				int frame = readInt(in);
				int x = readInt(in);
				int y = readInt(in);
				if (dst != null) {
					sheet.drawFrame(dst, frame, x, y, false);
				} else {
					PixelBuffer f = sheet.frames[frame];
					f.drawTo(g, x - f.width / 2, y - f.height / 2, 0, 0, f.width, f.height);
				}
			}
		} finally {
			in.close();
		}
	}
}
