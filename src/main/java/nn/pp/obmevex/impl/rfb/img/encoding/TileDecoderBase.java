package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import obmevex.impl.rfb.RfbHandler;
import obmevex.impl.rfb.img.hive.DctDecoderBase;

/**
 * Hands the handler's frame buffer to DctDecoderBase. The parser must not be null.
 */
public abstract class TileDecoderBase extends DctDecoderBase {

	protected TileDecoderBase(final Logger userlogger, final RfbHandler parser) {
		super(userlogger, parser, parser.getFrameBuffer());
	}
}
