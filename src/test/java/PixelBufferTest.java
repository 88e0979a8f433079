/*
 * Checks PixelBuffer's clipping of fills, outlines and copies, and the per-channel mixing Blend
 * applies while enabled.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class PixelBufferTest {
	@After
	public void opaque() {
		// Blend's state is static, so each test resets it to opaque for the next.
		Blend.setMode(100, 0);
	}

	@Test
	public void fillRectIsClippedAtEachEdgeAndBlendsWhileEnabled() {
		PixelBuffer b = new PixelBuffer(6, 6);
		// The clip covers x 1 to 4 and y 2 to 4, a 4 by 3 area.
		b.setClip(1, 2, 4, 3);
		b.setFillColor(200, 100, 0);
		b.fillRect(-5, -5, 20, 20);
		// This rectangle lies wholly left of the clip, so it changes nothing.
		b.fillRect(-5, 0, 5, 6);
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 6; x++) {
				assertEquals(x >= 1 && x < 5 && y >= 2 && y < 5 ? 0xC86400 : 0, b.pixels[y * 6 + x]);
			}
		}
		Blend.setMode(50, 0);
		b.setFillColor(0, 0, 100);
		b.fillRect(0, 0, 6, 6);
		// At 50 percent, fill 0, 0, 100 over 200, 100, 0 gives r = 200 * 50 / 100 = 100, g = 50, b
		// = 50, so 0x643232.
		assertEquals(0x643232, b.pixels[2 * 6 + 1]);
		Blend.setMode(100, 0);
		b.fillRect(0, 0, 6, 6);
		assertEquals(0x000064, b.pixels[2 * 6 + 1]);
	}

	@Test
	public void drawFrameFillsEachOutlinePixelOnce() {
		PixelBuffer b = new PixelBuffer(7, 6);
		Blend.setMode(50, 0);
		b.setFillColor(200, 200, 200);
		b.drawFrame(1, 1, 5, 4);
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 7; x++) {
				boolean outline = (x == 1 || x == 5) && y >= 1 && y <= 4 || (y == 1 || y == 4) && x >= 1 && x <= 5;
				// 200 mixed at 50 percent over black is 100 (0x64); a corner filled twice would
				// read 150 (0x96).
				assertEquals(outline ? 0x646464 : 0, b.pixels[y * 7 + x]);
			}
		}
	}

	@Test
	public void blitFromIsClippedToTheClipAndTheSource() {
		PixelBuffer src = new PixelBuffer(3, 3);
		for (int i = 0; i < 9; i++) {
			src.pixels[i] = i + 1;
		}
		PixelBuffer b = new PixelBuffer(5, 5);
		b.setClip(1, 1, 3, 3);
		b.blitFrom(src, -1, 2);
		b.blitFrom(src, 3, -1);
		// The first copy keeps only x 1, rows 2 and 3, which holds source column 2, values 3 and
		// 6. The second keeps only x 3, row 1, which holds source column 0, row 2, value 7.
		assertArrayEquals(new int[] {
				0, 0, 0, 0, 0,
				0, 0, 0, 7, 0,
				0, 3, 0, 0, 0,
				0, 6, 0, 0, 0,
				0, 0, 0, 0, 0 }, b.pixels);
	}

	@Test
	public void setClipClampsToTheBuffer() {
		PixelBuffer b = new PixelBuffer(100, 20);
		// The left edge is clamped to 0, the right is -10 + 50 = 40, and the bottom 5 + 30 is cut
		// to 20.
		b.setClip(-10, 5, 50, 30);
		assertArrayEquals(new int[] { 0, 5, 40, 20 }, new int[] { b.clipLeft, b.clipTop, b.clipRight, b.clipBottom });
		// A negative width yields an empty clip, with right equal to left.
		b.setClip(5, 5, -3, 4);
		assertEquals(b.clipLeft, b.clipRight);
		assertEquals(b.clipTop, b.clipBottom);
	}
}
