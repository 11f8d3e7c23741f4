package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;
import obmevex.impl.rfb.img.hive.ImageDecoderLBENative;

/**
 * Passes the handler's frame buffer plus par to ImageDecoderLBENative.
 */
public class LBENativeDecoderBase extends ImageDecoderLBENative {
	protected LBENativeDecoderBase(final Logger l, final RfbHandler parser, int par) throws ConsoleException {
		super(l, parser, parser.getDecoderVariant(), par);
	}
	
	/**
	 * The public form uses 0 for par.
	 */
	public LBENativeDecoderBase(final Logger l, final RfbHandler parser) throws ConsoleException {
		this(l, parser, 0);
	}
}
