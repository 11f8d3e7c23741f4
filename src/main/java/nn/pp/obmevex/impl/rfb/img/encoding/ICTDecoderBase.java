package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;
import obmevex.impl.rfb.img.hive.ImageDecoderICTNative;

/**
 * Passes the handler's decoder variant plus the subsampling to ImageDecoderICTNative.
 */
public class ICTDecoderBase extends ImageDecoderICTNative {
	protected ICTDecoderBase(final Logger logparent, final RfbHandler parser, int subsampling) throws ConsoleException {
		super(logparent, parser, parser.getDecoderVariant(), subsampling);
	}
	
	/**
	 * The public form uses 0 (4:2:0) for the subsampling.
	 */
	public ICTDecoderBase(final Logger logparent, final RfbHandler parser) throws ConsoleException {
		this(logparent, parser, 0);
	}
}
