package nn.pp.obmevex.impl.rfb.vnc;

import java.util.logging.Logger;

import obmevex.impl.rfb.PixelFormat;
import obmevex.impl.rfb.RfbHandler;

/**
 * What this client asks a VNC server for: 32-bit true colour, Hextile, else Raw.
 */
public final class VncPixelEncoder
{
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
		return PixelFormat.FORMAT_32BPP;
	}

	/**
	 * Hextile (5), then Raw (0).
	 */
	public final int[] getEncodings()
	{
		return new int[] { 5, 0 };
	}
}
