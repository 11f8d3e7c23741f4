package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;

/**
 * Passes 1 as the final constructor argument. All other behaviour is inherited.
 */
final public class ICTDecoder1 extends ICTDecoderBase {
	public ICTDecoder1(final Logger l, final RfbHandler parser) throws ConsoleException {
		super(l, parser, 1);
	}
}
