package nn.pp.audiocore.impl.rap.protocol;

import java.io.IOException;

import nn.pp.loader.CountingDataInputStream;
import nn.pp.text.loader.Message;

/**
 * The device's answer to the login request: u32 result code (0 = accepted), then a str message
 * (u16 length and modified UTF-8; may be empty).
 */
public final class RapResponse extends Message
{
	public int code;
	public String message;

	public final void readResult(CountingDataInputStream stream) throws IOException
	{
		code = stream.readInt();
		message = stream.readUtf();
	}
}
