/*
 * Stand-in for a smart-card reader with a card in it, which this machine does not have: the
 * Connector lists one for each name in the system property standin.readers (comma-separated). The
 * card is always present; it answers SELECT (INS A4) with 90 00 and any other command with 6D 00
 * (instruction not supported).
 */
package com.cydavik.smartcard;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class StandInReader extends CardTerminal
{
	/** Direct convention, T=1, historical bytes "STANDIN", check byte. */
	private static final byte[] ATR_BYTES = { 0x3B, (byte) 0x87, 0x01, 'S', 'T', 'A', 'N', 'D', 'I', 'N', (byte) 0xCD };

	private final String name;

	private StandInReader(String name)
	{
		this.name = name;
	}

	/**
	 * The readers named in the system property standin.readers.
	 */
	static List<CardTerminal> fromSetting()
	{
		List<CardTerminal> readers = new ArrayList<>();
		for (String name : System.getProperty("standin.readers", "").split(","))
		{
			if (!name.trim().isEmpty())
			{
				readers.add(new StandInReader(name.trim()));
			}
		}
		return readers;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public Card connect(String protocol)
	{
		return new StandInCard();
	}

	@Override
	public boolean isCardPresent()
	{
		return true;
	}

	@Override
	public boolean waitForCardPresent(long timeout)
	{
		return true;
	}

	/**
	 * The card stays: waits out the timeout (0 waits for good) and reports it still there.
	 */
	@Override
	public boolean waitForCardAbsent(long timeout) throws CardException
	{
		try
		{
			Thread.sleep(timeout > 0 ? timeout : Long.MAX_VALUE);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new CardException("Interrupted");
		}
		return false;
	}

	private static final class StandInCard extends Card
	{
		private final CardChannel basicChannel = new StandInChannel(this);
		private boolean connected = true;

		@Override
		public ATR getATR()
		{
			return new ATR(ATR_BYTES);
		}

		@Override
		public String getProtocol()
		{
			return "T=1";
		}

		@Override
		public CardChannel getBasicChannel()
		{
			check();
			return basicChannel;
		}

		@Override
		public CardChannel openLogicalChannel() throws CardException
		{
			throw new CardException("No logical channels");
		}

		@Override
		public void beginExclusive()
		{
			check();
		}

		@Override
		public void endExclusive()
		{
			check();
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException
		{
			throw new CardException("No control commands");
		}

		@Override
		public void disconnect(boolean reset)
		{
			connected = false;
		}

		private void check()
		{
			if (!connected)
			{
				throw new IllegalStateException("Card disconnected");
			}
		}
	}

	private static final class StandInChannel extends CardChannel
	{
		private final StandInCard card;

		StandInChannel(StandInCard card)
		{
			this.card = card;
		}

		@Override
		public Card getCard()
		{
			return card;
		}

		@Override
		public int getChannelNumber()
		{
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command)
		{
			card.check();
			return new ResponseAPDU(command.getINS() == 0xA4 ? new byte[] { (byte) 0x90, 0x00 }
					: new byte[] { 0x6D, 0x00 });
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response)
		{
			byte[] answer = transmit(new CommandAPDU(command)).getBytes();
			response.put(answer);
			return answer.length;
		}

		@Override
		public void close()
		{
			throw new IllegalStateException("The basic channel cannot be closed");
		}
	}
}
