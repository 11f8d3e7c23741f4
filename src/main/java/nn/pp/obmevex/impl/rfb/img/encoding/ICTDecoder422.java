package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;

/**
 * Passes 1 (4:2:2) as the subsampling. All other behaviour is inherited.
 */
final public class ICTDecoder422 extends ICTDecoderBase {
	public ICTDecoder422(final Logger l, final RfbHandler parser) throws ConsoleException {
		super(l, parser, 1);
	}
}
