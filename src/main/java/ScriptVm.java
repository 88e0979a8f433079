/**
 * Script state: the sprite sheet, the scene slot and the game clock.
 */
public final class ScriptVm {
	public static SpriteSheet sprites;
	public static int sceneSlot = 0;

	// Whole seconds since GameView.startTime
	public static int elapsedSeconds() {
		return (int) ((System.currentTimeMillis() - GameView.startTime) / 1000);
	}
}
