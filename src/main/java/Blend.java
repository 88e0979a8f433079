/**
 * Per-channel alpha mix of 0xRRGGBB colours, used by PixelBuffer.fillRect while enabled.
 */
public final class Blend {
	public static boolean enabled = false;
	private static int alpha = 100;

	/**
	 * alpha is in percent; 100 is opaque and turns blending off. Mode 0 is the plain alpha mix,
	 * the only mode there is.
	 */
	public static void setMode(int a, int mode) {
		alpha = a;
		enabled = a < 100;
	}

	public static int mix(int src, int dst) {
		int r = (((src >> 16) & 0xFF) * alpha + ((dst >> 16) & 0xFF) * (100 - alpha)) / 100;
		int g = (((src >> 8) & 0xFF) * alpha + ((dst >> 8) & 0xFF) * (100 - alpha)) / 100;
		int b = ((src & 0xFF) * alpha + (dst & 0xFF) * (100 - alpha)) / 100;
		return r << 16 | g << 8 | b;
	}
}
