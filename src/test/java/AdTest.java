/*
 * Serves half of the ad image and holds the rest behind a latch. It checks the progress flags and
 * the progress bar on screen mid-download, then releases the rest. It then checks the finished
 * flags and the banner drawn in the bottom margin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class AdTest {
	@Test
	public void theDownloadShowsItsProgressThenTheBanner() throws Exception {
		CountDownLatch rest = new CountDownLatch(1);
		int half = Emulator.AD.length / 2;
		Emulator.start(exchange -> {
			// Sending the real length takes the known-length path, which updates adPercent.
			exchange.sendResponseHeaders(200, Emulator.AD.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(Emulator.AD, 0, half);
				out.flush();
				// This blocks the response here, so the game stays mid-download until the test
				// counts down.
				rest.await();
				out.write(Emulator.AD, half, Emulator.AD.length - half);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		// This is the value the download loop computes after the first half: for a 1000-byte
		// image, 500 * 100 / 1000 = 50.
		Emulator.await(() -> GameRuntime.adPercent == half * 100 / Emulator.AD.length);
		assertTrue(GameRuntime.adBusy && GameRuntime.adRequestActive && GameRuntime.adDownloading);
		// adLoading is already cleared once the stream is open, before any bytes arrive.
		assertFalse(GameRuntime.adLoading);
		// The bar of game.cfg: a white outline at x 19, a black inset, then the green fill
		Emulator.await(() -> Emulator.pixel(19, 185) == 0xFFFFFF && Emulator.pixel(21, 185) == 0
				&& Emulator.pixel(22, 185) == 0x00C800);

		rest.countDown();
		Emulator.await(() -> !GameRuntime.adBusy);
		// 100 because the loop stopped with n equal to length.
		assertEquals(100, GameRuntime.adPercent);
		assertFalse(GameRuntime.adRequestActive || GameRuntime.adDownloading || GameRuntime.gameOver);
		// The banner in the middle of the bottom margin
		Emulator.await(() -> Emulator.pixel(88, 208) == 0xE0E0E0 && Emulator.pixel(4, 208) == SceneTest.MARGIN);
	}
}
