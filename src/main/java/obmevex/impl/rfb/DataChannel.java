package obmevex.impl.rfb;

import java.io.IOException;

/**
 * Source of the framebuffer update data. The decoders read from it and hand read-ahead bytes back
 * with unread; chunked channels also report the chunk remainder and padding.
 */
public interface DataChannel {

  int read(byte[] b) throws IOException;

  int read(byte[] b, int off, int len) throws IOException;

  void readFully(byte[] b, int off, int len) throws IOException;

  /** Pushes bytes back in front of the data not yet read. */
  void unread(byte[] b, int off, int len);

  int readUnsignedByte() throws IOException;

  byte readByte() throws IOException;

  int readInt() throws IOException;

  int readShort() throws IOException;

  long readLong() throws IOException;

  int readUInt16() throws IOException;

  int readInt32() throws IOException;

  /** Fills buf from off with len bytes of the channel, as readFully does; a channel only reads. */
  void write(byte[] buf, int off, int len) throws IOException;

  /** True when no byte can be read without blocking. */
  boolean isEmpty() throws IOException;

  /** Bytes that can be read without blocking. */
  int available() throws IOException;

  /** The owning handler's count of available bytes. */
  int getAvailable();

  boolean isClosed();

  int readPaddingCount() throws IOException;

  /** Bytes left in the current chunk. */
  int remainder();

  /** Skips one byte. */
  void skip() throws IOException;
}
