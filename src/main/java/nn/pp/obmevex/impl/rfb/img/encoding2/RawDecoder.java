/*
 * Decodes an RFB Raw rectangle, where w * h pixels follow one after another. The pixels are read
 * into one reusable byte buffer and converted with the PaletteDecoder helpers according to the
 * pixel depth. Subclasses also use the tile readers for single raw tiles.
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

public class RawDecoder extends PaletteDecoder {

	public RawDecoder(final Logger logger, final RfbHandler rfbHandler) {
		super(logger, rfbHandler);
	}

	/**
	 * Grown on demand by ensureBufferSize and never shrunk. It is shared by every read of this
	 * instance, so its contents hold only until the next read.
	 */
	protected byte[] tileBytes;

	@Override
	public Rectangle decodeTile(final DataChannel in, final int[] pixels,
			final int stride, final int clientHeight, final int serverWidth,
			final int serverHeight, final int tileWidth,
			final int layer, final int x, final int y,
			final int w, final int h, final PixelFormat pf) throws IOException,
			ConsoleException {
		if (pf.bitsPerPixel == 8) {
			readIndexedTile(in, pixels, x, y, w, h, stride);
		} else if (pf.bitsPerPixel == 16) {
			readRgb16Tile(in, pixels, x, y, w, h, stride, pf);
		} else if (pf.bitsPerPixel == 32) {
			readRgb32Tile(in, pixels, x, y, w, h, stride, pf);
		} else {
			throw new ConsoleException(MessageFormat.format(
					Localization.translate("Raw Encoding for {0} bits color depth not supported"),
					Integer.valueOf(pf.bitsPerPixel)));
		}
		return new Rectangle(x, y, w, h);
	}

	/**
	 * Keeps the existing buffer when it is large enough, so repeated tiles of the same or smaller
	 * size allocate nothing.
	 */
	protected final void ensureBufferSize(final int n) {
		if (tileBytes == null || tileBytes.length < n) {
			tileBytes = new byte[n];
		}
	}

	protected final void readIndexedTile(final DataChannel in, final int[] pixels,
			final int x, final int y, final int w, final int h, final int stride)
			throws IOException {
		// One byte per pixel, each a palette index.
		final int tileSize = w * h;
		ensureBufferSize(tileSize);
		// Only the first tileSize bytes are requested and converted; any tail left over from a
		// larger earlier tile is ignored.
		in.readFully(tileBytes, 0, tileSize);
		// The offset y * stride + x places the tile's top-left pixel in the frame array.
		paletteToPixels(pixels, tileBytes, y * stride + x, w, h, stride);
	}

	protected final void readRgb16Tile(final DataChannel in, final int[] pixels,
			final int x, final int y, final int w, final int h, final int stride,
			final PixelFormat pf) throws IOException {
		// Two bytes per pixel, so a 16x16 tile needs 512 bytes.
		final int tileSize = 2 * w * h;
		ensureBufferSize(tileSize);
		in.readFully(tileBytes, 0, tileSize);
		bytesToPixels16(pixels, tileBytes, y * stride + x, w, h, stride,
				pf.bigEndian);
	}

	protected final void readRgb32Tile(final DataChannel in, final int[] pixels,
			final int x, final int y, final int w, final int h, final int stride,
			final PixelFormat pf) throws IOException {
		// Four bytes per pixel, so a 16x16 tile needs 1024 bytes.
		final int tileSize = 4 * w * h;
		ensureBufferSize(tileSize);
		in.readFully(tileBytes, 0, tileSize);
		bytesToPixels32(pixels, tileBytes, y * stride + x, w, h, stride,
				pf.bigEndian);
	}

}
