package obmevex.impl.rfb;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.logging.Logger;

import remote.obmevex.impl.RenderView;

/**
 * Packed frame sink: the decoders write 0xAARRGGBB pixels into an int array whose rows are
 * paddedWidth apart; changed regions are handed to the view as an image backed by that array.
 */
public final class DefaultRfbClient extends PixelFormatBase implements RfbClient {

  private int width;
  private int height;
  private BufferedImage image;
  private int[] pixels;
  /** Changed region not yet handed to the view, or null. */
  private Rectangle dirty;

  public DefaultRfbClient(RenderView view, Logger logger) {
    super(view, logger);
  }

  @Override
  public int[] getSupportedFormats() {
    return new int[] { PixelFormat.PACKED };
  }

  @Override
  public void setPixelFormat(int format) {
    if (format != PixelFormat.PACKED) {
      throw new UnsupportedOperationException();
    }
    this.format = format;
  }

  @Override
  public synchronized void setSize(int width, int height) {
    ReadWriteLock lock = this.view.getLock();
    if (lock != null) {
      lock.writeLock().lock();
    }
    try {
      this.width = width;
      this.height = height;
      super.setSize(width, height);
      this.dirty = null;
      if (this.paddedWidth > 0 && this.paddedHeight > 0) {
        this.image = new BufferedImage(this.paddedWidth, this.paddedHeight, BufferedImage.TYPE_INT_RGB);
        this.pixels = ((DataBufferInt) this.image.getRaster().getDataBuffer()).getData();
      } else {
        this.image = null;
        this.pixels = null;
      }
    } finally {
      if (lock != null) {
        lock.writeLock().unlock();
      }
    }
  }

  @Override
  public void resize(int width, int height) {
    setSize(width, height);
  }

  @Override
  public synchronized Rectangle updateDirtyRect(Rectangle rect) {
    Rectangle r = super.updateDirtyRect(rect);
    if (!r.isEmpty()) {
      this.dirty = this.dirty == null ? new Rectangle(r) : this.dirty.union(r);
    }
    return r;
  }

  @Override
  public void invalidate(Rectangle rect) {
    updateDirtyRect(rect);
  }

  @Override
  public void fillRect(int x, int y, int width, int height) {
    BufferedImage image;
    synchronized (this) {
      image = this.image;
      if (image == null) {
        return;
      }
      if (this.dirty != null && new Rectangle(x, y, width, height).contains(this.dirty)) {
        this.dirty = null;
      }
    }
    this.view.drawRegion(image, x, y, width, height);
  }

  /**
   * Hands the changed part of the region to the view; nothing is drawn when no part of it
   * changed.
   */
  @Override
  public void flush(int x, int y, int width, int height) {
    Rectangle r;
    synchronized (this) {
      if (this.dirty == null) {
        return;
      }
      r = this.dirty.intersection(new Rectangle(x, y, width, height));
    }
    if (!r.isEmpty()) {
      fillRect(r.x, r.y, r.width, r.height);
    }
  }

  @Override
  public int[] getPixels() {
    return this.pixels;
  }

  /** A packed frame has no Y plane. */
  @Override
  public ByteBuffer getBufferY() {
    return null;
  }

  /** A packed frame has no U plane. */
  @Override
  public ByteBuffer getBufferU() {
    return null;
  }

  /** A packed frame has no V plane. */
  @Override
  public ByteBuffer getBufferV() {
    return null;
  }

  /** A copy of the visible frame, or null before the size is set. */
  @Override
  public synchronized BufferedImage toBufferedImage() {
    if (this.image == null || this.width <= 0 || this.height <= 0) {
      return null;
    }
    BufferedImage copy = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
    Graphics g = copy.getGraphics();
    g.drawImage(this.image, 0, 0, null);
    g.dispose();
    return copy;
  }

  @Override
  public synchronized void reset() {
    this.image = null;
    this.pixels = null;
    this.dirty = null;
    this.width = 0;
    this.height = 0;
    super.reset();
  }
}
