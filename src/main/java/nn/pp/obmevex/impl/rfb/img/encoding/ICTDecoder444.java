package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;

/**
 * Passes 2 (4:4:4) as the subsampling. All other behaviour is inherited.
 */
final public class ICTDecoder444 extends ICTDecoderBase {
	public ICTDecoder444(final Logger l, final RfbHandler parser) throws ConsoleException {
		super(l, parser, 2);
	}
}
