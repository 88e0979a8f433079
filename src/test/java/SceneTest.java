import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneTest {
	static final int MARGIN = 0x204080;
	static final int RED = 0xFF0000;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void theScreenShowsTheMarginsAndTheSpritesOfScene0() throws Exception {
		// Margins of game.cfg: top 16, left 8, right 8, bottom 24; sprites of scene0 at their centres
		Emulator.await(() -> Emulator.pixel(88, 4) == MARGIN && Emulator.pixel(2, 100) == MARGIN
				&& Emulator.pixel(172, 100) == MARGIN && Emulator.pixel(2, 210) == MARGIN
				&& Emulator.pixel(60, 80) == 0x404040 && Emulator.pixel(88, 100) == 0x606060
				&& Emulator.pixel(116, 120) == 0x808080);
		assertEquals(0, Emulator.pixel(30, 100));
	}

	@Test
	public void onlyTheBandsAroundTheCachedRegionAreCopiedAndARedrawClearsTheScene() throws Exception {
		PixelBuffer scene = GameView.currentScene;
		int inRegion = 70 * scene.width + 100;
		int inBand = 30 * scene.width + 100;
		// Written again until shown, in case the redraw after the ad was still clearing the scene
		Emulator.await(() -> {
			scene.pixels[inRegion] = RED;
			scene.pixels[inBand] = RED;
			return Emulator.pixel(100, 30) == RED;
		});
		assertNotEquals(RED, Emulator.pixel(100, 70));

		GameView.redrawPending = true;
		Emulator.await(() -> !GameView.redrawPending && scene.pixels[inBand] == 0);
		Emulator.await(() -> Emulator.pixel(100, 30) == 0);
	}
}
