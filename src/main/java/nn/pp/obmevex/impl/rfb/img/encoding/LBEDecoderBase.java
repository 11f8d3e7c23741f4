/*
 * Maps LBE subencodings 2 to 11 to palette and index bit widths for its subclasses, and hands the
 * handler's decoder variant to JavaLbeDecoder.
 */
package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;
import obmevex.impl.rfb.img.hive.JavaLbeDecoder;

public abstract class LBEDecoderBase extends JavaLbeDecoder {
	public LBEDecoderBase(final Logger l, final RfbHandler parser) {
		super(l, parser, parser.getDecoderVariant());
	}
	
	@Override
	final protected int getPaletteBits(final int f) throws ConsoleException {
		// Subencodings pair up: 2 and 3 give 2 bits, and each pair adds one, up to 6 bits for 10
		// and 11. Any other value throws.
		switch (f) {
		case 2:
		case 3:
			return 2;
		case 4:
		case 5:
			return 3;
		case 6:
		case 7:
			return 4;
		case 8:
		case 9:
			return 5;
		case 10:
		case 11:
			return 6;
		default:
			throw new ConsoleException("LBE: unknown subencoding");
		}
	}
	
	@Override
	final protected int getIndexBits(final int f) throws ConsoleException {
	// These widths do not rise steadily: 8 gives 4 bits but 9 gives 5, and subencoding 6 pairs 4
	// palette bits with 3 index bits.
	switch (f) {
	case 2:
	case 4:
	case 6:
			return 3;
	case 3:
	case 5:
	case 7:
	case 8:
	case 10:
			return 4;
	case 9:
	case 11:
			return 5;
	default:
		throw new ConsoleException("LBE: unknown subencoding");
	}
	}
}
