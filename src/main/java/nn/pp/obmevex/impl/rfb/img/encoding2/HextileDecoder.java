/*
 * Decodes an RFB Hextile rectangle into an int ARGB pixel array, for 8, 16 and 32 bits per pixel,
 * and reports the rectangle as updated. The rectangle is walked in 16x16 tiles, left to right and
 * then top to bottom. Each tile starts with a subencoding byte. That byte either selects raw pixel
 * data, read with the RawDecoder tile readers, or a background fill followed by optional
 * subrectangles painted with the PaletteDecoder fill helpers. Background and foreground colours
 * carry over between tiles of the same rectangle, so tiles must be consumed strictly in stream
 * order.
 */
package nn.pp.obmevex.impl.rfb.img.encoding2;

import java.awt.Rectangle;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.DataChannel;
import obmevex.impl.rfb.PixelFormat;
import obmevex.impl.rfb.RfbHandler;
import nn.pp.text.Localization;

@SuppressWarnings("boxing")
public final class HextileDecoder extends RawDecoder {

	public HextileDecoder(final Logger logger, final RfbHandler rfbHandler) {
		super(logger, rfbHandler);
	}

	@Override
	public Rectangle decodeTile(final DataChannel in, final int[] pixels,
			final int stride, final int clientHeight, final int serverWidth,
			final int serverHeight, final int tileWidth,
			final int layer, final int x, final int y,
			final int w, final int h, final PixelFormat pf) throws IOException,
			ConsoleException {
		// subencoding bits: 1 raw tile, 2 background, 4 foreground,
		// 8 any subrects, 16 subrects coloured
		if (pf.bitsPerPixel == 8) {
			// Declared outside the tile loops so that a tile without the background bit reuses the
			// previous tile's background. Both colours start as palette index 0.
			int background = 0;
			int foreground = 0;
			for (int ty = y; ty < y + h; ty += 16) {
				for (int tx = x; tx < x + w; tx += 16) {
					// Edge tiles are clipped. With x = 0 and w = 40, tiles start at tx 0, 16 and
					// 32, and the last one gets tw = 40 - 32 = 8.
					int tw = 16;
					int th = 16;
					if (x + w - tx < 16) {
						tw = x + w - tx;
					}
					if (y + h - ty < 16) {
						th = y + h - ty;
					}
					int subencoding = readByte(in);
					// A raw tile carries tw * th pixels right after the subencoding byte, and its
					// other bits are ignored. Background and foreground stay unchanged for later
					// tiles.
					if ((subencoding & 1) != 0) {
						flushBuffer(in);
						readIndexedTile(in, pixels, tx, ty, tw, th, stride);
						continue;
					}
					if ((subencoding & 2) != 0) {
						background = readByte(in);
					}
					// Every non-raw tile is first filled with the background, whether it was just
					// read or carried over.
					fillPaletteIndex(pixels, background, tx, ty, tw, th, stride);
					if ((subencoding & 4) != 0) {
						foreground = readByte(in);
					}
					if ((subencoding & 8) == 0) {
						continue;
					}
					// The subrectangle count is read as a single byte.
					int nSubrects = readByte(in);
					if ((subencoding & 16) != 0) {
						for (int i = 0; i < nSubrects; i++) {
							foreground = readByte(in);
							// sxy holds the x offset in its high nibble and the y offset in its
							// low nibble. swh holds width - 1 and height - 1 the same way. For sxy
							// = 0x3A and swh = 0x21, the fill covers 3x2 pixels at (tx + 3, ty +
							// 10).
							int sxy = readByte(in);
							int swh = readByte(in);
							fillPaletteIndex(pixels, foreground, tx + (sxy >> 4), ty
									+ (sxy & 15), (swh >> 4) + 1, (swh & 15) + 1, stride);
						}
						continue;
					}
					// Without the coloured bit, every subrectangle uses the current foreground,
					// which may come from this tile or an earlier one.
					for (int i = 0; i < nSubrects; i++) {
						int sxy = readByte(in);
						int swh = readByte(in);
						fillPaletteIndex(pixels, foreground, tx + (sxy >> 4), ty
								+ (sxy & 15), (swh >> 4) + 1, (swh & 15) + 1, stride);
					}
				}
			}
			flushBuffer(in);
		} else if (pf.bitsPerPixel == 16) {
			// 16-bit colours are kept as their two raw bytes and combined only by fillPixels16,
			// according to pf.bigEndian.
			int[] background = new int[2];
			int[] foreground = new int[2];
			for (int ty = y; ty < y + h; ty += 16) {
				for (int tx = x; tx < x + w; tx += 16) {
					int tw = 16;
					int th = 16;
					if (x + w - tx < 16) {
						tw = x + w - tx;
					}
					if (y + h - ty < 16) {
						th = y + h - ty;
					}
					int subencoding = readByte(in);
					if ((subencoding & 1) != 0) {
						flushBuffer(in);
						readRgb16Tile(in, pixels, tx, ty, tw, th, stride, pf);
						continue;
					}
					if ((subencoding & 2) != 0) {
						background[0] = readByte(in);
						background[1] = readByte(in);
					}
					fillPixels16(pixels, background, tx, ty, tw, th, stride,
							pf.bigEndian);
					if ((subencoding & 4) != 0) {
						foreground[0] = readByte(in);
						foreground[1] = readByte(in);
					}
					if ((subencoding & 8) == 0) {
						continue;
					}
					int nSubrects = readByte(in);
					if ((subencoding & 16) != 0) {
						for (int i = 0; i < nSubrects; i++) {
							foreground[0] = readByte(in);
							foreground[1] = readByte(in);
							int sxy = readByte(in);
							int swh = readByte(in);
							fillPixels16(pixels, foreground, tx + (sxy >> 4), ty
									+ (sxy & 15), (swh >> 4) + 1, (swh & 15) + 1, stride,
									pf.bigEndian);
						}
						continue;
					}
					for (int i = 0; i < nSubrects; i++) {
						int sxy = readByte(in);
						int swh = readByte(in);
						fillPixels16(pixels, foreground, tx + (sxy >> 4), ty
								+ (sxy & 15), (swh >> 4) + 1, (swh & 15) + 1, stride,
								pf.bigEndian);
					}
				}
			}
			flushBuffer(in);
		} else if (pf.bitsPerPixel == 32) {
			// 32-bit colours are kept as four raw bytes, and fillPixels32 picks the colour
			// channels by byte order.
			int[] background = new int[4];
			int[] foreground = new int[4];
			for (int ty = y; ty < y + h; ty += 16) {
				for (int tx = x; tx < x + w; tx += 16) {
					int tw = 16;
					int th = 16;
					if (x + w - tx < 16) {
						tw = x + w - tx;
					}
					if (y + h - ty < 16) {
						th = y + h - ty;
					}
					int subencoding = readByte(in);
					if ((subencoding & 1) != 0) {
						flushBuffer(in);
						readRgb32Tile(in, pixels, tx, ty, tw, th, stride, pf);
						continue;
					}
					if ((subencoding & 2) != 0) {
						background[0] = readByte(in);
						background[1] = readByte(in);
						background[2] = readByte(in);
						background[3] = readByte(in);
					}
					fillPixels32(pixels, background, tx, ty, tw, th, stride,
							pf.bigEndian);
					if ((subencoding & 4) != 0) {
						foreground[0] = readByte(in);
						foreground[1] = readByte(in);
						foreground[2] = readByte(in);
						foreground[3] = readByte(in);
					}
					if ((subencoding & 8) == 0) {
						continue;
					}
					int nSubrects = readByte(in);
					if ((subencoding & 16) != 0) {
						for (int i = 0; i < nSubrects; i++) {
							foreground[0] = readByte(in);
							foreground[1] = readByte(in);
							foreground[2] = readByte(in);
							foreground[3] = readByte(in);
							int sxy = readByte(in);
							int swh = readByte(in);
							fillPixels32(pixels, foreground, tx + (sxy >> 4), ty
									+ (sxy & 15), (swh >> 4) + 1, (swh & 15) + 1, stride,
									pf.bigEndian);
						}
						continue;
					}
					for (int i = 0; i < nSubrects; i++) {
						int sxy = readByte(in);
						int swh = readByte(in);
						fillPixels32(pixels, foreground, tx + (sxy >> 4), ty
								+ (sxy & 15), (swh >> 4) + 1, (swh & 15) + 1, stride,
								pf.bigEndian);
					}
				}
			}
			flushBuffer(in);
		} else {
			// Only 8, 16 and 32 bits per pixel are handled. Any other depth fails before anything
			// is read from the channel.
			throw new ConsoleException(MessageFormat.format(
					Localization.translate("Hextile Encoding for {0} bits color depth not supported"),
					pf.bitsPerPixel));
		}
		// Reports the whole rectangle as changed, whatever subencodings its tiles used.
		return new Rectangle(x, y, w, h);
	}

}
