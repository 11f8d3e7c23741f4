/*
 * Sends the client's opening greeting, a fixed 11-byte ISO-8859-1 text, through this message in
 * one writeWith call.
 */
package nn.pp.audiocore.impl.rap.protocol;

import java.io.IOException;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

public final class RapHello extends Message
{
	public final void sendHello(CountingDataOutputStream stream) throws IOException
	{
		byte[] start = new byte[11];
		byte[] rapStart = "e-RIC RAP P".getBytes("ISO-8859-1");
		// The text is 11 characters long, so it fills the buffer exactly.
		System.arraycopy(rapStart, 0, start, 0, rapStart.length);
		write(start);
		stream.writeWith(this);
	}
}
