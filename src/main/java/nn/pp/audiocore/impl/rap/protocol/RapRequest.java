package nn.pp.audiocore.impl.rap.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import nn.pp.audiocore.AudioFormat;
import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * The login request, sent once after the version exchange:
 * u8 auth type, str port id, u32 KVM session id, u8 slot (255 = HDMI audio),
 * playback format, capture format, then the auth strings: AUTH_SESSION_ID: session id;
 * AUTH_RDM_SESSION: RDM session id, proxy connection id, proxy-uses-SSL text;
 * AUTH_CREDENTIALS: user name, password.
 * A format is u32 rate, u8 bits, u8 channels, all zero for a direction that is not used. A str is
 * a u16 byte length and the text in Java's modified UTF-8 (DataOutput.writeUTF); null is sent as "".
 */
public final class RapRequest extends Message
{
	public static final int AUTH_SESSION_ID = 1;
	public static final int AUTH_RDM_SESSION = 2;
	public static final int AUTH_CREDENTIALS = 3;

	public final void sendLogin(CountingDataOutputStream stream, int authType, String portId, int usbSessionId,
			int slot, AudioFormat playbackFormat, AudioFormat captureFormat, String... authStrings)
			throws IOException
	{
		write(authType);
		write(toUtf(portId));
		write(new byte[] { (byte) (usbSessionId >>> 24), (byte) (usbSessionId >>> 16),
				(byte) (usbSessionId >>> 8), (byte) usbSessionId });
		write(slot);
		writeFormat(playbackFormat);
		writeFormat(captureFormat);
		for (String s : authStrings)
		{
			write(toUtf(s));
		}
		stream.writeWith(this);
	}

	private void writeFormat(AudioFormat format)
	{
		int rate = format != null ? (int) format.getSampleRate() : 0;
		write(new byte[] { (byte) (rate >>> 24), (byte) (rate >>> 16), (byte) (rate >>> 8), (byte) rate });
		write(format != null ? format.getSampleSizeInBits() : 0);
		write(format != null ? format.getChannels() : 0);
	}

	/**
	 * u16 length and modified UTF-8, as DataOutputStream.writeUTF writes it.
	 */
	static byte[] toUtf(String s) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(s != null ? s : "");
		return bytes.toByteArray();
	}
}
