/*
 * Chooses, for each chroma layout (generic ICT, 4:2:0, 4:2:2 and 4:4:4), between a native-backed
 * decoder and a pure Java one. Every factory first asks
 * NativeImageDecodingHelper.useNativeDecoder, whose answer is cached after its first call, so all
 * four factories make the same choice. If the native constructor throws ConsoleException, the
 * exception is swallowed and the factory falls through to its Java decoder.
 */
package obmevex.impl.rfb.img.hive;

import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.RfbHandler;
import nn.pp.obmevex.impl.rfb.img.encoding.ColorTileDecoder12;
import nn.pp.obmevex.impl.rfb.img.encoding.ColorTileDecoder8;
import nn.pp.obmevex.impl.rfb.img.encoding.ICTDecoder422;
import nn.pp.obmevex.impl.rfb.img.encoding.ICTDecoder444;
import nn.pp.obmevex.impl.rfb.img.encoding.ICTDecoderBase;
import nn.pp.obmevex.impl.rfb.img.encoding.PlainDecoder;
import nn.pp.obmevex.impl.rfb.img.hive.DctDecoder;

/**
 * Abstract base for the decoders handed out by the static factories below; it adds no state of its
 * own.
 */
public abstract class ImageDecoder extends ImageDecoderBase {

	protected ImageDecoder(final Logger logger, final RfbHandler connection, final int variant) {
		super(logger, connection, variant);	
	}

	/**
	 * Returns the native ICT decoder when native decoding is enabled and its native objects can be
	 * built, otherwise a DctDecoder.
	 */
	public static ImageDecoder createIctDecoder(final Logger logger, final RfbHandler connection) {
		if (NativeImageDecodingHelper.useNativeDecoder(logger)) {
			try {
				// This line is logged before construction, so a failed native attempt leaves both
				// this line and the Java-decoder line in the log.
				logger.log(Level.INFO, "Using hardware accelerated native ICT decoder");
				return new ImageDecoderICTNative(logger, connection);
			} catch (final ConsoleException e) {
				// Ignore failed initialization
			}
		}
		
		logger.log(Level.INFO, "Using Java ICT decoder");
		return new DctDecoder(logger, connection);
	}
	
	public static ImageDecoder create420Decoder(final Logger logger, final RfbHandler connection) {
		if (NativeImageDecodingHelper.useNativeDecoder(logger)) {
			try {
				logger.log(Level.INFO, "Using hardware accelerated native ICT 4:2:0 decoder");
				return new ICTDecoderBase(logger, connection);
			} catch (final ConsoleException e) {
				// Ignore failed initialization
			}
		}
		
		logger.log(Level.INFO, "Using Java ICT 4:2:0 decoder");
		return new PlainDecoder(logger, connection);
	}
	
	public static ImageDecoder create422Decoder(final Logger logger, final RfbHandler connection) {
		if (NativeImageDecodingHelper.useNativeDecoder(logger)) {
			try {
				logger.log(Level.INFO, "Using hardware accelerated native ICT 4:2:2 decoder");
				return new ICTDecoder422(logger, connection);
			} catch (final ConsoleException e) {
				// Ignore failed initialization
			}
		}
		
		logger.log(Level.INFO, "Using Java ICT 4:2:2 decoder");
		return new ColorTileDecoder8(logger, connection);
	}
	
	public static ImageDecoder create444Decoder(final Logger logger, final RfbHandler connection) {
		if (NativeImageDecodingHelper.useNativeDecoder(logger)) {
			try {
				logger.log(Level.INFO, "Using hardware accelerated native ICT 4:4:4 decoder");
				return new ICTDecoder444(logger, connection);
			} catch (final ConsoleException e) {
				// Ignore failed initialization
			}
		}
		
		logger.log(Level.INFO, "Using Java ICT 4:4:4 decoder");
		return new ColorTileDecoder12(logger, connection);
	}
}
