package nn.pp.audiocore.impl.rap.protocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import nn.pp.loader.CountingDataInputStream;
import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Body of a CLOSE frame (see Payload): u32 code (0 = a normal end), then a str message
 * (u16 length and modified UTF-8).
 */
public final class RapStatus extends Message
{
	public int code;
	public String message;

	public final void read(byte[] data, int length) throws IOException
	{
		CountingDataInputStream stream = new CountingDataInputStream(new ByteArrayInputStream(data, 0, length));
		code = stream.readInt();
		message = stream.readUtf();
	}

	/**
	 * Sends a whole CLOSE frame with this code and message.
	 */
	public final void sendClose(CountingDataOutputStream stream, int code, String message) throws IOException
	{
		byte[] text = RapRequest.toUtf(message);
		int length = 4 + text.length;
		write(Payload.CLOSE);
		write(new byte[] { (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length });
		write(new byte[] { (byte) (code >>> 24), (byte) (code >>> 16), (byte) (code >>> 8), (byte) code });
		write(text);
		stream.writeWith(this);
	}
}
