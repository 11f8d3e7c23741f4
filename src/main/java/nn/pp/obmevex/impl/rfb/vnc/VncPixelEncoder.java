package nn.pp.obmevex.impl.rfb.vnc;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;

import obmevex.impl.rfb.PixelFormat;
import obmevex.impl.rfb.RfbHandler;

/**
 * What this client asks a VNC server for: 32-bit true colour, Hextile, else Raw.
 */
public final class VncPixelEncoder
{
	/** The speed and colour depth a session starts with: Hextile (then Raw) in 24-bit colour. */
	public static final Encoding START_SPEED = Encoding.LEVEL_1;
	public static final Desktop START_DEPTH = Desktop.COLOR_24_BIT;

	private final Logger logger;

	public VncPixelEncoder(Logger logger, RfbHandler.VideoSettings videoSettings)
	{
		this.logger = logger;
	}

	public final int getMinCompression()
	{
		return 0;
	}

	public final int getMaxCompression()
	{
		return 0;
	}

	public final int getMinQuality()
	{
		return 0;
	}

	public final int getMaxQuality()
	{
		return 0;
	}

	public final PixelFormat getPixelFormat()
	{
		return getPixelFormat(START_DEPTH);
	}

	public final int[] getEncodings()
	{
		return getEncodings(START_SPEED);
	}

	/**
	 * The speeds offered: uncompressed asks for Raw only, the first level for Hextile (then Raw).
	 */
	public final List<Encoding> getSpeeds()
	{
		return Arrays.asList(Encoding.UNCOMPRESSED, Encoding.LEVEL_1);
	}

	/**
	 * Raw (0) for uncompressed, else Hextile (5), then Raw.
	 */
	public final int[] getEncodings(Encoding speed)
	{
		return speed == Encoding.UNCOMPRESSED ? new int[] { 0 } : new int[] { 5, 0 };
	}

	/**
	 * The colour depths offered with each speed: 24-bit colour (32 bits a pixel), 16 and 8 bits.
	 */
	public final List<Desktop> getColorDepths()
	{
		return Arrays.asList(Desktop.COLOR_24_BIT, Desktop.COLOR_16_BIT, Desktop.COLOR_8_BIT);
	}

	public final PixelFormat getPixelFormat(Desktop colorDepth)
	{
		if (colorDepth == Desktop.COLOR_16_BIT)
		{
			return PixelFormat.FORMAT_16BPP;
		}
		return colorDepth == Desktop.COLOR_8_BIT ? PixelFormat.FORMAT_8BPP : PixelFormat.FORMAT_32BPP;
	}
}
