/*
 * Turns received pixel data into ARGB ints in a shared pixel array. 8-bit values go through a
 * 256-entry RGB332 palette, 16-bit values through a 65536-entry RGB565 table, and 32-bit values
 * are assembled from three of their four bytes. Both tables are static and are built by the first
 * instance constructed. Subclasses copy whole tiles with paletteToPixels and the bytesToPixels
 * methods, or paint solid rectangles with the fill methods. Every write passes a bounds check that
 * drops pixels falling outside a row of width stride or outside the array.
 */
package nn.pp.obmevex.impl.rfb.img.encoding2;

import java.awt.image.DirectColorModel;
import java.util.logging.Logger;

import obmevex.impl.rfb.RfbHandler;
import nn.pp.obmevex.impl.rfb.img.ImageDecoder;

@SuppressWarnings({ "boxing", "RedundantSuppression" })
public abstract class PaletteDecoder extends ImageDecoder {

	public PaletteDecoder(final Logger logger, final RfbHandler rfbHandler) {
		super(logger, rfbHandler);

		// The tables are static, so only the first instance fills them and later instances reuse
		// them.
		if (!initialized) {
			final int nbrColors = 1 << 8;
			palette = new int[nbrColors];
			for (int i = 0; i < nbrColors; i++) {
                palette[i] = rgb332Model.getRGB(i);
			}

			rgb565Lookup = new int[1 << 16];
			for (int i = 0; i < rgb565Lookup.length; i++) {
				rgb565Lookup[i] = rgb565Model.getRGB(i);
			}
			initialized = true;
		}
	}

	// The masks put red in bits 0-2, green in bits 3-5 and blue in bits 6-7 of the byte.
	private static DirectColorModel rgb332Model = new DirectColorModel(8, 0x07, 0x38,
	                                                                   0xC0);
	protected static int[] palette;
	// Standard 5-6-5 layout: red in the top five bits, green in the middle six and blue in the low
	// five.
	private static DirectColorModel rgb565Model = new DirectColorModel(16,
	                                                                   0xF800, 0x07E0,
	                                                                   0x001F);
	private static int[] rgb565Lookup;
	private static boolean initialized = false;

	// p is the linear offset y * stride + x of the tile's top-left pixel. tile holds one palette
	// index per pixel, row after row.
	protected static void paletteToPixels(final int[] pixels, final byte[] tile, final int p,
	                                      final int w, final int h, final int stride) {
		int index = 0;
		int pos = p;
		// Column of the first pixel. With stride 100 and p 205 it is 5, and each row starts 100
		// entries further on (205, 305, ...).
		final int left = p % stride;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Pixels that are skipped still advance index, so the remaining bytes stay aligned
				// with their pixels.
				if (contains(pixels, stride, left + x, pos)) {
					pixels[pos] = palette[0xFF & tile[index]];
				}
				pos++;
				index++;
			}
			// Moves from just past this row's last pixel to the start of the next row.
			pos += stride - w;
		}
	}

	private static boolean contains(final int[] pixels, final int stride,
	                                final int column, final int offset) {
		// The column < stride test stops a tile that crosses the right edge from wrapping into the
		// next row.
		return column >= 0 && column < stride && offset >= 0 && offset < pixels.length;
	}

	protected final void bytesToPixels16(final int[] pixels, final byte[] tile, final int p,
	                                     final int w, final int h, final int stride,
	                                     final boolean bigEndian) {
		int index = 0;
		int pos = p;
		int[] pixel = new int[2];
		final int left = p % stride;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Bytes are signed here, and toPixel16 masks them with 0xFF.
				pixel[0] = tile[index];
				pixel[1] = tile[index + 1];
				if (contains(pixels, stride, left + x, pos)) {
					pixels[pos] = toPixel16(pixel, 0, bigEndian);
				}
				pos++;
				index += 2;
			}
			pos += stride - w;
		}
	}

	protected final void bytesToPixels32(final int[] pixels, final byte[] tile, final int p,
	                                     final int w, final int h, final int stride,
	                                     final boolean bigEndian) {
		int index = 0;
		int pos = p;
		int[] pixel32 = new int[4];
		final int left = p % stride;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixel32[0] = tile[index];
				pixel32[1] = tile[index + 1];
				pixel32[2] = tile[index + 2];
				pixel32[3] = tile[index + 3];
				if (contains(pixels, stride, left + x, pos)) {
					pixels[pos] = toPixel32(pixel32, 0, bigEndian);
				}
				pos++;
				index += 4;
			}
			pos += stride - w;
		}
	}

	protected static void fillRect(final int[] pixels, final int value, final int x,
	                               final int y, final int w, final int h, final int stride) {
		for (int dy = y; dy < y + h; dy++) {
			// Unlike the copy methods, x and y here are absolute coordinates, and each row's
			// offset is computed fresh.
			final int p = dy * stride;
			for (int dx = x; dx < x + w; dx++) {
				if (contains(pixels, stride, dx, p + dx)) {
					pixels[p + dx] = value;
				}
			}
		}
	}

	protected final void fillPaletteIndex(final int[] pixels, final int index, final int x,
	                                      final int y, final int w, final int h, final int stride) {
		fillRect(pixels, palette[0xFF & index], x, y, w, h, stride);
	}

	protected final void fillPixels16(final int[] pixels, final int[] pixel, final int x,
	                                  final int y, final int w, final int h, final int stride,
	                                  final boolean bigEndian) {
        final int colorValue = toPixel16(pixel, 0, bigEndian);
        fillRect(pixels, colorValue, x, y, w, h, stride);
	}

	protected final void fillPixels32(final int[] pixels, final int[] pixel32, final int x,
	                                  final int y, final int w, final int h, final int stride,
	                                  final boolean bigEndian) {
        final int colorValue = toPixel32(pixel32, 0, bigEndian);
        fillRect(pixels, colorValue, x, y, w, h, stride);
	}

	// Joins the two bytes by byte order, then looks the value up in the RGB565 table. Big-endian
	// 0xF8, 0x00 gives 0xF800, pure red, which maps to 0xFFFF0000.
	private static int toPixel16(final int[] pixel, @SuppressWarnings("UnusedParameters")
									 final int offset, final boolean bigEndian) {
		int tmp;
		if (bigEndian) {
			tmp = ((0xFF & pixel[0]) << 8) | (0xFF & pixel[1]);
		} else {
			tmp = ((0xFF & pixel[1]) << 8) | (0xFF & pixel[0]);
		}
		return rgb565Lookup[tmp];
	}

	@SuppressWarnings("SameParameterValue")
	private static int toPixel32(final int[] pixel32, @SuppressWarnings("unused") final int offset,
								 final boolean bigEndian) {
		int r;
		int g;
		int b;
		// Only three of the four bytes carry colour. Big-endian ignores byte 0, and little-endian
		// ignores byte 3 and reads blue, green and red from bytes 0 to 2.
		if (bigEndian) {
			r = pixel32[1];
			g = pixel32[2];
			b = pixel32[3];
		} else {
			r = pixel32[2];
			g = pixel32[1];
			b = pixel32[0];
		}
		// Alpha is forced to 0xFF, so every pixel is opaque.
		return 0xFF000000 | ((0xFF & r) << 16) | ((0xFF & g) << 8) | (0xFF & b);
	}

}
