package nn.pp.audiocore.impl.rap.protocol;

import nn.pp.text.loader.Message;

/**
 * Message carrying raw bytes; data is null until assigned.
 */
public final class Payload extends Message
{
	public byte[] data;
}
