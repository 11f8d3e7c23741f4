package nn.pp.audiocore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import nn.pp.audiocore.impl.rap.RapConnection;
import nn.pp.audiocore.impl.rap.protocol.Payload;
import nn.pp.audiocore.impl.rap.protocol.RapRequest;
import nn.pp.audiocore.impl.rap.protocol.RapStatus;
import nn.pp.loader.Dispatcher;
import nn.pp.text.ErrorInfo;
import nn.pp.text.Listener2;
import nn.pp.text.Localization;

/**
 * Audio redirection of one KVM session: plays the target's sound on a local playback device and
 * sends a local capture device (microphone) to the target, over one RAP connection to the device
 * (the exchange is described in RapConnection). At most one connection runs at a time.
 * <p>
 * Audio listeners hear onStarted when a connect succeeded and then onFinished or onFailed when
 * the session ends; error listeners get the device's error code when it ends the session with
 * one (onEvent) and the text of a local line that could not be opened (onMessage). Listeners are
 * called on the program's event thread.
 */
public class AudioSession
{
	private final Logger logger;
	private final List<AudioListener> audioListeners = new CopyOnWriteArrayList<>();
	private final List<Listener2> errorListeners = new CopyOnWriteArrayList<>();
	private final Object lock = new Object();

	private Stream stream;
	private int playbackBufferSize;
	private int captureBufferSize;

	public AudioSession(Logger logger)
	{
		this.logger = logger;
	}

	public void addAudioListener(AudioListener listener)
	{
		audioListeners.add(listener);
	}

	public void removeAudioListener(AudioListener listener)
	{
		audioListeners.remove(listener);
	}

	public void addErrorListener(Listener2 listener)
	{
		errorListeners.add(listener);
	}

	public void removeErrorListener(Listener2 listener)
	{
		errorListeners.remove(listener);
	}

	/**
	 * Connects with the KVM session's id. A null device or format leaves that direction out.
	 */
	public void connectWithSessionId(String host, int port, boolean ssl, String portId, int usbSessionId, int slot,
			AudioDevice playbackDevice, AudioFormat playbackFormat, AudioDevice captureDevice,
			AudioFormat captureFormat, String sessionId) throws IOException, ProtocolException
	{
		connect(host, port, ssl, portId, usbSessionId, slot, playbackDevice, playbackFormat, captureDevice,
				captureFormat, RapRequest.AUTH_SESSION_ID, sessionId);
	}

	public void connectWithRdmSession(String host, int port, boolean ssl, String portId, int usbSessionId, int slot,
			AudioDevice playbackDevice, AudioFormat playbackFormat, AudioDevice captureDevice,
			AudioFormat captureFormat, String rdmSessionId, String proxyConnectionIdForVm, String proxyUseSslText)
			throws IOException, ProtocolException
	{
		connect(host, port, ssl, portId, usbSessionId, slot, playbackDevice, playbackFormat, captureDevice,
				captureFormat, RapRequest.AUTH_RDM_SESSION, rdmSessionId, proxyConnectionIdForVm, proxyUseSslText);
	}

	public void connectWithCredentials(String host, int port, boolean ssl, String portId, int usbSessionId, int slot,
			AudioDevice playbackDevice, AudioFormat playbackFormat, AudioDevice captureDevice,
			AudioFormat captureFormat, String username, String password) throws IOException, ProtocolException
	{
		connect(host, port, ssl, portId, usbSessionId, slot, playbackDevice, playbackFormat, captureDevice,
				captureFormat, RapRequest.AUTH_CREDENTIALS, username, password);
	}

	/**
	 * Buffer of the local playback line in bytes (0 = the line's default); a running line is
	 * reopened with it.
	 */
	public void setPlaybackBufferSize(int size) throws IOException
	{
		playbackBufferSize = size;
		Stream current = currentStream();
		if (current != null)
		{
			current.reopenPlayback();
		}
	}

	public void setCaptureBufferSize(int size) throws IOException
	{
		captureBufferSize = size;
		Stream current = currentStream();
		if (current != null)
		{
			current.reopenCapture();
		}
	}

	/**
	 * Ends the running session, if any. lost is true when the link to the device is already
	 * broken: the connection is then just closed and the listeners hear onFinished(false);
	 * otherwise the device gets a CLOSE frame first and the listeners hear onFinished(true).
	 */
	public void disconnect(boolean lost)
	{
		Stream current = currentStream();
		if (current == null)
		{
			return;
		}
		current.closing = true;
		if (!lost)
		{
			try
			{
				current.connection.sendClose();
			} catch (Exception e)
			{
				logger.log(Level.FINE, "Audio close request not sent", e);
			}
		}
		current.finish(!lost, null, null);
	}

	private Stream currentStream()
	{
		synchronized (lock)
		{
			return stream;
		}
	}

	private void connect(String host, int port, boolean ssl, String portId, int usbSessionId, int slot,
			AudioDevice playbackDevice, AudioFormat playbackFormat, AudioDevice captureDevice,
			AudioFormat captureFormat, int authType, String... authStrings) throws IOException, ProtocolException
	{
		if (currentStream() != null)
		{
			throw new ProtocolException(Localization.translate("Audio is already connected."));
		}

		// The local lines are opened first, so the device is only asked for what can be played
		// and recorded here.
		String lineError = null;
		SourceDataLine playbackLine = null;
		TargetDataLine captureLine = null;
		if (playbackDevice != null && playbackFormat != null)
		{
			try
			{
				playbackLine = (SourceDataLine) playbackDevice.openLine(playbackFormat, playbackBufferSize);
			} catch (IOException e)
			{
				logger.log(Level.WARNING, "Cannot open audio playback device", e);
				lineError = e.getMessage();
			}
		}
		if (captureDevice != null && captureFormat != null)
		{
			try
			{
				captureLine = (TargetDataLine) captureDevice.openLine(captureFormat, captureBufferSize);
			} catch (IOException e)
			{
				logger.log(Level.WARNING, "Cannot open audio capture device", e);
				lineError = e.getMessage();
			}
		}
		if (playbackLine == null && captureLine == null)
		{
			throw new IOException(lineError != null ? lineError : Localization.translate("No audio device selected."));
		}

		RapConnection connection = null;
		boolean connected = false;
		try
		{
			connection = new RapConnection(host, port, ssl);
			connection.handshake();
			connection.login(authType, portId, usbSessionId, slot, playbackLine != null ? playbackFormat : null,
					captureLine != null ? captureFormat : null, authStrings);
			connected = true;
		} finally
		{
			if (!connected)
			{
				if (connection != null)
				{
					connection.close();
				}
				closeLine(playbackLine);
				closeLine(captureLine);
			}
		}

		Stream started = new Stream(connection, playbackDevice, playbackFormat, playbackLine, captureDevice,
				captureFormat, captureLine);
		synchronized (lock)
		{
			stream = started;
		}
		final boolean partial = lineError != null;
		tellAudioListeners(listener -> listener.onStarted(partial));
		if (lineError != null)
		{
			final String message = lineError;
			tellErrorListeners(listener -> listener.onMessage(message));
		}
		started.start();
	}

	/**
	 * Listener calls run on the program's event thread (nn.pp.loader.Dispatcher), in the order of
	 * the events, for the listeners registered when the event happened.
	 */
	private void tellAudioListeners(Consumer<AudioListener> call)
	{
		List<AudioListener> listeners = new ArrayList<>(audioListeners);
		Dispatcher.getCurrent().post(() -> listeners.forEach(call));
	}

	private void tellErrorListeners(Consumer<Listener2> call)
	{
		List<Listener2> listeners = new ArrayList<>(errorListeners);
		Dispatcher.getCurrent().post(() -> listeners.forEach(call));
	}

	private static void closeLine(javax.sound.sampled.DataLine line)
	{
		if (line != null)
		{
			line.stop();
			line.close();
		}
	}

	/**
	 * The running session: a thread that receives frames from the device and one that sends the
	 * microphone's samples.
	 */
	private final class Stream
	{
		final RapConnection connection;
		private final AudioDevice playbackDevice;
		private final AudioFormat playbackFormat;
		private final AudioDevice captureDevice;
		private final AudioFormat captureFormat;
		private final Object playbackLock = new Object();
		private final Object captureLock = new Object();
		private final AtomicBoolean finished = new AtomicBoolean();
		private volatile SourceDataLine playbackLine;
		private volatile TargetDataLine captureLine;
		volatile boolean closing;

		Stream(RapConnection connection, AudioDevice playbackDevice, AudioFormat playbackFormat,
				SourceDataLine playbackLine, AudioDevice captureDevice, AudioFormat captureFormat,
				TargetDataLine captureLine)
		{
			this.connection = connection;
			this.playbackDevice = playbackDevice;
			this.playbackFormat = playbackFormat;
			this.playbackLine = playbackLine;
			this.captureDevice = captureDevice;
			this.captureFormat = captureFormat;
			this.captureLine = captureLine;
		}

		void start()
		{
			Thread receiver = new Thread(this::receive, "Audio receiver");
			receiver.setDaemon(true);
			receiver.start();
			if (captureLine != null)
			{
				Thread sender = new Thread(this::sendCapture, "Audio capture");
				sender.setDaemon(true);
				sender.start();
			}
		}

		private void receive()
		{
			Payload frame = new Payload();
			try
			{
				while (true)
				{
					connection.readFrame(frame);
					if (frame.type == Payload.PLAYBACK_DATA)
					{
						play(frame.data, frame.length);
					} else if (frame.type == Payload.CLOSE)
					{
						RapStatus status = new RapStatus();
						status.read(frame.data, frame.length);
						logger.log(Level.INFO, "Device closed audio: " + status.code + " " + status.message);
						finish(status.code == 0, null, status.code == 0 ? null
								: new ErrorInfo(1, status.code, true, status.message));
						return;
					}
					// other frame types are not used by this client and are skipped
				}
			} catch (Exception e)
			{
				if (!closing)
				{
					logger.log(Level.WARNING, "Audio connection lost", e);
					finish(false, e, null);
				}
			}
		}

		private void play(byte[] data, int length)
		{
			synchronized (playbackLock)
			{
				SourceDataLine line = playbackLine;
				if (line != null)
				{
					// only whole sample frames can be written
					line.write(data, 0, length - length % playbackFormat.getFrameSize());
				}
			}
		}

		private void sendCapture()
		{
			// about 20 ms of samples per frame
			int frameSize = captureFormat.getFrameSize();
			byte[] buffer = new byte[Math.max(frameSize, (int) captureFormat.getSampleRate() / 50 * frameSize)];
			try
			{
				while (!closing)
				{
					int count;
					synchronized (captureLock)
					{
						TargetDataLine line = captureLine;
						if (line == null)
						{
							return;
						}
						count = line.read(buffer, 0, buffer.length);
					}
					if (count > 0 && !closing)
					{
						connection.sendCapture(Arrays.copyOf(buffer, count));
					} else if (count <= 0)
					{
						// the line is being reopened with another buffer size
						Thread.sleep(10);
					}
				}
			} catch (Exception e)
			{
				if (!closing)
				{
					logger.log(Level.WARNING, "Audio capture failed", e);
					finish(false, e, null);
				}
			}
		}

		void reopenPlayback() throws IOException
		{
			synchronized (playbackLock)
			{
				if (playbackLine == null || finished.get())
				{
					return;
				}
				closeLine(playbackLine);
				playbackLine = null;
				playbackLine = (SourceDataLine) playbackDevice.openLine(playbackFormat, playbackBufferSize);
			}
		}

		void reopenCapture() throws IOException
		{
			TargetDataLine old = captureLine;
			if (old == null || finished.get())
			{
				return;
			}
			// closing the line ends a read that is waiting, so the lock comes free
			closeLine(old);
			synchronized (captureLock)
			{
				captureLine = null;
				captureLine = (TargetDataLine) captureDevice.openLine(captureFormat, captureBufferSize);
			}
		}

		/**
		 * Runs once: releases the connection and the lines and tells the listeners how the session
		 * ended (failure, if given, as onFailed; otherwise onFinished(success)).
		 */
		void finish(boolean success, Exception failure, ErrorInfo event)
		{
			if (!finished.compareAndSet(false, true))
			{
				return;
			}
			closing = true;
			connection.close();
			closeLine(playbackLine);
			closeLine(captureLine);
			synchronized (lock)
			{
				if (stream == this)
				{
					stream = null;
				}
			}
			if (event != null)
			{
				tellErrorListeners(listener -> listener.onEvent(event));
			}
			if (failure != null)
			{
				tellAudioListeners(listener -> listener.onFailed(failure));
			} else
			{
				tellAudioListeners(listener -> listener.onFinished(success));
			}
		}
	}
}
