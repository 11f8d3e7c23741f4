/*
 * Reads big-endian primitives and length-prefixed modified UTF-8 strings, keeps a running count of
 * the bytes handed to callers, and lets callers push bytes back. Every read first drains the
 * pushed-back range buffer[bufferPos..bufferLimit) and only then falls through to the wrapped
 * stream; only unread fills that buffer. Successful reads add to the count under the instance
 * lock, and unread subtracts from it. consumeCount hands the count over and resets it to zero.
 */
package nn.pp.loader;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public final class CountingDataInputStream extends FilterInputStream {
    /**
     * Bytes delivered to callers since the last consumeCount, reduced by unread; it is read and
     * changed only while holding this object's monitor.
     */
    private int consumed;

    public CountingDataInputStream(InputStream in) {
        super(in);
        // Field initializers run after super(in) but before this body, so these assignments
        // replace the zero defaults declared below and the buffer starts at 64 KiB.
        this.bufferSize = 65536;
        this.buffer = new byte[this.bufferSize];
    }

    /**
     * Pushed-back bytes live in buffer from bufferPos up to bufferLimit; the range is empty when
     * the two are equal, and bufferSize tracks the array length.
     */
    private int bufferSize = 0;
    private int bufferLimit = 0;
    private byte[] buffer = null;
    private int bufferPos = 0;

    /**
     * Returns the next pushed-back byte as 0..255, or delegates to the wrapped stream, which
     * yields -1 at end. It never counts, so each public caller adds its own count.
     */
    private final int readSingleByte() throws IOException {
        int unreadByteCount = this.bufferLimit - this.bufferPos;
        if (unreadByteCount <= 0) {
            return this.in.read();
        }
        // Masking keeps a 0xFF byte at 255 instead of -1, which callers would take for end of
        // stream.
        return this.buffer[this.bufferPos++] & 0xFF;
    }

    /**
     * Serves from pushed-back bytes or from the stream, never both in one call. With 3 bytes
     * pending and len 10 it returns 3 and the next call reads the stream, so results may be short
     * and readFully loops.
     */
    private final int readBuffered(byte[] b, int off, int len) throws IOException {
        int unreadByteCount = this.bufferLimit - this.bufferPos;
        if (unreadByteCount <= 0) {
            return this.in.read(b, off, len);
        }

        int n = Math.min(len, unreadByteCount);
        System.arraycopy(this.buffer, this.bufferPos, b, off, n);
        this.bufferPos += n;
        return n;
    }

    // Pushes bytes back in front of any still-buffered data
    public final void unread(byte[] data, int offset, int length) {
        // A length of zero changes nothing. Otherwise the count drops by length but not below
        // zero, so a count of 5 with 8 bytes unread gives 0. Pending bytes shift right by length
        // and the new bytes go in front, with the array grown to fit exactly when needed. With 10
        // bytes pending at bufferPos 4 and 3 bytes unread, the pending bytes move to indices
        // 3..12, the new ones fill 0..2, and the range becomes 0..13.
        if (length == 0) {
            return;
        }

        synchronized (this) {
            if (this.consumed - length > 0) {
                this.consumed -= length;
            } else {
                this.consumed = 0;
            }
        }

        int unreadByteCount = this.bufferLimit - this.bufferPos;
        if (unreadByteCount > 0) {
            if (unreadByteCount + length > this.bufferSize) {
                this.bufferSize = (unreadByteCount + length);
                byte[] buffer = new byte[this.bufferSize];
                System.arraycopy(this.buffer, this.bufferPos, buffer, length, unreadByteCount);
                this.buffer = buffer;
            } else {
                // Source and target overlap here; System.arraycopy copies as if through a
                // temporary array, so shifting right in place does not clobber bytes not yet
                // moved.
                System.arraycopy(this.buffer, this.bufferPos, this.buffer, length, unreadByteCount);
            }
        } else if (length > this.bufferSize) {
            this.bufferSize = length;
            this.buffer = new byte[this.bufferSize];
        }

        this.bufferPos = 0;
        this.bufferLimit = (unreadByteCount + length);
        // The bytes are copied, so the caller may reuse its data array after this returns.
        System.arraycopy(data, offset, this.buffer, this.bufferPos, length);
    }

    /**
     * Routes through the three-argument read so the count is updated in one place.
     */
    @Override
    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * A -1 end-of-stream result adds nothing to the count because of the max with zero.
     */
    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        int n = readBuffered(b, off, len);
        synchronized (this) {
            this.consumed += Math.max(n, 0);
        }
        return n;
    }

    @Override
    public final int read() throws IOException {
        int n = readSingleByte();
        synchronized (this) {
            this.consumed += n < 0 ? 0 : 1;
        }
        return n;
    }

    public final void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    /**
     * Loops until len bytes have arrived, taking pushed-back bytes first and then the stream; end
     * of stream before that throws EOFException. The count grows by len only after the whole read
     * succeeds, and a len of 0 returns at once with no change.
     */
    public final void readFully(byte[] b, int off, int len) throws IOException {
        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }
        int n = 0;
        while (n < len) {
            int count = readBuffered(b, off + n, len - n);
            if (count < 0) {
                throw new EOFException();
            }
            n += count;
        }
        synchronized (this) {
            this.consumed += len;
        }
    }

    /**
     * Any non-zero byte reads as true.
     */
    public final boolean readBoolean() throws IOException {
        int ch = readSingleByte();
        if (ch < 0) {
            throw new EOFException();
        }
        synchronized (this) {
            this.consumed += 1;
        }
        return ch != 0;
    }

    public final byte readByte() throws IOException {
        int ch = readSingleByte();
        if (ch < 0) {
            throw new EOFException();
        }
        synchronized (this) {
            this.consumed += 1;
        }
        return (byte) ch;
    }

    public final int readUnsignedByte() throws IOException {
        int ch = readSingleByte();
        if (ch < 0) {
            throw new EOFException();
        }
        synchronized (this) {
            this.consumed += 1;
        }
        return ch;
    }

    /**
     * Big-endian. Any -1 among the bytes makes the OR negative, since valid bytes are 0..255.
     * Bytes 0xFF 0xFE give 65534, which the cast turns into -2.
     */
    public final short readShort() throws IOException {
        int ch1 = readSingleByte();
        int ch2 = readSingleByte();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        synchronized (this) {
            this.consumed += 2;
        }
        return (short) ((ch1 << 8) + ch2);
    }

    /**
     * Same layout as readShort but without the cast, so the result stays in 0..65535.
     */
    public final int readUnsignedShort() throws IOException {
        int ch1 = readSingleByte();
        int ch2 = readSingleByte();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        synchronized (this) {
            this.consumed += 2;
        }
        return (ch1 << 8) + ch2;
    }

    /**
     * Three bytes, big-endian and unsigned, in the range 0..16777215: 0x01 0x02 0x03 gives 65536 +
     * 512 + 3 = 66051.
     */
    public final int readInt24() throws IOException {
        int ch1 = readSingleByte();
        int ch2 = readSingleByte();
        int ch3 = readSingleByte();
        if ((ch1 | ch2 | ch3) < 0) {
            throw new EOFException();
        }
        synchronized (this) {
            this.consumed += 3;
        }
        return (ch1 << 16) + (ch2 << 8) + ch3;
    }

    /**
     * The shifted parts share no bits, so adding equals OR-ing. A first byte of 0x80 or more lands
     * in the sign bit and the result is negative.
     */
    public final int readInt() throws IOException {
        int ch1 = readSingleByte();
        int ch2 = readSingleByte();
        int ch3 = readSingleByte();
        int ch4 = readSingleByte();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        synchronized (this) {
            this.consumed += 4;
        }
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
    }

    /**
     * Bytes are held as long so shifts of 32 and more are not taken modulo 32, as they would be on
     * int.
     */
    public final long readLong() throws IOException {
        long ll1 = readSingleByte();
        long ll2 = readSingleByte();
        long ll3 = readSingleByte();
        long ll4 = readSingleByte();
        long ll5 = readSingleByte();
        long ll6 = readSingleByte();
        long ll7 = readSingleByte();
        long ll8 = readSingleByte();
        if ((ll1 | ll2 | ll3 | ll4 | ll5 | ll6 | ll7 | ll8) < 0L) {
            throw new EOFException();
        }
        synchronized (this) {
            this.consumed += 8;
        }
        return (ll1 << 56) + (ll2 << 48) + (ll3 << 40) + (ll4 << 32) + (ll5 << 24) + (ll6 << 16) + (ll7 << 8) + ll8;
    }

    /**
     * Long arithmetic keeps 0xFF 0xFF 0xFF 0xFF at 4294967295 instead of wrapping to -1.
     */
    public final long readUnsignedInt() throws IOException {
        long ll1 = readSingleByte();
        long ll2 = readSingleByte();
        long ll3 = readSingleByte();
        long ll4 = readSingleByte();
        if ((ll1 | ll2 | ll3 | ll4) < 0L) {
            throw new EOFException();
        }
        synchronized (this) {
            this.consumed += 4;
        }
        return (ll1 << 24) + (ll2 << 16) + (ll3 << 8) + ll4;
    }

    /**
     * Decodes the DataInput modified UTF-8 form: a two-byte length giving the byte count, not the
     * char count, then one-, two- or three-byte sequences. The count grows by 2 for the length and
     * by utflen for the body.
     */
    public final String readUtf() throws IOException {
        int utflen = readUnsignedShort();
        StringBuffer str = new StringBuffer(utflen);
        byte[] bytearr = new byte[utflen];

        int i = 0;
        int char2 = 0;
        int char3 = 0;

        readFully(bytearr, 0, utflen);
        while (i < utflen) {
            int c = bytearr[i] & 0xFF;
            // The top four bits of the lead byte pick the sequence length. Nibbles 8 to 11 (a
            // continuation byte in lead position) and 15 throw UTFDataFormatException.
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    i++;
                    str.append((char) c);
                    break;
                case 12:
                case 13:
                    i += 2;
                    // A sequence running past the end of the body is malformed.
                    if (i > utflen) {
                        throw new UTFDataFormatException();
                    }
                    // The byte is sign-extended, but the 0xC0 mask looks only at the top two bits,
                    // which must be 10 for a continuation byte.
                    char2 = bytearr[i - 1];
                    if ((char2 & 0xC0) != 128) {
                        throw new UTFDataFormatException();
                    }
                    // For 0xC3 0xA9: (0x03 << 6) | 0x29 = 192 + 41 = 233, which is U+00E9.
                    str.append((char) ((c & 0x1F) << 6 | char2 & 0x3F));
                    break;
                case 14:
                    i += 3;
                    if (i > utflen) {
                        throw new UTFDataFormatException();
                    }
                    char2 = bytearr[i - 2];
                    char3 = bytearr[i - 1];
                    if (((char2 & 0xC0) != 128) || ((char3 & 0xC0) != 128)) {
                        throw new UTFDataFormatException();
                    }
                    str.append((char) ((c & 0xF) << 12 | (char2 & 0x3F) << 6 | (char3 & 0x3F)));
                    break;
                case 11:
                default:
                    throw new UTFDataFormatException();
            }
        }
        return new String(str);
    }

    /**
     * The value is captured for return before the finally block zeroes the field, and both happen
     * under the lock, so no read's count can fall between them.
     */
    public final synchronized int consumeCount() {
        try {
            return this.consumed;
        } finally {
            this.consumed = 0;
        }
    }

    /**
     * Counts the bytes pushed back by unread as well as those the stream has.
     */
    @Override
    public final int available() throws IOException {
        return Math.max(this.bufferLimit - this.bufferPos, 0) + this.in.available();
    }

    /**
     * Throws EOFException at end of stream and counts the byte, as readUnsignedByte does.
     */
    public final void skipByte() throws IOException {
        readUnsignedByte();
    }

    /**
     * The methods from here on are alternate names that delegate unchanged, with the same counting
     * and end-of-stream rules.
     */
    public final int readUInt8() throws IOException {
        return readUnsignedByte();
    }

    public final int readUInt16() throws IOException {
        return readUnsignedShort();
    }

    public final long readUInt32() throws IOException {
        return readUnsignedInt();
    }

    public final int readInt32() throws IOException {
        return readInt();
    }

    public final void readBytes(byte[] b) throws IOException {
        readFully(b);
    }

    public final void readBytes(byte[] b, int off, int len) throws IOException {
        readFully(b, off, len);
    }
}
