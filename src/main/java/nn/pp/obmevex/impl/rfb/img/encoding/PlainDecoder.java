/*
 * Adds no members to TileDecoderBase, so its decoding rests on DctDecoder's own methods.
 */
package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import obmevex.impl.rfb.RfbHandler;

final public class PlainDecoder extends TileDecoderBase {

	public PlainDecoder(final Logger userlogger, final RfbHandler parser) {
		super(userlogger, parser);
	}
}
