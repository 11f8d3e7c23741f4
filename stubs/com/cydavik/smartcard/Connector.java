/*
 * Stand-in for the connector of the device maker's smart-card redirection library (not
 * available). It lists this machine's smart-card readers through javax.smartcardio (PC/SC; an
 * empty list where that is missing) and opens a session that redirects the card in one reader to
 * the device.
 *
 * The readers named in the system property standin.readers are added as stand-ins (StandInReader).
 *
 * The channel, on the device's KVM port (plain TCP or TLS), numbers big-endian, a str being a
 * u16 byte length and Java's modified UTF-8 (DataOutput.writeUTF):
 *   client: hello, the 11 ASCII bytes "SCARD 1.00\n"
 *   client: login: str user name (empty for the form without one), str password (or session
 *           key), str OS type, str client version, str language (empty for the form without
 *           one), str reader name
 *   device: result: u32 code (0 = accepted), str message
 *   then frames both ways: u8 type, u32 length, length bytes (see Session for the types).
 */
package com.cydavik.smartcard;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import nn.pp.text.Localization;

public class Connector
{
	private static final byte[] HELLO = "SCARD 1.00\n".getBytes(StandardCharsets.US_ASCII);

	private SSLSocketFactory socketFactory;
	private boolean useSni = true;
	private String selectedDevice;

	/**
	 * Names of the smart-card readers attached to this machine.
	 */
	public List<String> listDevices()
	{
		List<String> names = new ArrayList<>();
		for (CardTerminal terminal : terminals())
		{
			names.add(terminal.getName());
		}
		return names;
	}

	/**
	 * The reader that the next session redirects; null takes the first reader.
	 */
	public void selectDevice(String name)
	{
		selectedDevice = name;
	}

	/**
	 * Factory for TLS connections (default: the JVM's default factory); useSni false leaves the
	 * server name out of the TLS handshake.
	 */
	public void setSocketFactory(SSLSocketFactory socketFactory, boolean useSni)
	{
		this.socketFactory = socketFactory;
		this.useSni = useSni;
	}

	/**
	 * Logs in with user name and password. networkTimeout (ms) bounds connecting and the login,
	 * pollInterval (ms) is how often the session looks at the reader for a card change.
	 */
	public Session connect(String language, String host, int port, boolean ssl, int networkTimeout,
			int pollInterval, String password, String osType, String version, String username)
			throws ConnectionException
	{
		return open(host, port, ssl, networkTimeout, pollInterval, username, password, osType, version, language);
	}

	/**
	 * Logs in with a session key in place of user name and password.
	 */
	public Session connect(String version, String host, int port, boolean ssl, int networkTimeout,
			int pollInterval, String osType, String password) throws ConnectionException
	{
		return open(host, port, ssl, networkTimeout, pollInterval, "", password, osType, version, "");
	}

	private Session open(String host, int port, boolean ssl, int networkTimeout, int pollInterval, String username,
			String password, String osType, String version, String language) throws ConnectionException
	{
		CardTerminal terminal = null;
		for (CardTerminal candidate : terminals())
		{
			if (selectedDevice == null || selectedDevice.equals(candidate.getName()))
			{
				terminal = candidate;
				break;
			}
		}
		if (terminal == null)
		{
			throw new ConnectionException(selectedDevice == null
					? Localization.translate("No smart card reader is available.")
					: Localization.translate("The smart card reader is not available: ") + selectedDevice);
		}

		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(host, port), Math.max(networkTimeout, 0));
			socket.setSoTimeout(Math.max(networkTimeout, 0));
			if (ssl)
			{
				SSLSocketFactory factory = socketFactory != null ? socketFactory
						: (SSLSocketFactory) SSLSocketFactory.getDefault();
				SSLSocket secure = (SSLSocket) factory.createSocket(socket, host, port, true);
				if (!useSni)
				{
					SSLParameters parameters = secure.getSSLParameters();
					parameters.setServerNames(Collections.<SNIServerName>emptyList());
					secure.setSSLParameters(parameters);
				}
				secure.startHandshake();
				socket = secure;
			}
			DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

			ByteArrayOutputStream loginBytes = new ByteArrayOutputStream();
			DataOutputStream login = new DataOutputStream(loginBytes);
			login.write(HELLO);
			for (String s : new String[] { username, password, osType, version, language, terminal.getName() })
			{
				login.writeUTF(s != null ? s : "");
			}
			output.write(loginBytes.toByteArray());
			output.flush();

			int code = input.readInt();
			String message = input.readUTF();
			if (code != 0)
			{
				throw new ConnectionException(message.isEmpty()
						? Localization.translate("The device refused the smart card connection.") : message);
			}
			socket.setSoTimeout(0);
			return new Session(host, socket, input, output, terminal, pollInterval > 0 ? pollInterval : 1000);
		} catch (IOException e)
		{
			closeQuietly(socket);
			throw new ConnectionException(Localization.translate("Cannot connect the smart card reader to the device."), e);
		} catch (ConnectionException | RuntimeException e)
		{
			closeQuietly(socket);
			throw e;
		}
	}

	private static void closeQuietly(Socket socket)
	{
		try
		{
			socket.close();
		} catch (IOException e)
		{
			// nothing left to release
		}
	}

	/**
	 * The PC/SC readers (none where javax.smartcardio or the PC/SC service is missing), then the
	 * stand-in readers named in the system property standin.readers.
	 */
	private static List<CardTerminal> terminals()
	{
		List<CardTerminal> terminals = new ArrayList<>();
		try
		{
			terminals.addAll(TerminalFactory.getDefault().terminals().list());
		} catch (Exception | LinkageError e)
		{
			// no PC/SC readers
		}
		terminals.addAll(StandInReader.fromSetting());
		return terminals;
	}
}
