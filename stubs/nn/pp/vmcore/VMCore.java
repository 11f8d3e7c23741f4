/*
 * Stand-in for the core of the device maker's virtual-media library (not available): it serves
 * one local drive or ISO image to the device as a USB disk or CD-ROM, block by block. Image
 * files named in the system property standin.drives stand in for removable drives (USB sticks),
 * which this machine does not have (findImageDrives).
 *
 * The channel, on the device's KVM port (plain TCP or TLS), numbers big-endian, a str being a
 * u16 byte length and Java's modified UTF-8 (DataOutput.writeUTF):
 *   client: hello, the 11 ASCII bytes "VMEDIA 1.0\n"
 *   client: login: u8 auth type (1 session id, 2 RDM session, 3 user name and password),
 *           str port id, u32 KVM session id, u8 slot, u8 medium (1 disk, 2 CD-ROM),
 *           u8 read-only (0/1), u32 block size (512 disk, 2048 CD-ROM), u64 block count,
 *           str label, then the auth strings: 1: session id; 2: RDM session id, proxy connection
 *           id, proxy-uses-SSL text; 3: user name, password
 *   device: result: u32 code (0 = accepted), str message
 *   then the device asks and the client answers, one request at a time:
 *   device: u8 op (1 read, 2 write, 3 eject), u32 tag, u64 first block, u32 block count,
 *           for a write followed by count x block size bytes
 *   client: u8 op, u32 tag, u32 status (0 ok, 1 out of range, 2 read-only, 3 I/O error),
 *           for a read with status 0 followed by count x block size bytes
 *   An eject ends the channel without an answer. The client ends it with u8 3, u32 0, u32 0 and
 *   closes the connection.
 */
package nn.pp.vmcore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

import nn.pp.loader.ListenerRegistry;
import nn.pp.text.Localization;

public class VMCore
{
	public enum DriveType
	{
		UNKNOWN, FLOPPY, REMOVABLE, HARD_DISK_PARTITION, HARD_DISK_PARTITION_EXTERNAL, HARD_DISK, CD_ROM, ISO_IMAGE
	}

	private static final byte[] HELLO = "VMEDIA 1.0\n".getBytes(StandardCharsets.US_ASCII);
	private static final int AUTH_SESSION_ID = 1;
	private static final int AUTH_RDM_SESSION = 2;
	private static final int AUTH_CREDENTIALS = 3;
	private static final int OP_READ = 1;
	private static final int OP_WRITE = 2;
	private static final int OP_EJECT = 3;
	private static final int STATUS_OK = 0;
	private static final int STATUS_OUT_OF_RANGE = 1;
	private static final int STATUS_READ_ONLY = 2;
	private static final int STATUS_IO_ERROR = 3;

	private final Logger logger;
	private Socket socket;
	private DataOutputStream output;
	private RandomAccessFile image;

	public VMCore(Logger logger)
	{
		this.logger = logger;
	}

	/**
	 * Drive images offered as removable drives: the files named in the system property
	 * standin.drives (separated by the path separator) that exist.
	 */
	public static List<RedirectableObject> findImageDrives(Logger logger)
	{
		List<RedirectableObject> drives = new ArrayList<>();
		for (String path : System.getProperty("standin.drives", "").split(File.pathSeparator))
		{
			File image = new File(path.trim());
			if (!path.trim().isEmpty() && image.isFile())
			{
				drives.add(new RedirectableObject(image, image.getPath() + " [" + image.getName() + "]",
						DriveType.REMOVABLE));
			} else if (!path.trim().isEmpty())
			{
				logger.log(Level.WARNING, "Drive image not found: " + path);
			}
		}
		return drives;
	}

	public void connectWithSessionId(String host, int port, boolean ssl, String portId, int usbSessionId, int slot,
			RedirectableObject drive, boolean readOnly, String sessionId) throws IOException, VMCoreException
	{
		connect(host, port, ssl, portId, usbSessionId, slot, drive, readOnly, AUTH_SESSION_ID, sessionId);
	}

	public void connectWithRdmSession(String host, int port, boolean ssl, String portId, int usbSessionId, int slot,
			RedirectableObject drive, boolean readOnly, String rdmSessionId, String proxyConnectionIdForVm,
			String proxyUseSslText) throws IOException, VMCoreException
	{
		connect(host, port, ssl, portId, usbSessionId, slot, drive, readOnly, AUTH_RDM_SESSION, rdmSessionId,
				proxyConnectionIdForVm, proxyUseSslText);
	}

	public void connectWithCredentials(String host, int port, boolean ssl, String portId, int usbSessionId, int slot,
			RedirectableObject drive, boolean readOnly, String username, String password)
			throws IOException, VMCoreException
	{
		connect(host, port, ssl, portId, usbSessionId, slot, drive, readOnly, AUTH_CREDENTIALS, username, password);
	}

	/**
	 * Ends the channel, if one runs. lost is true when the link is already broken: the connection
	 * is then just closed, otherwise the device is told first.
	 */
	public synchronized void disconnect(boolean lost)
	{
		if (socket == null)
		{
			return;
		}
		if (!lost)
		{
			try
			{
				synchronized (output)
				{
					output.writeByte(OP_EJECT);
					output.writeInt(0);
					output.writeInt(0);
					output.flush();
				}
			} catch (IOException e)
			{
				logger.log(Level.FINE, "Virtual media close not sent", e);
			}
		}
		release();
	}

	private synchronized void connect(String host, int port, boolean ssl, String portId, int usbSessionId,
			int slot, RedirectableObject drive, boolean readOnly, int authType, String... authStrings)
			throws IOException, VMCoreException
	{
		if (socket != null)
		{
			throw new VMCoreException(Localization.translate("The virtual media drive is already connected."));
		}
		DriveType type = drive.getDriveType(logger);
		boolean cdRom = type == DriveType.CD_ROM || type == DriveType.ISO_IMAGE;
		boolean writable = !readOnly && !cdRom;
		int blockSize = cdRom ? 2048 : 512;
		long blockCount = (drive.getSize() + blockSize - 1) / blockSize;

		image = new RandomAccessFile(drive.getFile(), writable ? "rw" : "r");
		boolean connected = false;
		try
		{
			Socket plain = new Socket();
			socket = plain;
			plain.connect(new InetSocketAddress(host, port), 15000);
			plain.setSoTimeout(30000);
			if (ssl)
			{
				SSLSocket secure = (SSLSocket) ListenerRegistry.createTrustAllSocketFactory()
						.createSocket(plain, host, port, true);
				secure.startHandshake();
				socket = secure;
			}
			DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

			ByteArrayOutputStream loginBytes = new ByteArrayOutputStream();
			DataOutputStream login = new DataOutputStream(loginBytes);
			login.write(HELLO);
			login.writeByte(authType);
			login.writeUTF(portId != null ? portId : "");
			login.writeInt(usbSessionId);
			login.writeByte(slot);
			login.writeByte(cdRom ? 2 : 1);
			login.writeByte(writable ? 0 : 1);
			login.writeInt(blockSize);
			login.writeLong(blockCount);
			login.writeUTF(drive.getLongName());
			for (String s : authStrings)
			{
				login.writeUTF(s != null ? s : "");
			}
			output.write(loginBytes.toByteArray());
			output.flush();

			int code = input.readInt();
			String message = input.readUTF();
			if (code != 0)
			{
				throw new VmException(message.isEmpty()
						? Localization.translate("The device refused the virtual media connection.") : message, code);
			}
			socket.setSoTimeout(0);
			Socket channel = socket;
			DataOutputStream channelOutput = output;
			RandomAccessFile channelImage = image;
			Thread server = new Thread(() -> serve(channel, input, channelOutput, channelImage, blockSize, blockCount,
					writable), "Virtual media " + slot);
			server.setDaemon(true);
			server.start();
			connected = true;
		} finally
		{
			if (!connected)
			{
				release();
			}
		}
	}

	/**
	 * Answers the device's requests until the channel ends; a channel that was released meanwhile
	 * (disconnect) ends quietly.
	 */
	private void serve(Socket channel, DataInputStream input, DataOutputStream output, RandomAccessFile image,
			int blockSize, long blockCount, boolean writable)
	{
		try
		{
			while (true)
			{
				int op = input.readUnsignedByte();
				int tag = input.readInt();
				long first = input.readLong();
				long count = input.readInt() & 0xFFFFFFFFL;
				if (op == OP_EJECT)
				{
					logger.log(Level.INFO, "The device ejected the virtual media drive");
					releaseIfCurrent(channel);
					return;
				}
				boolean inRange = first >= 0 && first + count <= blockCount;
				byte[] data = new byte[(int) (count * blockSize)];
				int status = STATUS_OK;
				if (op == OP_WRITE)
				{
					input.readFully(data);
					if (!writable)
					{
						status = STATUS_READ_ONLY;
					} else if (!inRange)
					{
						status = STATUS_OUT_OF_RANGE;
					} else
					{
						status = transfer(image, first * blockSize, data, true);
					}
				} else if (op == OP_READ)
				{
					status = inRange ? transfer(image, first * blockSize, data, false) : STATUS_OUT_OF_RANGE;
				} else
				{
					throw new IOException("Unknown virtual media request " + op);
				}
				synchronized (output)
				{
					output.writeByte(op);
					output.writeInt(tag);
					output.writeInt(status);
					if (op == OP_READ && status == STATUS_OK)
					{
						output.write(data);
					}
					output.flush();
				}
			}
		} catch (IOException e)
		{
			if (releaseIfCurrent(channel))
			{
				logger.log(Level.WARNING, "Virtual media connection lost", e);
			}
		}
	}

	private synchronized boolean releaseIfCurrent(Socket channel)
	{
		if (socket != channel)
		{
			return false;
		}
		release();
		return true;
	}

	/**
	 * Reads or writes at offset; bytes past the end of an image read as zeros.
	 */
	private int transfer(RandomAccessFile image, long offset, byte[] data, boolean write)
	{
		try
		{
			synchronized (image)
			{
				image.seek(offset);
				if (write)
				{
					image.write(data);
				} else
				{
					int done = 0;
					while (done < data.length)
					{
						int n = image.read(data, done, data.length - done);
						if (n < 0)
						{
							break;
						}
						done += n;
					}
				}
			}
			return STATUS_OK;
		} catch (IOException e)
		{
			logger.log(Level.WARNING, "Virtual media drive access failed", e);
			return STATUS_IO_ERROR;
		}
	}

	private void release()
	{
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		} catch (IOException e)
		{
			// nothing left to release
		}
		try
		{
			if (image != null)
			{
				image.close();
			}
		} catch (IOException e)
		{
			// nothing left to release
		}
		socket = null;
		image = null;
	}
}
