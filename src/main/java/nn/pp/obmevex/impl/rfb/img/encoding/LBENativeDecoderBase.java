package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;
import obmevex.impl.rfb.img.hive.ImageDecoderLBENative;

/**
 * Passes the handler's decoder variant plus the subsampling to ImageDecoderLBENative.
 */
public class LBENativeDecoderBase extends ImageDecoderLBENative {
	protected LBENativeDecoderBase(final Logger l, final RfbHandler parser, int subsampling) throws ConsoleException {
		super(l, parser, parser.getDecoderVariant(), subsampling);
	}
	
	/**
	 * The public form uses 0 (4:2:0) for the subsampling.
	 */
	public LBENativeDecoderBase(final Logger l, final RfbHandler parser) throws ConsoleException {
		this(l, parser, 0);
	}
}
