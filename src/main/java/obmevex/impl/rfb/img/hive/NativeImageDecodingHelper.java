/*
 * Owns the native objects a native decoder shares: a logger, a stream buffer and a renderer. All
 * three are created together in the constructor and freed together by dispose, which must run on
 * the creating thread. The class also decides once per process whether native decoding may be used
 * and picks a decoder thread count. It holds the byte buffer and source channel that a decoder
 * sets through setStream before each native decode.
 */
package obmevex.impl.rfb.img.hive;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.DataChannel;
import obmevex.impl.rfb.RfbHandler;
import nn.pp.text.Localization;
import nn.pp.text.Platform;
import nn.pp.text.SystemInfo;
import nn.pp.loader.NativeLoader;

public class NativeImageDecodingHelper {
	
	private long loggerHandle;
	private long streamBufferHandle; 
	private long rendererHandle;

	/**
	 * Native decoding is refused on restricted Windows systems, when the library fails to load, or
	 * when its reported version is not 8. A missing getVersion entry point also counts as
	 * unsupported.
	 */
	private static boolean isSupported(final Logger logger) {
		if (Platform.isWindows() && SystemInfo.getInstance().isRestricted()) {
			return false;
		}

		try {
			NativeLoader.loadLibrary("libimagedecoder_java");
		} catch (final IOException e) {
			logger.log(Level.SEVERE, Localization.translate("Could not load native code for initialization of native decoding!"), e);
			return false;
		}
		
		// Check the library version
		try {
			// Only version 8 of the library is supported.
			return getVersion() == 8;
		} catch (final UnsatisfiedLinkError e) {
			// The library is not supported
			return false;
		}
	}
	
	private static Boolean cachedNativeUse = null;
	/**
	 * The result is cached after the first call, so the environment check and library loading
	 * happen at most once. Setting PUREJAVA to 1 disables native decoding without loading the
	 * library, because && short-circuits.
	 */
	public static boolean useNativeDecoder(final Logger logger) {
		if (cachedNativeUse == null)
			cachedNativeUse = !"1".equals(System.getenv("PUREJAVA")) && isSupported(logger);
		return cachedNativeUse;
	}
	
	private static final Level jniLogLevel = Level.INFO;
	private Logger logger;
	
	private RfbHandler connection;
	
	private int remainingLength;
	private DataChannel source;
	private byte[] inputBuffer;
	private Thread creatorThread;
	
	/**
	 * Records the creating thread, which dispose and the decoders' reset require. If any native
	 * create call fails, construction fails with ConsoleException.
	 */
	public NativeImageDecodingHelper(final Logger logger, final RfbHandler connection) throws ConsoleException {
		this.logger = logger;
		this.connection = connection;
		creatorThread = Thread.currentThread();
		
		try {
			loggerHandle = createLogger();
			streamBufferHandle = createStreambuffer(loggerHandle);
			rendererHandle = createRCRenderer(loggerHandle);
		} catch (Throwable e) {
			final String text = Localization.translate("Could not run native code for initialization of native decoder");
			logger.log(Level.SEVERE, text, e);
			throw new ConsoleException(text, e);
		}
		
		// Only the low 32 bits of each handle are printed.
		logger.log(Level.FINE, "m_Streambuffer:"+Integer.toHexString((int)streamBufferHandle) + 
				 "|m_RCRendererICT:"+Integer.toHexString((int)rendererHandle)
				 );
	}
	
	/**
	 * Deletes the renderer and the stream buffer before the logger both were created with. Handles
	 * are zeroed only if every delete returns normally.
	 */
	public void dispose() {
		if (!isCreatorThread()) {
			logger.log(Level.WARNING, "Cannot delete native decoder objects, not in worker thread!");
			return;
		}
		
		try {
			deleteRCRenderer(rendererHandle);
			deleteStreambuffer(streamBufferHandle);
			deleteLogger(loggerHandle);

			streamBufferHandle = 0;
			rendererHandle = 0;
			loggerHandle = 0;
		}	catch (final UnsatisfiedLinkError e) {
			logger.log(Level.SEVERE, Localization.translate("Could not run native code for destroying of native decoder!"), e);
		}
	}
	
	private static native int getVersion();
	private static native int getSubversion();
	
	private native long createLogger();
	private native long createStreambuffer(final long logger);
	private native long createRCRenderer(final long logger);
	
	private native void deleteLogger(final long m_Logger);
	private native void deleteStreambuffer(final long m_Streambuffer);
	private native void deleteRCRenderer(final long m_RCRenderer);
	
	/**
	 * Returns 0 on Windows x86, when NOTHREADS is 1, or on a single CPU. A non-negative count
	 * configured on the connection is used as is. Otherwise 2 CPUs give 1 on Windows and 2
	 * elsewhere, and more CPUs give CPUs minus one capped at 3; for example 3 CPUs give 2 and 8
	 * CPUs give 3.
	 */
	public int getPreferredNumberOfDecoderThreads() {
		if (Platform.isWindows() && Platform.isX86())
			return 0;
		
		if ("1".equals(System.getenv("NOTHREADS"))) {
			return 0;
		}
		
		int numOfCores;
		
		Integer jniSpecifiedNumberOfDecoderThreads;
		if (connection != null)
			if ((jniSpecifiedNumberOfDecoderThreads = connection.getDecoderThreadCount()) != null) {
				if (jniSpecifiedNumberOfDecoderThreads.intValue() >= 0) {
					// take the configured number of threads
					numOfCores = jniSpecifiedNumberOfDecoderThreads.intValue();
					
					return numOfCores;
				}
			}
		
		// Get the number of CPUs
		numOfCores = Runtime.getRuntime().availableProcessors();
		if (numOfCores <= 1) {
			numOfCores = 0;
		} else if (numOfCores == 2) {
			if (Platform.isWindows()) {
				numOfCores = 1;
			} else {
				numOfCores = 2;
			}
		} else {
			numOfCores = numOfCores - 1;
			numOfCores = Math.min(numOfCores, 3);
		}
		
		return numOfCores;
	}
	
	/**
	 * length becomes the remaining-byte limit that read applies on bounded connections. The buffer
	 * only grows and is sized by maxSize.
	 */
	public void setStream(final DataChannel source, final int maxSize, final int length) {
		this.source = source;
		remainingLength = length;
		
		if (inputBuffer == null || inputBuffer.length < maxSize) {
			inputBuffer = new byte[maxSize];
		}
	}
	
	public boolean isCreatorThread() {
		return creatorThread == Thread.currentThread();
	}
	
	public long getLoggerHandle() {
		return loggerHandle;
	}
	
	public long getStreamBufferHandle() {
		return streamBufferHandle;
	}
	
	public long getRendererHandle() {
		return rendererHandle;
	}
	
	public byte[] getInputBuffer() {
		return inputBuffer;
	}
	
	/**
	 * Follows the same rules as the Java InputBuffer fill: the read is clamped to remainingLength
	 * on bounded connections. It returns 0 when nothing is left or the source is empty, and -1 on
	 * any exception.
	 */
	private int read(final byte[] buffer, int maxLength) {
		final int count;
		try {
			if (connection != null && !connection.isUnboundedStream()) {
				maxLength = remainingLength > maxLength ? maxLength : remainingLength;
				if (maxLength <= 0)
					return 0;
			} else if (source.isEmpty()) {
				return 0;
			}
			
			count = source.read(buffer, 0, maxLength);
			remainingLength = remainingLength - count;
		} catch (Exception e) {
			return -1;
		}

		return count;
	}
	
	/**
	 * Pushes bytes back onto the source only for unbounded streams; on bounded streams they are
	 * dropped.
	 */
	private void stall(final byte[] buffer, final int offset, final int count) {
		if (connection != null) {
			if (connection.isUnboundedStream()) {
				source.unread(buffer, offset, count);
			}
		}
	}
	
	/**
	 * Logs the message at INFO with a JNI prefix.
	 */
	private void print(final String text) {
		logger.log(jniLogLevel, "JNI: "+text);
	}
}
