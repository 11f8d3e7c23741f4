/*
 * Presents a counting data input stream as a DataChannel for an RfbHandler. Each read call, along
 * with unread, isEmpty and available, is passed straight to the wrapped stream. getAvailable asks
 * the owning handler instead of the stream. The stream is not split into chunks, so the chunk
 * padding and remainder queries always return zero.
 */
package obmevex.impl.rfb;

import java.io.IOException;

import nn.pp.loader.CountingDataInputStream;

/**
 * Adapts a counting data input stream to the {@link DataChannel} interface.
 */
public final class InputStreamAdapter implements DataChannel {

  public InputStreamAdapter(RfbHandler owner, CountingDataInputStream input) {
    this.stream = input;
    this.owner = owner;
  }

  @Override
  public final void readFully(byte[] localData, int off, int len) throws IOException {
    this.stream.readFully(localData, off, len);
  }

  @Override
  public final void unread(byte[] localData, int off, int len) {
    this.stream.unread(localData, off, len);
  }

  @Override
  public final int read(byte[] localData) throws IOException {
    return this.stream.read(localData);
  }

  @Override
  public final int read(byte b[], int off, int len) throws IOException {
    return this.stream.read(b, off, len);
  }

  @Override
  public final int readUnsignedByte() throws IOException {
    return this.stream.readUnsignedByte();
  }

  @Override
  public final void write(byte[] buf, int off, int len) throws IOException {
    this.stream.readFully(buf, off, len);
  }

  @Override
  public final byte readByte() throws IOException {
    return this.stream.readByte();
  }

  @Override
  public final int readInt() throws IOException {
    return this.stream.readInt();
  }

  @Override
  public final int readShort() throws IOException {
    return this.stream.readUnsignedShort();
  }

  @Override
  public final long readLong() throws IOException {
    return this.stream.readUnsignedInt();
  }

  @Override
  public final int readUInt16() throws IOException {
    return this.stream.readUnsignedShort();
  }

  @Override
  public final int readInt32() throws IOException {
    return this.stream.readInt();
  }

  @Override
  public final boolean isEmpty() throws IOException {
    // True when the stream reports zero or fewer bytes available, so it depends on the same
    // estimate that available() returns.
    return this.stream.available() <= 0;
  }

  @Override
  public final int available() throws IOException {
    return this.stream.available();
  }
  
  @Override
  public final boolean isClosed() {
    // The adapter keeps no closed state of its own, so this is always false, even after the
    // wrapped stream has been closed.
    return false;
  }

  /**
   * Unlike available(), this count comes from the owning handler rather than from the wrapped
   * stream, so the two values can differ.
   */
  @Override
  public final int getAvailable() {
    return this.owner.available();
  }

  /**
   * A plain stream is not cut into chunks, so it has no chunk padding.
   */
  @Override
  public final int readPaddingCount() {
    return 0;
  }

  /**
   * Nothing is left of a chunk on a plain stream.
   */
  @Override
  public final int remainder() {
    return 0;
  }

  @Override
  public final void skip() throws IOException {
    // Reads exactly one byte and throws it away, consuming it from the wrapped stream.
    this.stream.readUnsignedByte();
  }

  /**
   * Both fields are set only by the constructor.
   */
  private CountingDataInputStream stream;
  private RfbHandler owner;
}
