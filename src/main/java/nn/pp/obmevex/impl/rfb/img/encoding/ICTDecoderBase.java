package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;
import obmevex.impl.rfb.img.hive.ImageDecoderICTNative;

/**
 * Passes the handler's frame buffer plus par to ImageDecoderICTNative.
 */
public class ICTDecoderBase extends ImageDecoderICTNative {
	protected ICTDecoderBase(final Logger logparent, final RfbHandler parser, int par) throws ConsoleException {
		super(logparent, parser, parser.getDecoderVariant(), par);
	}
	
	/**
	 * The public form uses 0 for par.
	 */
	public ICTDecoderBase(final Logger logparent, final RfbHandler parser) throws ConsoleException {
		this(logparent, parser, 0);
	}
}
