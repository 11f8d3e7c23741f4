/*
 * Reads multi-monitor frame data that arrives in chunks, each prefixed by a 32-bit length. Every
 * read first refills the chunk counter through need(), then takes bytes from the underlying stream
 * and lowers remaining by what it consumed, so a multi-byte value may span two chunks. unread
 * pushes bytes back and adds them to the counter.
 */
package obmevex.impl.rfb.V01_30;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Logger;

import nn.pp.loader.CountingDataInputStream;
import obmevex.impl.rfb.DataChannel;

/**
 * Frame data of a multi-monitor session, which the device sends in chunks: u32 length, then that
 * many bytes. Reads run across chunks; remainder() is what is left of the current one.
 */
public final class DataChannelV01_30 implements DataChannel {
  private final CountingDataInputStream stream;
  private final Logger logger;
  /**
   * Bytes left in the current chunk; 0 means the next read must first fetch a new length.
   */
  private int remaining;

  public DataChannelV01_30(CountingDataInputStream stream, Logger logger) {
    this.stream = stream;
    this.logger = logger;
  }

  private void need() throws IOException {
    // The loop skips zero-length chunks; a negative length ends the read with an IOException.
    while (this.remaining == 0) {
      this.remaining = this.stream.readInt();
      if (this.remaining < 0) {
        throw new IOException("Invalid chunk length " + this.remaining);
      }
    }
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    need();
    // Reads never go past the chunk: with len 100 and remaining 30, the stream is asked for at
    // most 30 bytes.
    int n = this.stream.read(b, off, Math.min(len, this.remaining));
    if (n > 0) {
      this.remaining -= n;
    }
    return n;
  }

  @Override
  public void readFully(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      int n = read(b, off, len);
      // A -1 from the stream means the data ended before len bytes arrived.
      if (n < 0) {
        throw new EOFException();
      }
      off += n;
      len -= n;
    }
  }

  @Override
  public void unread(byte[] b, int off, int len) {
    this.stream.unread(b, off, len);
    this.remaining += len;
  }

  @Override
  public int readUnsignedByte() throws IOException {
    need();
    this.remaining--;
    return this.stream.readUnsignedByte();
  }

  @Override
  public byte readByte() throws IOException {
    return (byte) readUnsignedByte();
  }

  @Override
  public int readInt() throws IOException {
    // Big-endian: bytes 12 34 56 78 give 0x12345678, and each byte passes through need(), so the
    // value may straddle two chunks.
    return readUInt16() << 16 | readUInt16();
  }

  @Override
  public int readShort() throws IOException {
    return readUInt16();
  }

  @Override
  public long readLong() throws IOException {
    // The mask keeps the unsigned range, so 0xFFFFFFFF becomes 4294967295 rather than -1.
    return readInt() & 0xFFFFFFFFL;
  }

  @Override
  public int readUInt16() throws IOException {
    return readUnsignedByte() << 8 | readUnsignedByte();
  }

  @Override
  public int readInt32() throws IOException {
    return readInt();
  }

  @Override
  public void write(byte[] buf, int off, int len) throws IOException {
    // Fills buf from the channel rather than writing anything out.
    readFully(buf, off, len);
  }

  @Override
  public boolean isEmpty() throws IOException {
    return available() == 0;
  }

  @Override
  public int available() throws IOException {
    return Math.min(this.remaining, this.stream.available());
  }

  @Override
  public int getAvailable() {
    return this.remaining;
  }

  @Override
  public boolean isClosed() {
    return false;
  }

  @Override
  public int readPaddingCount() throws IOException {
    return this.remaining;
  }

  @Override
  public int remainder() {
    return this.remaining;
  }

  @Override
  public void skip() throws IOException {
    readUnsignedByte();
  }
}
