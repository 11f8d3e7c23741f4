package nn.pp.audiocore;

import java.text.MessageFormat;

import nn.pp.text.Localization;

/**
 * A PCM sample format: rate in Hz, bits per sample (8 or 16) and channel count. On the wire and
 * on the local lines the samples are signed, 16-bit ones little-endian, channels interleaved.
 * The name form "rate/bits/channels", e.g. "48000/16/2", is what parse reads and what the device
 * uses to name a format.
 */
public final class AudioFormat implements Comparable<AudioFormat>
{
	private final int sampleRate;
	private final int sampleSizeInBits;
	private final int channels;

	public AudioFormat(int sampleRate, int sampleSizeInBits, int channels)
	{
		this.sampleRate = sampleRate;
		this.sampleSizeInBits = sampleSizeInBits;
		this.channels = channels;
	}

	/**
	 * Reads the name form "rate/bits/channels"; any other text throws IllegalArgumentException.
	 */
	public static AudioFormat parse(String name)
	{
		String[] parts = name.trim().split("/");
		if (parts.length != 3)
		{
			throw new IllegalArgumentException("Not an audio format: " + name);
		}
		return new AudioFormat(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
				Integer.parseInt(parts[2].trim()));
	}

	public float getSampleRate()
	{
		return sampleRate;
	}

	public int getSampleSizeInBits()
	{
		return sampleSizeInBits;
	}

	public int getChannels()
	{
		return channels;
	}

	/**
	 * Bytes of one sample for all channels.
	 */
	public int getFrameSize()
	{
		return ((sampleSizeInBits + 7) / 8) * channels;
	}

	public String getName()
	{
		return sampleRate + "/" + sampleSizeInBits + "/" + channels;
	}

	public javax.sound.sampled.AudioFormat toJavaFormat()
	{
		return new javax.sound.sampled.AudioFormat(sampleRate, sampleSizeInBits, channels, true, false);
	}

	/**
	 * Orders by channels, then bits, then rate, so the largest is the format with the most
	 * channels, the widest samples and the highest rate.
	 */
	@Override
	public int compareTo(AudioFormat other)
	{
		if (channels != other.channels)
		{
			return Integer.compare(channels, other.channels);
		}
		if (sampleSizeInBits != other.sampleSizeInBits)
		{
			return Integer.compare(sampleSizeInBits, other.sampleSizeInBits);
		}
		return Integer.compare(sampleRate, other.sampleRate);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioFormat))
		{
			return false;
		}
		AudioFormat other = (AudioFormat) o;
		return sampleRate == other.sampleRate && sampleSizeInBits == other.sampleSizeInBits
				&& channels == other.channels;
	}

	@Override
	public int hashCode()
	{
		return (sampleRate * 31 + sampleSizeInBits) * 31 + channels;
	}

	/**
	 * Text for the user, e.g. "Stereo, 16 bit, 48000 Hz".
	 */
	@Override
	public String toString()
	{
		String channelText;
		if (channels == 1)
		{
			channelText = Localization.translate("Mono");
		} else if (channels == 2)
		{
			channelText = Localization.translate("Stereo");
		} else
		{
			channelText = MessageFormat.format(Localization.translate("{0} Channels"), Integer.toString(channels));
		}
		return MessageFormat.format(Localization.translate("{0}, {1} bit, {2} Hz"), channelText,
				Integer.toString(sampleSizeInBits), Integer.toString(sampleRate));
	}
}
