package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;

/**
 * Passes 2 as the final constructor argument. All other behaviour is inherited.
 */
final public class ICTDecoder2 extends ICTDecoderBase {
	public ICTDecoder2(final Logger l, final RfbHandler parser) throws ConsoleException {
		super(l, parser, 2);
	}
}
