package nn.pp.audiocore.impl.rap.protocol;

import java.io.IOException;

import nn.pp.loader.CountingDataInputStream;
import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * Message carrying raw bytes; data is null until assigned.
 * <p>
 * On the wire it is one frame of a running audio session: u8 type, u32 length (big-endian), then
 * length bytes.
 */
public final class Payload extends Message
{
	/** Device to client: PCM samples in the playback format. */
	public static final int PLAYBACK_DATA = 1;
	/** Client to device: PCM samples in the capture format. */
	public static final int CAPTURE_DATA = 2;
	/** Either way: the sender ends the session; the body is a RapStatus. */
	public static final int CLOSE = 3;

	public byte[] data;
	public int type;
	public int length;

	/**
	 * Reads one frame; data is reused when it is large enough, so only the first length bytes
	 * count.
	 */
	public final void read(CountingDataInputStream stream) throws IOException
	{
		type = stream.readUnsignedByte();
		length = stream.readInt();
		if (length < 0)
		{
			throw new IOException("Invalid frame length " + length);
		}
		if (data == null || data.length < length)
		{
			data = new byte[length];
		}
		stream.readFully(data, 0, length);
	}

	public final void send(CountingDataOutputStream stream, int type, byte[] body)
	{
		write(type);
		write(new byte[] { (byte) (body.length >>> 24), (byte) (body.length >>> 16),
				(byte) (body.length >>> 8), (byte) body.length });
		write(body);
		stream.writeWith(this);
	}
}
