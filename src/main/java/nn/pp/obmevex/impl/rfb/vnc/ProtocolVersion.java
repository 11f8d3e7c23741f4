package nn.pp.obmevex.impl.rfb.vnc;

import nn.pp.text.loader.Message;

/**
 * The RFB version line, and the version it names.
 */
public final class ProtocolVersion extends Message
{
	public int major;
	public int minor;
}
