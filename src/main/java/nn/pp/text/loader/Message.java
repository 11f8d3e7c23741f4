package nn.pp.text.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.loader.Writable;

/**
 * A wire message collected byte by byte; writing it to a stream sends the collected bytes in one
 * piece and empties the buffer, so the same message object can be filled and sent again.
 */
public class Message implements Writable
{
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public void write(int b)
	{
		buffer.write(b);
	}

	public void write(byte[] b)
	{
		buffer.write(b, 0, b.length);
	}

	/**
	 * Big-endian 16 bits.
	 */
	public final void writeShort(int v)
	{
		buffer.write((v >> 8) & 0xFF);
		buffer.write(v & 0xFF);
	}

	/**
	 * Big-endian 32 bits.
	 */
	public final void writeInt(int v)
	{
		writeShort(v >> 16);
		writeShort(v);
	}

	public final void writeUInt32(long v)
	{
		writeInt((int) v);
	}

	/**
	 * Two-byte length and the UTF-8 bytes, as CountingDataInputStream.readUtf reads it.
	 */
	public final void writeUtf(String text)
	{
		byte[] b = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		writeShort(b.length);
		write(b);
	}

	@Override
	public void write(CountingDataOutputStream out) throws IOException
	{
		byte[] data = buffer.toByteArray();
		buffer.reset();
		out.write(data, 0, data.length);
	}
}
