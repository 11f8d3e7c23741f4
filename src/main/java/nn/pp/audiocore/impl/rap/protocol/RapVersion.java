/*
 * Reads and writes the 16-byte version line: a fixed 10-character prefix, a two-digit major, a
 * dot, a two-digit minor and a newline. readVersion fills the public major and minor fields or
 * throws ProtocolException.
 */
package nn.pp.audiocore.impl.rap.protocol;

import java.io.IOException;

import nn.pp.audiocore.ProtocolException;
import nn.pp.text.Localization;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

public final class RapVersion extends Message
{
	public int major;
	public int minor;

	public final void readVersion(CountingDataInputStream stream)
			throws IOException, ProtocolException
	{
		byte[] versionLine = new byte[16];
		stream.readFully(versionLine);

		String version = new String(versionLine);

		// Only the first 10 characters of the template are compared, because xx.xx is a
		// placeholder; each digit, the dot and the newline are then checked byte by byte.
		if (version.substring(0, 10).equals("e-RIC RAP xx.xx\n".substring(0, 10))
				&& versionLine[10] >= '0'
				&& versionLine[10] <= '9'
				&& versionLine[11] >= '0'
				&& versionLine[11] <= '9'
				&& versionLine[12] == '.'
				&& versionLine[13] >= '0'
				&& versionLine[13] <= '9'
				&& versionLine[14] >= '0'
				&& versionLine[14] <= '9'
				&& versionLine[15] == '\n')
		{
			// Two ASCII digits combine as tens and units, so '0' then '3' gives 3.
			major = ((versionLine[10] - '0') * 10) + (versionLine[11] - '0');
			minor = ((versionLine[13] - '0') * 10) + (versionLine[14] - '0');
		} else
		{
			throw new ProtocolException(
					Localization.translate("Device hasn't a valid server version (protocol error)"));
		}
	}

	public final void writeVersion(CountingDataOutputStream stream, int major, int minor)
	{
		String majorString = Integer.toString(major);
		// Padding keeps the line at 16 bytes for values from 0 to 99.
		if (major < 10)
		{
			majorString = "0" + majorString;
		}
		String minorString = Integer.toString(minor);
		if (minor < 10)
		{
			minorString = "0" + minorString;
		}
		String version = "e-RIC RAP xx.xx\n".substring(0, 10) + majorString + "." +
				minorString + "\n";

		write(version.getBytes());
		stream.writeWith(this);
	}
}
