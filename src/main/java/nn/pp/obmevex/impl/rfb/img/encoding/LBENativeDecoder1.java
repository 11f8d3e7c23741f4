package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;

/**
 * Passes 1 as the final constructor argument.
 */
final public class LBENativeDecoder1 extends LBENativeDecoderBase {
	public LBENativeDecoder1(final Logger l, final RfbHandler parser) throws ConsoleException {
		super(l, parser, 1);
	}
}
