/*
 * Runs a full-screen game on a GameCanvas. The constructor builds the input arrays and a thread,
 * startGame starts that thread, and run does one-time setup (device match from /id.ent, key map
 * from /k.map, screen sizing) and then one frame per call, queuing itself again through
 * callSerially while CGame.running stays true. Key and pointer callbacks turn device events into
 * per-slot held, pressed and released flags: slot 30 marks any event, 31 pause or resume, and 32
 * the pointer. paint draws one of three views: a centred message when gameOver, an ad view with
 * sprite frames and a progress bar when adBusy, or else the currentScene pixels. Visibility
 * changes and audio-device loss drive pauseGame and resumeGame, which save and restore
 * CGame.soundOn; every method other than the constructor does nothing unless its guard field
 * equals a CheckTable entry.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameView extends GameCanvas implements Runnable, PlayerListener {
	/**
	 * super(false) leaves key events flowing to keyPressed and keyReleased. keyMap holds 30 slots
	 * of three codes each, and the flag arrays cover slots 0 to 32. The thread is only created
	 * here; startGame starts it.
	 */
	public GameView() {
		super(false);
		graphics = getGraphics();
		setFullScreenMode(true);
		keyMap = new short[90];
		heldFlags = new byte[33];
		pressedFlags = new byte[33];
		releasedFlags = new byte[33];
		gameThread = new Thread(this);
	}
	
	private Thread gameThread;

	private boolean started = false;

	// Profiling / timing fields
	private static int fps;
	/**
	 * lastFpsSampleTime and fpsAccumulator give run's frames-per-second count. fpsHistory is a
	 * 16-entry ring whose running total is kept in fpsSum.
	 */
	private long lastFpsSampleTime = 0;
	private long frameTime = 0;
	private long fpsAccumulator = 0;
	private int fpsSum;
	private int[] fpsHistory = new int[16];
	private int historyIndex = 0;
	private long fpsWindowStart = 0;
	private long paintCounter = 0;
	private long lastPaintTime = 0;

	// key / input
	private static Graphics graphics;
	private static short[] keyMap;
	/**
	 * Ten device key codes read from /id.ent. Entries 0 to 4 are left, right, up, down and fire,
	 * and keyPressed compares against entry 4 as fire.
	 */
	private static int[] keyCodes = new int[10];

	public static int frameCounter = 0;
	/**
	 * Target frame period in milliseconds; run waits out whatever part of it the frame did not
	 * use.
	 */
	private static int frameDelayMs = 100;
	public static boolean redrawPending = false;
	public static PixelBuffer currentScene;
	private static boolean firstPaint = true;
	private static long lastUpdateTime = 0;
	private static boolean painting = false;
	private static byte keyIndexByte = 0;

	// Scrolling offsets
	private static int scrollOffsetA = 0;
	private static int scrollLastPos = 0;
	private static int scrollOffsetB = 0;

	// input arrays
	public static byte[] pressedFlags;
	public static byte[] releasedFlags;
	public static byte[] heldFlags;
	public static int lastKeyIndex = 0;

	private static boolean paused = false;
	public static long startTime = 0;
	/**
	 * While the current time is before this value, key events clear the inputs instead of being
	 * recorded.
	 */
	public static long inputLockUntil = 0;
	private static long lastFirePressTime = 0;
	/**
	 * -1 means no sound state is saved; otherwise it holds 1 or 0 for CGame.soundOn as it was
	 * before pauseGame.
	 */
	private static byte savedSoundState = -1;
	public static int guardKeyInput = 24446;
	public static int guardPaint = 13129;
	public static int guardLifecycle = 58390;
	public static int guardPointer = 11049;

	/**
	 * Reads /id.ent, which holds a count byte and then entries, each with a skipped int, a width,
	 * a height and ten key codes. An entry matches when its size equals the canvas and its first
	 * four codes map to LEFT, RIGHT, UP and DOWN. On a match, or on the first entry when needCheck
	 * is true, the method reads the options byte for SoundController, skips six bytes and stops.
	 * Any exception is swallowed and leaves the result false.
	 */
	private boolean checkIdentity(boolean needCheck) {
		if (guardPaint != CheckTable.values[16]) {
			return false;
		}
		boolean matched = false;
		int screenW = getWidth();
		int screenH = getHeight();
		try {
			InputStream in = GameRuntime.openResource("/id.ent");
			int entries = in.read();

			for (int i = 0; i < entries; i++) {
				// Each entry: one skipped value, screen size, then ten key codes
				GameRuntime.readInt(in);
				int w = GameRuntime.readInt(in);
				int h = GameRuntime.readInt(in);
				for (int k = 0; k < 10; k++) {
					keyCodes[k] = GameRuntime.readInt(in);
				}
				try {
					// getGameAction throws IllegalArgumentException for a code the device does not
					// know; that entry is then just treated as no match.
					if (w == screenW && h == screenH 
							&& getGameAction(keyCodes[0]) == Canvas.LEFT
							&& getGameAction(keyCodes[1]) == Canvas.RIGHT
							&& getGameAction(keyCodes[2]) == Canvas.UP
							&& getGameAction(keyCodes[3]) == Canvas.DOWN
					) {
						matched = true;
					}
				} catch (IllegalArgumentException e) {
				}

				if (matched || needCheck) {
					// Fallback for the needCheck pass: the platform's own codes replace the
					// file's, and the options come from the first entry.
					if(!matched) {
						keyCodes[0] = getKeyCode(Canvas.LEFT);
						keyCodes[1] = getKeyCode(Canvas.RIGHT);
						keyCodes[2] = getKeyCode(Canvas.UP);
						keyCodes[3] = getKeyCode(Canvas.DOWN);
						keyCodes[4] = getKeyCode(Canvas.FIRE);
					}
					int options = in.read();
					SoundController.setDeviceOptions(options);

					in.read();
					in.read();
					in.read();
					in.read();
					in.read();
					in.read();
					break;
				}
				// A rejected entry still has 8 trailing bytes that are skipped to reach the next
				// entry.
				in.skip(8);
			}
			in.close();
		} catch (Exception e) {
		}

		return matched;
	}

	/**
	 * /k.map is a run of records, each an index byte followed by 81 bytes. The loop skips records
	 * until the index equals keyIndex and returns false at end of stream. The 81 bytes fill keyMap
	 * entries 0 to 80, so slots 27 to 29 keep their earlier values.
	 */
	private static boolean loadKeyMap(int keyIndex) {
		if (guardKeyInput != CheckTable.values[14]) {
			return false;
		}
		boolean loaded = false;
		int currentIndex = -1;
		try {
			InputStream in = GameRuntime.openResource("/k.map");

			while (currentIndex != keyIndex) {
				if ((currentIndex = in.read()) == -1) {
					return false;
				}

				if (keyIndex != currentIndex) {
					in.skip(81);
				}

			}
			for (int i = 0; i < 81; i++) {
				int v = in.read();
				// Values below 20 refer to the device key codes
				if (v < 20 && v != 0) {
					v = keyCodes[v - 1];
				}
				keyMap[i] = (short) v;
			}

			loaded = true;
			in.close();
		} catch (Exception x) {
		}
		return loaded;
	}

	public final void startGame() {
		if (guardLifecycle != CheckTable.values[17]) {
			return;
		}
		try {
			gameThread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Slot i owns keyMap[3i] to keyMap[3i+2], and one key can match several slots. Code 0 is
	 * ignored because it fills unused map entries. On a press, lastKeyIndex ends up as the highest
	 * matching slot below 13, since the loop runs upward.
	 */
	private static void updateKeyState(int keyVal, byte set) {
		if (guardPaint != CheckTable.values[16]) {
			return;
		}
		if (keyVal == 0) {
			return;
		}

		int index = 0;
		if (set != 0) {
			for (int i = 0; i < keyMap.length; i += 3) {
				if (keyMap[i] == keyVal || keyMap[i + 1] == keyVal || keyMap[i + 2] == keyVal) {
					heldFlags[index] = 1;
					heldFlags[30] = 1;
					pressedFlags[index] = 1;
					pressedFlags[30] = 1;

					if (index < 13) {
						lastKeyIndex = index;
					}
				}
				index++;
			}
		} else {
			for (int i = 0; i < keyMap.length; i += 3) {
				if (keyMap[i] == keyVal || keyMap[i + 1] == keyVal || keyMap[i + 2] == keyVal) {
					heldFlags[index] = 0;
					// Slot 30 is cleared on any matching release, even if another mapped key is
					// still held.
					heldFlags[30] = 0;
					releasedFlags[index] = 1;
					releasedFlags[30] = 1;
				}
				index++;
			}
		}
	}

	public final void keyPressed(int keyVal) {
		if (guardKeyInput != CheckTable.values[14]) {
			return;
		}
		// Once gameOver is set, any key stops CGame.running, and run then ends the loop and quits.
		if (GameRuntime.gameOver) {
			CGame.running = false;
			return;
		}

		if (inputLockUntil > System.currentTimeMillis()) {
			clearInputs(false);
			return;
		}

		// This time lets showNotify and hideNotify ignore visibility changes that come just after
		// a fire press.
		if (keyVal == keyCodes[4]) {
			lastFirePressTime = System.currentTimeMillis();
		}

		updateKeyState(keyVal, (byte) 1);
	}

	public final void pointerReleased(int x, int y) {
		if (guardPointer != CheckTable.values[15]) {
			return;
		}
		GameRuntime.pointerX = x;
		GameRuntime.pointerY = y;
		releasedFlags[32] = 1;
		releasedFlags[30] = 1;
		heldFlags[32] = 0;
	}

	protected final void pointerPressed(int x, int y) {
		if (guardPaint != CheckTable.values[16]) {
			return;
		}
		GameRuntime.pointerX = x;
		GameRuntime.pointerY = y;
		pressedFlags[32] = 1;
		pressedFlags[30] = 1;
		heldFlags[32] = 1;
	}

	protected final void pointerDragged(int x, int y) {
		if (guardLifecycle != CheckTable.values[17]) {
			return;
		}
		GameRuntime.pointerX = x;
		GameRuntime.pointerY = y;
		heldFlags[32] = 1;
	}

	public final void keyReleased(int keyVal) {
		if (guardPointer != CheckTable.values[15]) {
			return;
		}
		if (inputLockUntil > System.currentTimeMillis()) {
			clearInputs(false);
			return;
		}
		updateKeyState(keyVal, (byte) 0);
	}

	/**
	 * Clears slots 0-31. The pointer slot 32 is never cleared here. With keepPauseEvent true,
	 * slot 31 is kept so a pending pause or resume event survives.
	 */
	public static void clearInputs(boolean keepPauseEvent) {
		if (guardPaint != CheckTable.values[16]) {
			return;
		}
		for (int i = 0; i < 32; i++) {
			if (i != 31 || !keepPauseEvent) {
				releasedFlags[i] = 0;
				pressedFlags[i] = 0;
				heldFlags[i] = 0;
			}
		}
	}

	/**
	 * Clears inputs except slot 31, then posts a release on 31 for the game to see. Resetting
	 * savedSoundState to -1 lets the next pause save again. Clearing painting also frees paint if
	 * an earlier paint threw and left it set.
	 */
	private static void resumeGame() {
		if (guardPointer != CheckTable.values[15]) {
			return;
		}
		paused = false;

		clearInputs(true);
		releasedFlags[31] = 1;
		releasedFlags[30] = 1;
		if (savedSoundState != -1) {
			CGame.soundOn = savedSoundState != 0;
		}
		savedSoundState = -1;

		if (CGame.audio != null) {
			CGame.audio.refresh();
		}

		painting = false;
	}

	public static void pauseGame() {
		if (guardPointer != CheckTable.values[15]) {
			return;
		}
		clearInputs(true);

		pressedFlags[31] = 1;
		pressedFlags[30] = 1;

		paused = true;

		// Only the first of several pauses saves soundOn, so a later pause cannot overwrite the
		// saved value with the false set here.
		if (savedSoundState == -1) {
			savedSoundState = (byte) (CGame.soundOn ? 1 : 0);
			CGame.soundOn = false;
		}

		if (CGame.audio != null) {
			CGame.audio.refresh();
		}
	}

	protected final void showNotify() {
		if (guardPointer != CheckTable.values[15]) {
			return;
		}
		if (GameRuntime.adLoading)
			return;

		// Ignored for 50 ms after a fire press; hideNotify uses a 1000 ms window.
		if (lastFirePressTime + 50 > System.currentTimeMillis()) {
			return;
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
		resumeGame();
	}

	protected final void hideNotify() {
		if (guardLifecycle != CheckTable.values[17]) {
			return;
		}

		if (GameRuntime.adLoading)
			return;
		if (lastFirePressTime + 1000 > System.currentTimeMillis())
			return;
		pauseGame();
	}

	public final void repaintFrame() {
		if (guardLifecycle != CheckTable.values[17]) {
			return;
		}
		// Draws into the GameCanvas off-screen buffer; flushGraphics then shows it.
		paint(graphics);
		this.flushGraphics();
	}

	public final void paint(Graphics g) {
		if (guardPointer != CheckTable.values[15]) {
			return;
		}
		try {
			if (GameRuntime.gameOver) {
				String msg = "There is no internet connection available.\nLeaving now.";
				Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				g.setFont(f);
				int maxLines = getHeight() / f.getHeight();
				String[] lines = new String[maxLines];
				char[] msgChars = msg.toCharArray();
				int count = 0;
				char[] word = null;
				int n = 0;
				int j = 0;
				int y = 0;
				// Word-wrap the message into lines that fit the screen
				while (true) {
					// j grows until the prefix plus a 30-pixel margin is wider than the screen or
					// reaches a newline. The inner scan then walks back to a space or newline at
					// k, takes the text before k as a line, drops the character at k and restarts
					// on the rest. Wrapping stops when the text runs out or one line slot is left,
					// and the remainder becomes the last line.
					if (++j < msgChars.length) {
						n = getWidth();
						if (f.charsWidth(msgChars, 0, j) + 30 <= n && msgChars[j] != '\n') {
							continue;
						}
					}
					boolean wrapDone = j >= msgChars.length;
					if (wrapDone || count == lines.length - 1) {
						break;
					}
					int k = j;
					while (k > 0) {
						if (msgChars[k] == ' '){
							wrapDone = true;
							break;
						}
						if(msgChars[k] == '\n')
						{
							wrapDone = true;
							break;
						}
						k--;

					}
					if (wrapDone) {
						lines[count++] = new String(msgChars, 0, k);
						msgChars = new String(msgChars, k + 1, msgChars.length - (k + 1)).toCharArray();
						j = 0;
					}
				}
				lines[count++] = new String(msgChars);
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(255, 255, 255);
				// Centres the block vertically. With height 320, font height 20 and 3 lines, y
				// starts at 160 - 40 = 120 and the lines are drawn at 140, 160 and 180.
				y = getHeight() / 2 - ((f.getHeight() * (count + 1)) / 2);
				j = 0;
				while (j < count) {
					word = lines[j].toCharArray();
					n = getWidth() / 2 - f.charsWidth(word, 0, word.length) / 2;
					y += f.getHeight();
					g.drawChars(word, 0, word.length, n, y, 0);
					j++;
				}
				return;
				
			}
			// The screen is cleared to white once, before the first real frame.
			if (firstPaint) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), getHeight());
				firstPaint = false;
			}

			if (CGame.running) {

				// The ad view draws into currentScene and copies it out, then returns, so the
				// normal scene path does not run.
				if (GameRuntime.adBusy) {
					if (currentScene != null) {

						PixelBuffer buffer = currentScene;
						if (GameRuntime.adRequestActive) {
							if (ScriptVm.sprites != null) {
								int frameCount = GameRuntime.frameCount;
								int retry = GameRuntime.retryCount;
								int retryDelay = GameRuntime.retryDelay;
								if (GameRuntime.adLengthUnknown) {

									// Looping animation: the offset restarts when frameCount
									// changes and advances by retryDelay each paint, wrapping at
									// retry * retryDelay. With frameCount 1, retry 4 and
									// retryDelay 2, scrollOffsetA runs 1, 3, 5, 7 and then starts
									// again at 1.
									if (frameCount != scrollLastPos) {
										scrollOffsetB = 0;
									}
									scrollLastPos = frameCount;

									scrollOffsetA = frameCount + scrollOffsetB;

									scrollOffsetB = scrollOffsetB + retryDelay;

									if (scrollOffsetB >= retry * retryDelay) {
										scrollOffsetB = 0;
									}
									if (scrollOffsetB < 0) {
										scrollOffsetB = (retry - 1) * retryDelay;
									}

								} else {
									// adPercent is taken as a share of retry. With retry 10,
									// adPercent 50 and frameCount 2 the offset is 7.
									scrollOffsetA = (retry * GameRuntime.adPercent) / 100 + frameCount;

									if (scrollOffsetA == 0) {
										scrollOffsetA = frameCount;
									}
									if (scrollOffsetA >= retry * retryDelay) {
										scrollOffsetA = frameCount;
									}
									
								}
								
								buffer.setClip(0, 0, getWidth(), getHeight());

								// Draws retryDelay frames in a row, starting at scrollOffsetA and
								// never using frame 0.
								for (int i = 0; i < GameRuntime.retryDelay; i++) {
									if (scrollOffsetA == 0) {
										scrollOffsetA++;
									}

									ScriptVm.sprites.drawFrame(buffer, scrollOffsetA, GameRuntime.centerX, GameRuntime.centerY, false);

									scrollOffsetA++;
								}

							}
						}

						// progress bar
						if (GameRuntime.adDownloading) {
							// The bar spans from barX to barRightGap short of the right edge and
							// sits barLift * 2 above the bottom. An outline is drawn one pixel
							// outside it, then a black inner area, then the fill.
							int barWidth = GameRuntime.screenWidth - GameRuntime.barX - GameRuntime.barRightGap;
							int barY = GameRuntime.screenHeight - GameRuntime.barLift * 2;
							// The fill width is adPercent percent of the inner width. With barWidth
							// 100, barInset 2 and adPercent 25, the inner width is 96 and fillWidth is
							// 24.
							int fillWidth = (barWidth - (GameRuntime.barInset << 1)) * GameRuntime.adPercent / 100;

							buffer.setClip(0, 0, GameRuntime.screenWidth, GameRuntime.screenHeight);
							if (GameRuntime.barBlackBack) {
								buffer.setFillColor(0, 0, 0);
								buffer.fillRect(GameRuntime.barX, barY, barWidth, GameRuntime.barHeight);
							}

							buffer.setFillColor(GameRuntime.barOutlineR, GameRuntime.barOutlineG, GameRuntime.barOutlineB);
							buffer.drawFrame(GameRuntime.barX - 1, barY - 1, barWidth + 1, GameRuntime.barHeight + 1);

							buffer.setFillColor(0, 0, 0);
							buffer.fillRect(GameRuntime.barX + GameRuntime.barInset, barY + GameRuntime.barInset, barWidth - (GameRuntime.barInset << 1) - 1, GameRuntime.barHeight - (GameRuntime.barInset << 1) - 1);

							buffer.setFillColor(GameRuntime.barFillR, GameRuntime.barFillG, GameRuntime.barFillB);
							buffer.fillRect(GameRuntime.barX + GameRuntime.barInset, barY + GameRuntime.barInset, fillWidth - 1, GameRuntime.barHeight - (GameRuntime.barInset << 1) - 1);

						}
						int w = currentScene.width;
						int h = currentScene.height;
						currentScene.drawTo(g, 0, 0, 0, 0, w, h);

					}
					return;
				}

				// painting stops a nested paint from redrawing the scene. It is reset only when
				// the frame finishes without an exception.
				if (started && !painting) {
					painting = true;
					int screenWidth = GameRuntime.screenWidth;
					int screenHeight = GameRuntime.screenHeight;
					try {
						if (GameRuntime.fillMargins) {
							currentScene.setFillColor(GameRuntime.marginColorR, GameRuntime.marginColorG, GameRuntime.marginColorB);
							currentScene.setClip(0, 0, screenWidth, screenHeight);

							Blend.setMode(100, 0);

							// The four fills paint the top, left, right and bottom margins.
							currentScene.fillRect(0, 0, screenWidth, GameRuntime.marginTop);
							currentScene.fillRect(0, GameRuntime.marginTop, GameRuntime.marginLeft, screenHeight);
							currentScene.fillRect(screenWidth - GameRuntime.marginRight, GameRuntime.marginTop, GameRuntime.marginRight, screenHeight);
							currentScene.fillRect(GameRuntime.marginLeft, screenHeight - GameRuntime.marginBottom, screenWidth, GameRuntime.marginBottom);

							// Margins are painted once; the flag must be set again to repaint
							// them.
							GameRuntime.fillMargins = false;
						}

						if (GameRuntime.animating) {
							GameRuntime.drawLayers(currentScene);
						}
						// paintCounter counts paints within a window of about one second and is
						// reset when the window ends.
						lastPaintTime = System.currentTimeMillis();
						paintCounter++;
						if (lastPaintTime - fpsWindowStart > 999) {
							paintCounter = 0;
							fpsWindowStart = System.currentTimeMillis();
						}

						g.setClip(0, 0, getWidth(), getHeight());

						if (currentScene != null) {
							if (GameRuntime.regionCached) {
								// Draw only the four bands around the cached region
								int x = 0;
								int y = 0;
								int w = GameRuntime.screenWidth;
								// For a 240x320 screen with a cached region of x 20 to 220 and y
								// 40 to 280, the bands are (0,0,240,40), (0,40,20,240),
								// (220,40,20,240) and (0,280,240,40). Bands with zero width or
								// height are skipped.
								int h = GameRuntime.clipMinY;

								if (w > 0 && h > 0) {
									currentScene.drawTo(g, x, y, x, y, w, h);
								}

								y = y + GameRuntime.clipMinY;

								w = GameRuntime.clipMinX;
								h = GameRuntime.clipMaxY - GameRuntime.clipMinY;

								if (w > 0 && h > 0) {
									currentScene.drawTo(g, x, y, x, y, w, h);
								}

								w = GameRuntime.clipMaxX;
								x = x + w;

								w = GameRuntime.screenWidth - GameRuntime.clipMaxX;
								h = GameRuntime.clipMaxY - GameRuntime.clipMinY;

								if (w > 0 && h > 0) {
									currentScene.drawTo(g, x, y, x, y, w, h);
								}

								h = GameRuntime.clipMaxY;

								x = 0;
								y = y - GameRuntime.clipMinY;
								y = y + h;

								w = GameRuntime.screenWidth;
								h = GameRuntime.screenHeight - GameRuntime.clipMaxY;

								if (w > 0 && h > 0) {
									currentScene.drawTo(g, x, y, x, y, w, h);
								}

							} else {
								currentScene.drawTo(g, 0, 0, 0, 0, GameRuntime.screenWidth, GameRuntime.screenHeight);
							}
						}
						// Sprites are drawn straight to the screen after the scene copy, so they
						// appear on top of it.
						if (GameRuntime.drawOverlay) {
							if (GameRuntime.animating) {
								GameRuntime.beginRead(ScriptVm.sceneSlot);
								GameRuntime.renderSprites(null, g, null);
							}
						}

						painting = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}		
		} catch (Exception xq) {

		}
	}

	/**
	 * The first call runs on gameThread. Later calls come from the display through callSerially,
	 * one frame each, and setup runs only while started is false.
	 */
	public final void run() {
		if (guardPaint != CheckTable.values[16]) {
			return;
		}
		if (!started) {
			setFullScreenMode(true);
			GameRuntime.tileData = new byte[60];
			GameRuntime.tileColCount = -1;

			clearInputs(false);
			GameRuntime.loadSettings();
			CGame.running = true;
			startTime = System.currentTimeMillis();

			// If no entry matches, a second pass falls back to the platform key codes and the
			// first entry's options.
			if (!checkIdentity(false)) {
				System.err.println("ident failed");
				checkIdentity(true);
			}
			loadKeyMap(0);
			CGame.init();

			GameRuntime.canvasWidth = getWidth();
			GameRuntime.canvasHeight = getHeight();
			if (GameRuntime.screenWidth == 0) {
				GameRuntime.screenWidth = GameRuntime.canvasWidth;
			}
			if (GameRuntime.screenHeight == 0) {
				GameRuntime.screenHeight = GameRuntime.canvasHeight;
			}

			// The logical screen is the canvas divided by stepSize; a 240x320 canvas with stepSize
			// 2 gives 120x160.
			GameRuntime.screenWidth = GameRuntime.canvasWidth / GameRuntime.stepSize;
			GameRuntime.screenHeight = GameRuntime.canvasHeight / GameRuntime.stepSize;
			GameRuntime.tileWidth = 0;
			GameRuntime.tileHeight = 0;
			GameRuntime.viewportX = GameRuntime.screenWidth;
			GameRuntime.viewportY = GameRuntime.screenHeight;
			clearInputs(false);
			ScriptVm.elapsedSeconds();
			started = true;
		}

		try {

			long startRun = System.currentTimeMillis();
			// If the game is still paused while the screen is shown, run waits a second and then
			// tries showNotify, which applies its own checks.
			if (paused && CGame.screen.isShown()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException xe) {
				}

				showNotify();
			}

			if (redrawPending) {
				GameRuntime.updateFrame();
			}
			// Profiling / frame timing
			frameTime = System.currentTimeMillis();
			fpsAccumulator++;
			if (frameTime - lastFpsSampleTime > 999) {
				fps = (int) fpsAccumulator;
				fpsAccumulator = 0;
				lastFpsSampleTime = System.currentTimeMillis();
			}
			// historyIndex wraps through 0 to 15 (15 + 1 becomes 0). Subtracting the overwritten
			// entry keeps fpsSum equal to the sum of the last 16 samples.
			historyIndex++;
			historyIndex = historyIndex & 0x0F;
			fpsSum -= fpsHistory[historyIndex];
			fpsSum += fps;
			fpsHistory[historyIndex] = fps;

			repaintFrame();
			lastUpdateTime = System.currentTimeMillis();
			// The wait is whatever is left of frameDelayMs, at least 5 ms. A 70 ms frame waits 30
			// ms, and a 98 ms frame waits 5 ms.
			long requiredMs = frameDelayMs - (lastUpdateTime - startRun);
			if (requiredMs <= 5) {
				requiredMs = 5;
			}
			long targetTime = System.currentTimeMillis() + requiredMs;
			do {
				Thread.yield();
			} while (System.currentTimeMillis() <= targetTime);

			// While running, the next frame is queued on the display thread. When running stops,
			// or an exception escapes, the game is paused and then quit.
			if (CGame.running) {
				CGame.display.callSerially(this);
				return;
			}
		} catch (Exception xe) {
			xe.printStackTrace();
			
		}
		pauseGame();
		CGame.quit();
	}

	public final void playerUpdate(Player player, String event, Object eventData) {

		if (guardKeyInput != CheckTable.values[14]) {
			return;
		}
		// When the audio device is lost, pausing and then resuming refreshes audio twice and
		// restores the saved sound state. A game that was already paused stays paused.
		if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {

			try {
				boolean wasPaused = paused;
				pauseGame();
				Thread.sleep(100);

				if (!wasPaused) {
					resumeGame();
				}

			} catch (InterruptedException exception) {
			}
		}
	}
}
