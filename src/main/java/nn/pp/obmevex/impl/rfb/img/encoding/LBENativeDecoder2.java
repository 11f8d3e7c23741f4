package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;

/**
 * Passes 2 as the final constructor argument.
 */
final public class LBENativeDecoder2 extends LBENativeDecoderBase {
	public LBENativeDecoder2(final Logger l, final RfbHandler parser) throws ConsoleException {
		super(l, parser, 2);
	}
}
