/*
 * Provides the bit-level reading shared by the Java tile decoders. decodeTile binds the target
 * pixel array and the data channel, then sizes the InputBuffer: from the connection's declared
 * data length, as a 32 KiB window for unbounded streams, or from the channel's available bytes
 * when there is no connection. It then calls the subclass's decodeRegion and resets the buffer
 * afterwards. Subclasses pull symbols with takeBits, which draws on readBits, which in turn draws
 * bytes from InputBuffer. readRunLength, skipPadding and readSkipCount decode small
 * variable-length fields whose layout depends on variant.
 */
package obmevex.impl.rfb.img.hive;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.DataChannel;
import obmevex.impl.rfb.PixelFormat;
import obmevex.impl.rfb.RfbHandler;

public abstract class ImageDecoderBase extends nn.pp.obmevex.impl.rfb.img.ImageDecoder {

	/**
	 * BIT_MASKS[n] has the low n bits set, for n from 0 to 16; for example BIT_MASKS[5] is 0x1F.
	 */
	protected static final int[] BIT_MASKS = new int[] {0, 1, 0x03, 0x07, 0x0F, 0x001F, 0x003F, 0x007F, 0x00FF, 0x01FF, 0x03FF, 0x07FF, 0x0FFF, 0x1FFF, 0x03FFF, 0x07FFF, 0xFFFF};

	/**
	 * Byte source for readBits. It serves bytes from data and refills from the owner's stream in
	 * chunks of at most maxLength. Once the stream is exhausted it supplies up to two zero padding
	 * bytes before failing.
	 */
	public final class InputBuffer {
		
		private byte[] buffer;
		private byte[] data;
		private int maxLength;
		private int length;
		private int offset;
		private int paddingBytesRead;
		private boolean padding;

		private ImageDecoderBase owner;

		protected InputBuffer() {
			owner = ImageDecoderBase.this;
		}
		
		/**
		 * Leftover bytes are pushed back only on unbounded streams; on bounded streams they are
		 * discarded. The padding flag is not cleared here; init clears it.
		 */
		public final void reset() {
			// return the unread bytes to the stream
			if (ImageDecoderBase.this.connection != null) {
				if (ImageDecoderBase.this.connection.isUnboundedStream()) {
					ImageDecoderBase.this.stream.unread(data, offset, length-offset);
				}
			}

			data = null;
			maxLength = 0;
			offset = 0;
			length = 0;
			paddingBytesRead = 0;
		}
		
		/**
		 * Steps the read position back by count bytes, first discounting padding bytes, which
		 * never came from data, and clamps the offset at 0. Example: offset 10 and
		 * paddingBytesRead 2, then skip(5) leaves offset 7. A count no larger than
		 * paddingBytesRead changes nothing.
		 */
		public final void skip(int count) {
			if (count > paddingBytesRead) {
				count -= paddingBytesRead;
				if (count > offset) {
					offset = 0;
				} else {
					offset -= count;
				}
			}
		}
		
		/**
		 * Two synthetic zero bytes past the end let readBits fill its buffer after the last real
		 * byte; a third request throws.
		 */
		private byte nextPaddingByte() throws IOException {
			if (paddingBytesRead < 2) {
				paddingBytesRead++;
				return 0;
			} else {
				throw new IOException("test stream has no more bytes");
			}
		}
		
		public final byte readByte() throws IOException {
			if (offset < length) {
				return data[offset++];
			}

			if (padding) {
				return nextPaddingByte();
			}

			// The buffer is used up, so it is refilled from index 0, overwriting bytes already
			// consumed.
			final int count = fillBuffer();

			if (count < 0) {
				throw new IOException("IO Error");
			}

			// A count of zero means the data has ended; from here until the next init only padding
			// bytes are served.
			if (count == 0) {
				padding = true;
				return nextPaddingByte();
			}

			length = count;

			offset = 0;
			
			return data[offset++];
		}
		
		/**
		 * Must be called before each decode. The backing array is reused when it is large enough,
		 * so it only ever grows.
		 */
		public final void init(final int maxLength) {
			this.maxLength = maxLength;
			length = 0;
			offset = 0;
			paddingBytesRead = 0;

			if ((buffer == null) || (buffer.length < maxLength)) {
				buffer = new byte[maxLength];
			}

			data = buffer;
			padding = false;
		}
		
		/**
		 * Returns the number of bytes read. It returns 0 when the bounded limit is used up or an
		 * unbounded stream is empty, and -1 when the read throws, which readByte turns into an
		 * IOException.
		 */
		private int fillBuffer() {
			final int count;
			int maxLen;

			maxLen = maxLength;
			try {
				/* only a length-limited connection limits the bytes read */
				if (ImageDecoderBase.this.connection != null && !ImageDecoderBase.this.connection.isUnboundedStream()) {
					// Clamps the read to the remaining limit: with maxLength 0x8000 and 100 bytes
					// left, at most 100 bytes are read.
					maxLen = ImageDecoderBase.this.streamLimit > maxLen ? maxLen : ImageDecoderBase.this.streamLimit;
					if (maxLen <= 0)
						return 0;
				} else if (ImageDecoderBase.this.stream.isEmpty()) {
					return 0;
				}
				count = ImageDecoderBase.this.stream.read(data, 0, maxLen);
				
				// For unbounded streams streamLimit starts at -1 and keeps falling; it is
				// consulted only for bounded connections.
				ImageDecoderBase.this.streamLimit = ImageDecoderBase.this.streamLimit - count;
			} catch (Exception e) {
				return -1;
			}

			return count;
		}
	}

	/**
	 * Bytes still allowed from stream on a bounded connection; it starts at -1 for unbounded
	 * streams.
	 */
	protected int streamLimit;
	protected DataChannel stream;
	protected InputBuffer inputBuffer;

	protected final int variant;
	/**
	 * bitBuffer and bitCount hold bits taken from bytes but not yet handed out. codeBuffer and
	 * codeBits hold bits gathered for takeBits but not yet returned.
	 */
	protected int bitBuffer;
	protected int bitCount;
	protected int codeBuffer;
	protected int codeBits;
	
	protected int[] canvas;
	protected int width;
	protected int height;
	
	protected ImageDecoderBase(final Logger logger, final RfbHandler connection, final int variant) {
		super(logger, connection);
		this.variant = variant;
		this.inputBuffer = new InputBuffer();
	}

	/**
	 * Appends count bits from the byte stream, most significant bit first, to the low end of
	 * bitbuf. Example: with bitCount 0, count 3 and next byte 0xA5, bitCount goes to 8 and then 5,
	 * the result gains 0xA5>>5 = 5 (binary 101), and bitBuffer keeps 0x05.
	 */
	protected final int readBits(int bitbuf, final int count) throws IOException {
		if (count == 0)
			return bitbuf;

		while (bitCount < count) {
			bitBuffer = (bitBuffer << 8) | (inputBuffer.readByte() & 255);
			bitCount += 8;
		}

		bitCount -= count;
		bitbuf = (bitbuf << count) | (bitBuffer >> bitCount);

		assert(bitCount < 24 && bitCount >= 0);
		// Clears the bits already handed out, so bitBuffer holds exactly bitCount bits and stays
		// within 24 bits.
		bitBuffer &= BIT_MASKS[bitCount];

		return bitbuf;
	}

	
	/**
	 * Returns the next count bits, up to 16. When codeBuffer is short it is topped up to exactly
	 * count bits; the highest count bits are then returned and the rest kept for later calls.
	 * takeBits(0) returns 0 without reading.
	 */
	protected final int takeBits(final int count) throws IOException {
		assert(count <= 16);

		if (codeBits < count) {
			codeBuffer = readBits(codeBuffer, count-codeBits);
			codeBits = count;
		}

		final int result = (codeBuffer>>(codeBits-count))&BIT_MASKS[count];
		codeBuffer &= BIT_MASKS[(codeBits-count)];
		codeBits -= count;
		
		return result;
	}
		
	protected void setDimensions(final int width, final int height) {
		this.height = height;
		this.width = width;
	}

	@Override
	public Rectangle decodeTile(final DataChannel stream, 
			final int[] imageData,
			final int clientWidth, final int clientHeight,
			final int serverWidth, final int serverHeight,
			final int tileWidth, final int layer, final int tileX, final int tileY,
			final int tileWidthActual, final int tileHeightActual,
			final PixelFormat tilePixelFormat) throws IOException, ConsoleException {
		
		assert((clientWidth % 16 == 0));
		assert((clientHeight % 16 == 0));
		assert((tileX + tileWidthActual <= clientWidth));
		assert((tileY + tileHeightActual <= clientHeight));
		
		int inputBufferLength;

		this.canvas = imageData;
		setDimensions(clientWidth, clientHeight);
		
		// On a bounded connection the whole payload length is known, so the buffer can take it in
		// a single read.
		if (connection != null) {
			if (!connection.isUnboundedStream()) {
				final long dataLength = connection.getDataLength();
				if (dataLength < 0 || dataLength > Integer.MAX_VALUE) {
					throw new IOException("Invalid data length: " + dataLength);
				}
				inputBufferLength = (int) dataLength;
				streamLimit = inputBufferLength;
			} else {
				inputBufferLength = 0x8000;
				streamLimit = -1;
			}
		} else {
			// Without a connection, only what the channel reports as available is read.
			inputBufferLength = stream.available();
			streamLimit = inputBufferLength;
		}
		
		this.stream = stream;
		
		inputBuffer.init(inputBufferLength);
		
		// reset is skipped if decodeRegion throws.
		Rectangle result = decodeRegion(layer, tileX, tileY, tileWidthActual, tileHeightActual);
		inputBuffer.reset();
		return result;
	}

	protected abstract Rectangle decodeRegion(int layer, int x, int y, int width, int height) throws IOException, ConsoleException;
	
	/**
	 * Only variant 2 carries run lengths; the other variants report -1. A 0 flag bit selects a
	 * 7-bit run (0 to 127), a 1 selects a 10-bit run (0 to 1023).
	 */
	protected final int readRunLength() throws IOException {
		if (variant != 2) {
			return -1;
		}
		
		final int shortRun = takeBits(1);
		if (shortRun == 0) {
			return takeBits(7);
		} else {
			return takeBits(10);
		}
	}
	
	protected final void skipPadding() throws IOException {
		// skip the padding bits before the next byte boundary
		if (variant != 2) {
			return;
		}
		// Bits still buffered, modulo 8, are what remains of the last byte read; taking them
		// aligns the next read to a byte boundary.
		final int bitsPadding = (codeBits + bitCount) % 8;
		takeBits(bitsPadding);
	}
	
	/**
	 * Decodes a prefix code: 0 gives 0 and 10 gives a 6-bit value. 11 gives a 14-bit value for
	 * variant 0 and a 16-bit value otherwise; in that case the all-ones value (0x3FFF or 0xFFFF)
	 * is returned as -1.
	 */
	protected final int readSkipCount() throws IOException {
		if (takeBits(1) == 0) { // small
			return 0;
		} else if (takeBits(1) == 0) { // medium
			return takeBits(6);
		} else if (variant == 0) { // large
			final int value;
			if ((value = takeBits(14)) ==  0x000003FFF) {
				return -1;
			}
			return value;
		} else {
			final int value;
			if ((value = takeBits(16)) == 0x00000FFFF ) {
				return -1;
			}
			return value;
		}
	}
}
