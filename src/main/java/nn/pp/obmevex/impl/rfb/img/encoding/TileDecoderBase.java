package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import obmevex.impl.rfb.RfbHandler;
import nn.pp.obmevex.impl.rfb.img.hive.DctDecoder;

/**
 * Hands the handler's decoder variant to DctDecoder. The parser must not be null.
 */
public abstract class TileDecoderBase extends DctDecoder {

	protected TileDecoderBase(final Logger userlogger, final RfbHandler parser) {
		super(userlogger, parser, parser.getDecoderVariant());
	}
}
