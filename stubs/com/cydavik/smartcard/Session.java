/*
 * Stand-in for the session of the device maker's smart-card redirection library (not available):
 * redirects the card in one local reader to the device until closed.
 *
 * Frames after the login (see Connector): u8 type, u32 length (big-endian), length bytes.
 *   client to device: 1 card inserted (body: the card's ATR), 2 card removed (empty),
 *                     3 APDU response (the card's response with SW1 SW2; empty when no card
 *                     answered), 4 close (empty)
 *   device to client: 17 APDU command (a command APDU for the card, answered by one APDU
 *                     response), 18 notification (UTF-8 text), 19 event (u32 code, u8 fatal,
 *                     UTF-8 text), 20 close (UTF-8 reason)
 */
package com.cydavik.smartcard;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;

import nn.pp.text.ErrorInfo;
import nn.pp.text.Listener2;
import nn.pp.text.Localization;

public class Session
{
	private static final int CARD_INSERTED = 1;
	private static final int CARD_REMOVED = 2;
	private static final int APDU_RESPONSE = 3;
	private static final int CLOSE = 4;
	private static final int APDU_COMMAND = 17;
	private static final int NOTIFICATION = 18;
	private static final int EVENT = 19;
	private static final int DEVICE_CLOSE = 20;

	private final String host;
	private final Socket socket;
	private final DataInputStream input;
	private final DataOutputStream output;
	private final CardTerminal terminal;
	private final int pollInterval;
	private final Object cardLock = new Object();
	private final AtomicBoolean ended = new AtomicBoolean();

	private ConnectionListener connectionListener;
	private StatusListener statusListener;
	private ErrorListener errorListener;
	private Listener2 sessionListener;
	private Executor callbackExecutor;
	private Card card;
	private boolean suspended;

	Session(String host, Socket socket, DataInputStream input, DataOutputStream output, CardTerminal terminal,
			int pollInterval)
	{
		this.host = host;
		this.socket = socket;
		this.input = input;
		this.output = output;
		this.terminal = terminal;
		this.pollInterval = pollInterval;
	}

	/**
	 * Starts redirecting: onConnected is reported at once, then the card is offered to the device
	 * as soon as one is in the reader. callbackExecutor runs the listener calls; null calls them
	 * on the session's own threads.
	 */
	public void start(ConnectionListener connectionListener, StatusListener statusListener,
			ErrorListener errorListener, Listener2 sessionListener, Executor callbackExecutor)
	{
		this.connectionListener = connectionListener;
		this.statusListener = statusListener;
		this.errorListener = errorListener;
		this.sessionListener = sessionListener;
		this.callbackExecutor = callbackExecutor;
		report(() -> statusListener.onConnected(host));

		Thread receiver = new Thread(this::receive, "Smart card receiver");
		receiver.setDaemon(true);
		receiver.start();
		Thread monitor = new Thread(this::watchReader, "Smart card reader");
		monitor.setDaemon(true);
		monitor.start();
	}

	/**
	 * Ends the session; the listeners hear nothing more.
	 */
	public void close()
	{
		if (!ended.compareAndSet(false, true))
		{
			return;
		}
		try
		{
			sendFrame(CLOSE, new byte[0]);
		} catch (IOException e)
		{
			// the link is gone already
		}
		release();
	}

	/**
	 * Withdraws the card from the device (reported as removed, onInterrupted) and offers it again
	 * at the next look at the reader (reported as inserted, onConnected): a re-insertion.
	 */
	public void suspend()
	{
		synchronized (cardLock)
		{
			if (card == null || ended.get())
			{
				return;
			}
			disconnectCard(true);
			suspended = true;
		}
		try
		{
			sendFrame(CARD_REMOVED, new byte[0]);
			report(() -> statusListener.onInterrupted(host));
		} catch (IOException e)
		{
			fail(e);
		}
	}

	private void receive()
	{
		try
		{
			while (true)
			{
				int type = input.readUnsignedByte();
				byte[] body = new byte[input.readInt()];
				input.readFully(body);
				if (type == APDU_COMMAND)
				{
					sendFrame(APDU_RESPONSE, transmit(body));
				} else if (type == NOTIFICATION)
				{
					String text = new String(body, StandardCharsets.UTF_8);
					report(() -> connectionListener.onNotification(text));
				} else if (type == EVENT)
				{
					DataInputStream event = new DataInputStream(new ByteArrayInputStream(body));
					int code = event.readInt();
					boolean fatal = event.readUnsignedByte() != 0;
					String text = new String(body, 5, body.length - 5, StandardCharsets.UTF_8);
					report(() -> sessionListener.onEvent(new ErrorInfo(0, code, fatal, text)));
				} else if (type == DEVICE_CLOSE)
				{
					String reason = new String(body, StandardCharsets.UTF_8);
					if (ended.compareAndSet(false, true))
					{
						release();
						report(() -> statusListener.onClosed(reason));
					}
					return;
				}
			}
		} catch (IOException e)
		{
			fail(e);
		}
	}

	/**
	 * The card's answer to a command APDU; empty when there is no card or it did not answer.
	 */
	private byte[] transmit(byte[] command)
	{
		synchronized (cardLock)
		{
			if (card == null)
			{
				return new byte[0];
			}
			try
			{
				return card.getBasicChannel().transmit(new CommandAPDU(command)).getBytes();
			} catch (CardException | IllegalArgumentException | IllegalStateException e)
			{
				return new byte[0];
			}
		}
	}

	/**
	 * Follows the card in the reader and tells the device when it comes and goes.
	 */
	private void watchReader()
	{
		try
		{
			while (!ended.get())
			{
				boolean present = terminal.isCardPresent();
				byte[] insertedAtr = null;
				boolean removed = false;
				boolean resumed = false;
				synchronized (cardLock)
				{
					if (present && card == null)
					{
						card = terminal.connect("*");
						insertedAtr = card.getATR().getBytes();
						resumed = suspended;
						suspended = false;
					} else if (!present && card != null)
					{
						disconnectCard(false);
						removed = true;
					}
				}
				if (insertedAtr != null)
				{
					sendFrame(CARD_INSERTED, insertedAtr);
					if (resumed)
					{
						report(() -> statusListener.onConnected(host));
					}
				} else if (removed)
				{
					sendFrame(CARD_REMOVED, new byte[0]);
				}
				// each wait ends after one interval at the latest, so a suspended card is offered
				// again then
				if (present)
				{
					terminal.waitForCardAbsent(pollInterval);
				} else
				{
					terminal.waitForCardPresent(pollInterval);
				}
			}
		} catch (CardException | IOException e)
		{
			fail(e);
		}
	}

	private void sendFrame(int type, byte[] body) throws IOException
	{
		synchronized (output)
		{
			output.writeByte(type);
			output.writeInt(body.length);
			output.write(body);
			output.flush();
		}
	}

	/**
	 * The link or the reader broke: the session ends and the error listener hears why.
	 */
	private void fail(Exception e)
	{
		if (!ended.compareAndSet(false, true))
		{
			return;
		}
		try
		{
			sendFrame(CLOSE, new byte[0]);
		} catch (IOException closeFailure)
		{
			// the link is gone already
		}
		release();
		String message = e instanceof CardException
				? Localization.translate("The smart card reader is no longer available.")
				: Localization.translate("The smart card connection to the device was lost.");
		report(() -> {
			errorListener.onError(message);
			errorListener.onTerminated(e);
		});
	}

	private void release()
	{
		try
		{
			socket.close();
		} catch (IOException e)
		{
			// nothing left to release
		}
		synchronized (cardLock)
		{
			disconnectCard(false);
		}
	}

	private void disconnectCard(boolean reset)
	{
		if (card != null)
		{
			try
			{
				card.disconnect(reset);
			} catch (CardException | IllegalStateException e)
			{
				// the card is gone already
			}
			card = null;
		}
	}

	private void report(Runnable call)
	{
		if (callbackExecutor != null)
		{
			callbackExecutor.execute(call);
		} else
		{
			call.run();
		}
	}
}
