/*
 * An LBE decoder with a 128-entry sub-palette and a vertical subsample of 1 that draws through the
 * 4:2:2 palette path, while the horizontal subsample is inherited.
 */
package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;

final public class LBEDecoder128 extends LBEDecoderBase {
	public LBEDecoder128(final Logger l, final RfbHandler parser) {
		super(l, parser);
	}
	
	@Override
	protected final int getSubPaletteSize() {
		return 128;
	}
	
	@Override
	protected final int getSubsampleY() {
		return 1;
	}

	@Override
	protected final void drawRect(final int x, final int y, final int regionW, final int regionH,
			final int firstPaletteBits, final int indexBits) throws ConsoleException {
		// regionW serves as the row pitch, and pixels and subtileIndices are both read from offset
		// 0.
		colorConverter.decodePalette422(this.canvas, width, height, firstPaletteBits, indexBits, x, y, regionW, regionH, regionW, pixels, 0, subtileIndices, 0, tileFlags);
	}
}
