package obmevex.impl.rfb;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import nn.pp.obmevex.DeviceController;
import remote.obmevex.impl.RenderView;

/**
 * Frame sink of a session: holds the decoded remote screen in one of the formats of
 * {@link PixelFormat} and hands changed regions to its {@link RenderView}. The buffers are padded
 * to whole 16x16 blocks, so the decoders can write complete macroblocks.
 */
public abstract class PixelFormatBase {

  /** Smoothing mode of a new sink. */
  public static final DeviceController.Mode DEFAULT_MODE = DeviceController.Mode.LOW;

  /** The frame layouts a sink can hold. */
  public static final class PixelFormat {
    /** One int per pixel, 0xAARRGGBB, rows paddedWidth apart. */
    public static final int PACKED = 0;
    /** Separate Y, U and V planes, chroma halved in both directions. */
    public static final int YUV420 = 1;
    /** Separate Y, U and V planes, chroma halved horizontally. */
    public static final int YUV422 = 2;
    /** Separate Y, U and V planes of full size. */
    public static final int YUV444 = 3;

    private PixelFormat() {
    }
  }

  protected final RenderView view;
  protected final Logger logger;
  protected int format = PixelFormat.PACKED;
  protected int paddedWidth;
  protected int paddedHeight;
  private volatile Dimension frameSize = new Dimension();
  private volatile DeviceController.Mode mode = DEFAULT_MODE;

  protected PixelFormatBase(RenderView view, Logger logger) {
    this.view = view;
    this.logger = logger;
  }

  public DeviceController.Mode getMode() {
    return this.mode;
  }

  public void setMode(DeviceController.Mode mode) {
    this.mode = mode;
  }

  /** The {@link PixelFormat} values this sink can hold. */
  public abstract int[] getSupportedFormats();

  public abstract void setPixelFormat(int format);

  /** Clips a changed region to the padded frame and returns the clipped region. */
  public Rectangle updateDirtyRect(Rectangle rect) {
    return rect.intersection(new Rectangle(0, 0, this.paddedWidth, this.paddedHeight));
  }

  /** Sets the frame size; the padded size is rounded up to whole 16x16 blocks. */
  public void setSize(int width, int height) {
    this.frameSize = new Dimension(width, height);
    this.paddedWidth = (width + 15) / 16 * 16;
    this.paddedHeight = (height + 15) / 16 * 16;
  }

  /** The frame size (the remote screen's). */
  public Dimension getFrameSize() {
    return this.frameSize;
  }

  /** Hands the region of the frame to the view. */
  public abstract void fillRect(int x, int y, int width, int height);

  public abstract int[] getPixels();

  public abstract ByteBuffer getBufferY();

  public abstract ByteBuffer getBufferU();

  public abstract ByteBuffer getBufferV();

  public abstract BufferedImage toBufferedImage();

  /** Forgets the frame size; a subclass drops its buffers. */
  public void reset() {
    this.paddedWidth = 0;
    this.paddedHeight = 0;
    this.frameSize = new Dimension();
  }
}
