/*
 * Decodes LBE tiles natively, built the same way as the native ICT decoder. A
 * NativeImageDecodingHelper supplies the logger, stream buffer and renderer handles, and a native
 * decoder handle is created from them. decodeTile measures the payload, hands the stream to the
 * helper and calls performLBE, which writes into the given pixel array and returns a packed
 * rectangle. setDimensions and decodeRegion are overridden to throw, and reset must run on the
 * helper's creator thread.
 */
package obmevex.impl.rfb.img.hive;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.DataChannel;
import obmevex.impl.rfb.PixelFormat;
import obmevex.impl.rfb.RfbHandler;
import nn.pp.text.Localization;

public class ImageDecoderLBENative extends ImageDecoderLBE {
	private long decoderHandle;
	private NativeImageDecodingHelper nativeHelper;
	/**
	 * Buffer size for unbounded streams: 32 KiB here, against 256 KiB in the native ICT decoder.
	 */
	private static int defaultStreamSize = 0x8000;
	
	/**
	 * Any Throwable from native setup, including a missing entry point, is logged and wrapped in
	 * ConsoleException.
	 */
	protected ImageDecoderLBENative(final Logger logger, final RfbHandler connection, final int variant, final int subsampling) throws ConsoleException {
		super(logger, connection, variant);
		
		logger.log(Level.FINE, Localization.translate("LBE loading"));
		
		try {
			nativeHelper = new NativeImageDecodingHelper(logger, connection);
			decoderHandle = createImageDecoder(nativeHelper.getRendererHandle(),
					nativeHelper.getStreamBufferHandle(),
					nativeHelper.getLoggerHandle(),
					nativeHelper.getPreferredNumberOfDecoderThreads(),
					variant, subsampling);
		} catch (Throwable e) {
			final String text = Localization.translate("Could not run native code for initialization of LBE");
			logger.log(Level.SEVERE, text, e);
			throw new ConsoleException(text, e);
		}
		
		logger.log(Level.FINE, Localization.translate("LBE finished creating"));
	}
	
	/**
	 * Uses variant 0 and subsampling 0.
	 */
	public ImageDecoderLBENative(final Logger logger, final RfbHandler connection) throws ConsoleException {
		this(logger, connection, 0, 0);
	}
	
	private native long performLBE(int streambufferSize, int[] orderData,
			byte[] instream, int streambufferOffset, int width, int height,
			int widthUV, int heightUV, int blockPosX, int blockPosY, int blockSizeX, int blockSizeY,
			long m_Streambuffer, long m_RCRenderer, long decoderHandle, long logger);
	private native long createImageDecoder(long m_RCRenderer, long m_Streambuffer, long logger, int threadCount, int variant, int subsampling);
	private native void deleteImageDecoder(long decoderHandle);
	private native void setContrastEnhance(long m_RCRenderer, int offset);
	private native void setClientPostprocessingEnabled(long m_RCRenderer, boolean isSet);

	
	@Override
	public final void setLevel(final int param) {
		setContrastEnhance(nativeHelper.getRendererHandle(), param);
	}

	@Override
	public final void setBlendEnabled(final boolean clientPostprocessingSet) {
		setClientPostprocessingEnabled(nativeHelper.getRendererHandle(), clientPostprocessingSet);
	}
	
	/**
	 * A bounded connection reads its declared data length, and a negative value or one above
	 * Integer.MAX_VALUE is rejected. An unbounded stream uses defaultStreamSize with size -1.
	 * Without a connection, the channel's available byte count serves as both buffer size and
	 * limit.
	 */
	@Override
	public final Rectangle decodeTile(final DataChannel stream, 
			final int[] imageData,
			final int clientWidth, final int clientHeight,
			final int serverWidth, final int serverHeight,
			final int tileWidth, final int layer, final int tileX, final int tileY,
			final int tileWidthActual, final int tileHeightActual,
			final PixelFormat tilePixelFormat) throws IOException {
		final long size;
		final int count;
		
		if (connection != null) {
			if (!connection.isUnboundedStream()) {
				size = connection.getDataLength();
				if (size < 0 || size > Integer.MAX_VALUE) {
					throw new IOException("Invalid LBE data length: " + size);
				}
				count = (int) size;
			} else {
				count = defaultStreamSize;
				size = -1;
			}
		} else {
			count = stream.available();
			size = count;
		}
		
		// Must come before performLBE, which reads through the helper's input buffer.
		nativeHelper.setStream(stream, count, (int) size);

		// Returned as an empty rectangle if the native method cannot be linked; the link error is
		// only logged.
		Rectangle result = new Rectangle();
		
		try {
			final long res = performLBE(count, imageData, nativeHelper.getInputBuffer(),
				layer, clientWidth, clientHeight, serverWidth, serverHeight, 
				tileX, tileY, tileWidthActual, tileHeightActual,
				nativeHelper.getStreamBufferHandle(), nativeHelper.getRendererHandle(),
				decoderHandle, 
				nativeHelper.getLoggerHandle());
			
			// -1 is the native error value and becomes an IOException.
			if (res == -1) {
				throw new IOException("LBE decoding error");
			}
			
		    // Uses the same packing as the ICT decoder: x, y, width and height in 16-bit fields
		    // from high to low. Example: 0x0000000801000080 gives (0, 8, 256, 128).
		    result = new Rectangle((int)((res>>48)&0xFFFF),(int)((res>>32)&0xFFFF),(int)((res>>16)&0xFFFF),(int)(res&0xFFFF));
		}	catch (final UnsatisfiedLinkError e) {
			logger.log(Level.SEVERE, Localization.translate("Could not run native code of LBE!"), e);
		}
		
		logger.log(Level.FINE, Localization.translate("LBE decode Image done"));

		return result;
	}
	
	/**
	 * Only the creator thread can free the native objects; from any other thread this logs a
	 * warning and returns. The decoder is deleted before the helper's shared handles.
	 */
	@Override
	public final void reset() {
		if (!nativeHelper.isCreatorThread()) {
			logger.log(Level.WARNING, "Cannot delete native LBE objects, not in worker thread!");
			return;
		}
		
		try {
			deleteImageDecoder(decoderHandle);
			decoderHandle = 0;
		} catch (final UnsatisfiedLinkError e) {
			logger.log(Level.SEVERE, Localization.translate("Could not run native code for destroying of LBE!"), e);
		}
		
		nativeHelper.dispose();
		
		logger.log(Level.INFO, "Disposed native LBE objects");
	}
	
	/**
	 * Throws because decodeTile here never goes through the Java bit reader.
	 */
	@Override
	protected final void setDimensions(final int w, final int h) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected final Rectangle decodeRegion(final int layer, final int x, final int y, final int width, final int height) {
		throw new UnsupportedOperationException();
	}
	
}
