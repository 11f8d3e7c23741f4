/*
 * Adds nothing to LBEDecoderBase, so all its behavior comes from that class and JavaLbeDecoder.
 */
package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import obmevex.impl.rfb.RfbHandler;

final public class LBEDecoder extends LBEDecoderBase {
	public LBEDecoder(final Logger l, final RfbHandler parser) {
		super(l, parser);
	}
}
