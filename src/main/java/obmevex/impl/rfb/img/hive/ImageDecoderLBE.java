/*
 * Chooses an LBE image decoder for a session. Each factory method asks NativeImageDecodingHelper
 * whether native decoding is to be used and, if so, tries to build the native variant for its
 * chroma format. When that constructor throws ConsoleException, or native decoding is off, the
 * method falls back to a Java decoder, so it returns a decoder instead of failing. Subclasses pass
 * their variant number through to ImageDecoderBase.
 */
package obmevex.impl.rfb.img.hive;

import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import nn.pp.obmevex.impl.rfb.img.encoding.LBEDecoder;
import nn.pp.obmevex.impl.rfb.img.encoding.LBEDecoder128;
import nn.pp.obmevex.impl.rfb.img.encoding.LBENativeDecoder422;
import nn.pp.obmevex.impl.rfb.img.encoding.LBEDecoder256;
import nn.pp.obmevex.impl.rfb.img.encoding.LBENativeDecoder444;
import nn.pp.obmevex.impl.rfb.img.encoding.LBENativeDecoderBase;
import obmevex.impl.rfb.RfbHandler;

public abstract class ImageDecoderLBE extends ImageDecoderBase
{
	protected ImageDecoderLBE(Logger logger, RfbHandler handler, int variant)
	{
		super(logger, handler, variant);
	}
	
	public static ImageDecoderLBE createDecoder(Logger log, RfbHandler core)
	{
        if (NativeImageDecodingHelper.useNativeDecoder(log))
        {
            try
            {
            	// The message is logged before construction, so a failed native attempt leaves
            	// this line followed by the Java decoder's line.
            	log.log(Level.INFO, "Using hardware accelerated native LBE decoder");
                return new ImageDecoderLBENative(log, core);
            }
            catch (ConsoleException ignored) { }
        }
        
        log.log(Level.INFO, "Using Java LBE decoder");
        return new JavaLbeDecoder(log, core);
	}

	/**
	 * The same native-then-Java choice for 4:2:0 data, returning LBENativeDecoderBase or else
	 * LBEDecoder.
	 */
	public static ImageDecoderLBE createDecoder420(Logger log, RfbHandler core)
	{
        if (NativeImageDecodingHelper.useNativeDecoder(log))
        {
            try
            {
            	log.log(Level.INFO, "Using hardware accelerated native LBE 4:2:0 decoder");
                return new LBENativeDecoderBase(log, core);
            }
            catch (ConsoleException ignored) { }
        }
        
        log.log(Level.INFO, "Using Java LBE 4:2:0 decoder");
        return new LBEDecoder(log, core);
	}

	/**
	 * The 4:2:2 choice: LBENativeDecoder422, else LBEDecoder128.
	 */
	public static ImageDecoderLBE createDecoder422(Logger log, RfbHandler core)
	{
        if (NativeImageDecodingHelper.useNativeDecoder(log))
        {
            try
            {
            	log.log(Level.INFO, "Using hardware accelerated native LBE 4:2:2 decoder");
                return new LBENativeDecoder422(log, core);
            }
            catch (ConsoleException ignored) { }
        }
        
        log.log(Level.INFO, "Using Java LBE 4:2:2 decoder");
        return new LBEDecoder128(log, core);
	}

	/**
	 * The 4:4:4 choice: LBENativeDecoder444, else LBEDecoder256.
	 */
	public static ImageDecoderLBE createDecoder444(Logger log, RfbHandler core)
	{
        if (NativeImageDecodingHelper.useNativeDecoder(log))
        {
            try
            {
            	log.log(Level.INFO, "Using hardware accelerated native LBE 4:4:4 decoder");
                return new LBENativeDecoder444(log, core);
            }
            catch (ConsoleException ignored) { }
        }
        
        log.log(Level.INFO, "Using Java LBE 4:4:4 decoder");
        return new LBEDecoder256(log, core);
	}
}
