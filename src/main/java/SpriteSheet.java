import javax.microedition.lcdui.Image;

/**
 * An image cut into frames of one width, each a PixelBuffer.
 */
public final class SpriteSheet {
	public PixelBuffer[] frames;

	public SpriteSheet(Image image, int frameWidth) {
		int h = image.getHeight();
		frames = new PixelBuffer[image.getWidth() / frameWidth];
		for (int i = 0; i < frames.length; i++) {
			PixelBuffer f = new PixelBuffer(frameWidth, h);
			image.getRGB(f.pixels, 0, frameWidth, i * frameWidth, 0, frameWidth, h);
			for (int p = 0; p < f.pixels.length; p++) {
				f.pixels[p] &= 0xFFFFFF;
			}
			frames[i] = f;
		}
	}

	/**
	 * Copies the frame centred at x, y into dst, mirrored left to right when flip is set.
	 */
	public final void drawFrame(PixelBuffer dst, int frame, int x, int y, boolean flip) {
		PixelBuffer f = frames[frame];
		if (flip) {
			PixelBuffer m = new PixelBuffer(f.width, f.height);
			for (int i = 0; i < f.pixels.length; i++) {
				m.pixels[i] = f.pixels[i - i % f.width + f.width - 1 - i % f.width];
			}
			f = m;
		}
		dst.blitFrom(f, x - f.width / 2, y - f.height / 2);
	}
}
