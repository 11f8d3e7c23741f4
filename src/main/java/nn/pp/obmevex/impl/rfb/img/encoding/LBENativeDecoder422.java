/*
 * The constructor forwards logger and parser unchanged with the fixed subsampling and may throw
 * the base's ConsoleException; no other member is declared.
 */
package nn.pp.obmevex.impl.rfb.img.encoding;

import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;

/**
 * Passes 1 (4:2:2) as the subsampling.
 */
final public class LBENativeDecoder422 extends LBENativeDecoderBase {
	public LBENativeDecoder422(final Logger l, final RfbHandler parser) throws ConsoleException {
		super(l, parser, 1);
	}
}
