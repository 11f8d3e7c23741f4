package nn.pp.audiocore.impl.rap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import nn.pp.audiocore.AudioFormat;
import nn.pp.audiocore.ProtocolException;
import nn.pp.audiocore.impl.rap.protocol.Payload;
import nn.pp.audiocore.impl.rap.protocol.RapHello;
import nn.pp.audiocore.impl.rap.protocol.RapRequest;
import nn.pp.audiocore.impl.rap.protocol.RapResponse;
import nn.pp.audiocore.impl.rap.protocol.RapStatus;
import nn.pp.audiocore.impl.rap.protocol.RapVersion;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.loader.CountingDataOutputStream;
import nn.pp.loader.ListenerRegistry;
import nn.pp.text.Localization;

/**
 * One audio connection to the device (RAP), on the device's KVM port, plain TCP or TLS.
 * <p>
 * Order of messages: client RapHello (the fixed 11 bytes); device RapVersion line (16 bytes);
 * client RapVersion line "01.00"; client RapRequest (login); device RapResponse (result code,
 * message). With result 0 the session runs: Payload frames, PLAYBACK_DATA from the device and
 * CAPTURE_DATA from the client, until either side sends a CLOSE frame (RapStatus body) or
 * closes the connection. All numbers are big-endian.
 */
public final class RapConnection
{
	private static final int MAJOR_VERSION = 1;
	private static final int MINOR_VERSION = 0;
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int HANDSHAKE_TIMEOUT = 30000;

	private final Socket socket;
	private final CountingDataInputStream input;
	private final CountingDataOutputStream output;
	private final Payload outgoing = new Payload();

	public RapConnection(String host, int port, boolean ssl) throws IOException
	{
		Socket plain = new Socket();
		try
		{
			plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			plain.setSoTimeout(HANDSHAKE_TIMEOUT);
			plain.setTcpNoDelay(true);
			if (ssl)
			{
				SSLSocket secure = (SSLSocket) ListenerRegistry.createTrustAllSocketFactory()
						.createSocket(plain, host, port, true);
				secure.startHandshake();
				socket = secure;
			} else
			{
				socket = plain;
			}
			input = new CountingDataInputStream(new BufferedInputStream(socket.getInputStream()));
			output = new CountingDataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException | RuntimeException e)
		{
			plain.close();
			throw e;
		}
	}

	/**
	 * Hello and version exchange; the device must speak major version 1.
	 */
	public void handshake() throws IOException, ProtocolException
	{
		new RapHello().sendHello(output);
		RapVersion version = new RapVersion();
		version.readVersion(input);
		if (version.major != MAJOR_VERSION)
		{
			throw new ProtocolException(Localization.translate("The device uses an unsupported audio protocol version."));
		}
		version.writeVersion(output, MAJOR_VERSION, MINOR_VERSION);
	}

	/**
	 * Sends the login and reads the result; a result other than 0 throws with the device's code.
	 * A null format leaves that direction out.
	 */
	public void login(int authType, String portId, int usbSessionId, int slot, AudioFormat playbackFormat,
			AudioFormat captureFormat, String... authStrings) throws IOException, ProtocolException
	{
		new RapRequest().sendLogin(output, authType, portId, usbSessionId, slot, playbackFormat, captureFormat,
				authStrings);
		RapResponse response = new RapResponse();
		response.readResult(input);
		if (response.code != 0)
		{
			String message = response.message.isEmpty()
					? Localization.translate("The device refused the audio connection.")
					: response.message;
			throw new ProtocolException(message, response.code);
		}
		socket.setSoTimeout(0);
	}

	/**
	 * Blocks until the next frame has arrived.
	 */
	public void readFrame(Payload frame) throws IOException
	{
		frame.read(input);
	}

	public void sendCapture(byte[] data)
	{
		synchronized (outgoing)
		{
			outgoing.send(output, Payload.CAPTURE_DATA, data);
		}
	}

	public void sendClose() throws IOException
	{
		synchronized (outgoing)
		{
			new RapStatus().sendClose(output, 0, "");
		}
	}

	public void close()
	{
		try
		{
			socket.close();
		} catch (IOException e)
		{
			// nothing left to release
		}
	}
}
