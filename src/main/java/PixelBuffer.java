import javax.microedition.lcdui.Graphics;

/**
 * Pixels are 0xRRGGBB ints, stored row-major with a stride of width. The clip is the half-open box
 * clipLeft..clipRight by clipTop..clipBottom.
 */
public final class PixelBuffer {
	public int[] pixels;
	public int width;
	public int height;
	int fillColor;

	public int clipLeft;
	public int clipTop;
	public int clipRight;
	public int clipBottom;

	public PixelBuffer(int w, int h) {
		width = w;
		clipRight = w;
		height = h;
		clipBottom = h;
		pixels = new int[width * height];
	}

	/**
	 * Clamps the clip to the buffer. x -10 with w 50 becomes x 0, w 40. A negative size collapses
	 * to an empty clip.
	 */
	public final void setClip(int x, int y, int w, int h) {
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}

		if (x + w > width)
			w = width - x;
		if (y + h > height)
			h = height - y;

		if (w < 0 || h < 0) {
			h = w = 0;
		}
		clipLeft = x;
		clipTop = y;
		clipRight = clipLeft + w;
		clipBottom = clipTop + h;
	}

	public final void drawTo(Graphics g, int x, int y, int srcX, int srcY, int w, int h) {
		// No clipping happens here. The caller must keep the source rectangle inside the buffer.
		// Alpha is ignored.
		g.drawRGB(pixels, srcY * width + srcX, width, x, y, w, h, false);
	}

	public final void setFillColor(int r, int g, int b) {
		// Components are not masked, so each must be 0-255.
		fillColor = r << 16 | g << 8 | b;
	}

	// Fills a clipped rectangle, blending with the existing pixels when blending is enabled
	public final void fillRect(int x, int y, int w, int h) {
		// After left or top clipping, w or h can be negative. The loops then run zero times.
		if (x < clipLeft) {
			w -= (clipLeft - x);
			x = clipLeft;
		}

		if (y < clipTop) {
			h -= (clipTop - y);
			y = clipTop;
		}
		if (x + w > clipRight) {
			w = clipRight - x;
			if (w <= 0)
				return;
		}
		if (y + h > clipBottom) {
			h = clipBottom - y;
			if (h <= 0)
				return;
		}

		int convColor = fillColor;
		int pos = y * width + x;
		// With blending on, each pixel becomes Blend.mix of the fill colour and its old value.
		if (Blend.enabled) {
			for (int i = 0; i < h; i++) {
				int compPos = pos + i * width;

				for (int j = 0; j < w; j++) {
					int color = Blend.mix(convColor, pixels[compPos]);

					pixels[compPos] = color;

					compPos++;
				}

			}
		} else {
			for (int i = 0; i < h; i++) {
				int o = pos + i * width;
				for (int k = 0; k < w; k++) {
					pixels[o++] = convColor;
				}

			}
		}
	}

	/**
	 * One-pixel outline. The side edges skip the corner rows, so no pixel is filled twice, which
	 * matters when blending.
	 */
	public final void drawFrame(int x, int y, int w, int h) {
		fillRect(x, y + 1, 1, h - 2);
		fillRect(x, y, w, 1);
		fillRect(x + w - 1, y + 1, 1, h - 2);
		fillRect(x, y + h - 1, w, 1);
	}

	/**
	 * Opaque copy of the whole source, clipped to this buffer's clip and to the source bounds. The
	 * source's own clip and blending are not used.
	 */
	public final void blitFrom(PixelBuffer src, int dstX, int dstY) {
		// Prepare coordinates and other stuff,
		// ie verify that we're within bounds
		int srcX = 0;
		int srcY = 0;
		int wd = src.width;
		int ht = src.height;
		// Move x,y of dest beyond left clip?
		if (dstX < clipLeft) {
			wd -= (clipLeft - dstX); // Remove the extra number of pixels from
										// source width
			srcX += clipLeft - dstX;
			dstX = clipLeft;
		}

		// Move y of dest beyond top clip?
		if (dstY < clipTop) {
			ht -= (clipTop - dstY);
			srcY += clipTop - dstY;
			dstY = clipTop;
		}

		// Move width of dest beyond right clip?
		if (dstX + wd > clipRight) {
			wd = clipRight - dstX;
		}

		// Move height of dest beyond bottom clip?
		if (dstY + ht > clipBottom) {
			ht = clipBottom - dstY;
		}

		// Move x of src beyond left side?
		if (srcX < 0) {
			wd += srcX;
			dstX -= srcX; // Double negative - move to the right
			srcX = 0;
		}

		// Move y of src beyond top?
		if (srcY < 0) {
			ht += srcY;
			dstY -= srcY; // Double negative - move downward
			srcY = 0;
		}
		// Shrink width to fit within width of src
		if (srcX + wd > src.width) {
			wd = src.width - srcX; // Acts as a crop
		}
		// Shrink height to fit height of src
		if (srcY + ht > src.height) {
			ht = src.height - srcY;
		}
		if (wd <= 0 || ht <= 0) {
			return;
		}
		// Convenience references
		int sw = src.width;
		int dw = this.width;

		int rs[] = src.pixels;
		int rd[] = this.pixels;
		int i, j;

		int sp = srcX + srcY * sw;
		int sp2, dp2;

		for (i = 0; i < ht; i++) {
			sp2 = sp + i * sw;
			dp2 = (dstX) + (dstY + i) * dw;

			for (j = 0; j < wd; j++) {
				rd[dp2++] = rs[sp2++];
			}
		}
	}
}
