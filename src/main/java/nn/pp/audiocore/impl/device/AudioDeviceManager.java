package nn.pp.audiocore.impl.device;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import nn.pp.audiocore.AudioDevice;

/**
 * Lists this machine's audio devices through Java Sound: every mixer that offers playback
 * (SourceDataLine) or capture (TargetDataLine) lines, in the order Java Sound reports them.
 */
public final class AudioDeviceManager
{
	private AudioDeviceManager()
	{
	}

	public static List<AudioDevice> getPlaybackDevices()
	{
		return findDevices(false);
	}

	public static List<AudioDevice> getCaptureDevices()
	{
		return findDevices(true);
	}

	/**
	 * The playback device with exactly this mixer name, or null.
	 */
	public static AudioDevice getPlaybackDevice(String name)
	{
		return findByName(getPlaybackDevices(), name);
	}

	public static AudioDevice getCaptureDevice(String name)
	{
		return findByName(getCaptureDevices(), name);
	}

	private static AudioDevice findByName(List<AudioDevice> devices, String name)
	{
		for (AudioDevice device : devices)
		{
			if (device.getName().equals(name))
			{
				return device;
			}
		}
		return null;
	}

	private static List<AudioDevice> findDevices(boolean capture)
	{
		Class<? extends DataLine> lineClass = capture ? TargetDataLine.class : SourceDataLine.class;
		List<AudioDevice> devices = new ArrayList<>();
		for (Mixer.Info info : AudioSystem.getMixerInfo())
		{
			Mixer mixer = AudioSystem.getMixer(info);
			Line.Info[] lineInfos = capture ? mixer.getTargetLineInfo() : mixer.getSourceLineInfo();
			for (Line.Info lineInfo : lineInfos)
			{
				if (lineClass.isAssignableFrom(lineInfo.getLineClass()))
				{
					devices.add(new AudioDevice(info, capture));
					break;
				}
			}
		}
		return devices;
	}
}
