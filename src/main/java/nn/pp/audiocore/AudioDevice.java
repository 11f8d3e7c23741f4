package nn.pp.audiocore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * A local playback or capture device: one Java Sound mixer used in one direction.
 */
public final class AudioDevice
{
	private static final int[] SAMPLE_RATES = { 8000, 11025, 16000, 22050, 32000, 44100, 48000 };
	private static final int[] SAMPLE_SIZES = { 8, 16 };
	private static final int[] CHANNELS = { 1, 2 };

	private final Mixer.Info mixerInfo;
	private final boolean capture;
	private final List<AudioFormat> formats;

	/**
	 * capture selects the direction: true for a microphone (TargetDataLine), false for a speaker
	 * (SourceDataLine). The supported formats are probed here.
	 */
	public AudioDevice(Mixer.Info mixerInfo, boolean capture)
	{
		this.mixerInfo = mixerInfo;
		this.capture = capture;
		Mixer mixer = AudioSystem.getMixer(mixerInfo);
		List<AudioFormat> supported = new ArrayList<>();
		for (int channels : CHANNELS)
		{
			for (int bits : SAMPLE_SIZES)
			{
				for (int rate : SAMPLE_RATES)
				{
					AudioFormat format = new AudioFormat(rate, bits, channels);
					if (mixer.isLineSupported(new DataLine.Info(getLineClass(), format.toJavaFormat())))
					{
						supported.add(format);
					}
				}
			}
		}
		this.formats = Collections.unmodifiableList(supported);
	}

	/**
	 * The mixer's name, e.g. "default [default]".
	 */
	public String getName()
	{
		return mixerInfo.getName();
	}

	public List<AudioFormat> getFormats()
	{
		return formats;
	}

	/**
	 * Opens and starts a line in the given format; bufferSize is in bytes, 0 keeps the line's
	 * default.
	 */
	DataLine openLine(AudioFormat format, int bufferSize) throws IOException
	{
		try
		{
			Mixer mixer = AudioSystem.getMixer(mixerInfo);
			javax.sound.sampled.AudioFormat javaFormat = format.toJavaFormat();
			DataLine line = (DataLine) mixer.getLine(new DataLine.Info(getLineClass(), javaFormat));
			if (capture)
			{
				if (bufferSize > 0)
				{
					((TargetDataLine) line).open(javaFormat, bufferSize);
				} else
				{
					((TargetDataLine) line).open(javaFormat);
				}
			} else
			{
				if (bufferSize > 0)
				{
					((SourceDataLine) line).open(javaFormat, bufferSize);
				} else
				{
					((SourceDataLine) line).open(javaFormat);
				}
			}
			line.start();
			return line;
		} catch (LineUnavailableException | IllegalArgumentException | SecurityException e)
		{
			throw new IOException(getName() + ": " + e.getMessage(), e);
		}
	}

	private Class<? extends DataLine> getLineClass()
	{
		return capture ? TargetDataLine.class : SourceDataLine.class;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
