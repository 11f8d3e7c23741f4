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

	@Override
	public void write(CountingDataOutputStream out) throws IOException
	{
		byte[] data = buffer.toByteArray();
		buffer.reset();
		out.write(data, 0, data.length);
	}
}
