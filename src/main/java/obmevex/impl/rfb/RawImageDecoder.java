package obmevex.impl.rfb;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.loader.BitInputStream;
import nn.pp.obmevex.DeviceController.Mode;
import nn.pp.obmevex.RawFrame;
import remote.obmevex.impl.MemoryDisplay;
import nn.pp.obmevex.impl.rfb.img.YuvRgbConverter;

/**
 * Decode raw remote frame buffer data into a buffered image.
 *
 */
public final class RawImageDecoder {

  /** Create a new image decoder, with specific raw data settings. */
  public RawImageDecoder(int colorFormat, int width, int height, byte[] data) {

    // transcode color format
    RawFrame.Filter rawColorFormat;
    // Only codes 0 and 1 are accepted; any other value throws IllegalArgumentException before a
    // frame is created.
    switch (colorFormat) {
    case 0: // RGB24
      rawColorFormat = RawFrame.Filter.RGB24;
      break;
    case 1: // YCbCr 4:2:0
      rawColorFormat = RawFrame.Filter.YCBCR420;
      break;
    default:
      throw new IllegalArgumentException();
    }
    this.frame = new RawFrame(rawColorFormat, new Dimension(width, height), data);
  }

  /** Sets the blend flag of the shared YCbCr to RGB converter. */
  public static void setBlendEnabled(boolean flag) {
    // The converter is static, so this changes decoding for every decoder, including images that
    // have not been lazily decoded yet.
    converter.setBlendEnabled(flag);
  }

  /** Sets the level of the shared YCbCr to RGB converter. */
  public static void setConverterLevel(int level) {
    converter.setLevel(level);
  }

  /** Returns this image decoder's unencoded, raw frame data. */
  public final RawFrame getFrame() {
    return frame;
  }

  /** Return the actual, decoded image data. */
  public final BufferedImage getImage(Logger logger) {
    // A failed decode returns null and leaves the cache empty, so the next call tries again.
    if (image == null) {
      image = decode(logger);
    }
    return image;
  }

  /**
   * Returns null when the data is too short, the format is unsupported or any exception occurs;
   * errors are logged, never thrown.
   */
  private BufferedImage decode(Logger logger) {
    try {
      MemoryDisplay display = new MemoryDisplay();
      final int w = frame.size.width;
      final int h = frame.size.height;

      // client that renders the pixels into the display
      RfbClient client = new DefaultRfbClient(display, logger);
      client.setMode(Mode.NONE);
      client.resize(w, h);
      display.setSize(frame.size);

      // pixel buffer the decoded colors are written to
      int rgb[] = client.getPixels();

      switch (frame.filter) {
      case RGB24:
        // give up if the data does not cover the whole image
        if (frame.data.length < w * h * 3) {
          logger.log(Level.INFO, "Not enough raw data for color format: " + frame.filter);
          return null;
        }
        // special handling of 24-bit colors
        int inIdx = 0;
        int rgbIdx = 0;
        // Tiles are stored one after another, 16x16 each. After iw tiles the index has moved w
        // pixels, and mod adds the other 15 rows. For w=32: 32 + 480 = 512 = 16 rows.
        int iw = w / 16;
        int ix = 0;
        int mod = w * 15;
        for (int iy = 0; iy < h; iy += 16) {
          for (int ix2 = 0; ix2 < w; ix2 += 16) {

            // start a new tile row
            if (ix == iw) {
              ix = 0;
              rgbIdx += mod;
            }

            // read response into internal 16x16 bitmap
            int pixels[] = new int[256];
            int pixIdx = 0;
            for (int p = 0; p < 256; p++) {
              byte vr = frame.data[inIdx++];
              byte vg = frame.data[inIdx++];
              byte vb = frame.data[inIdx++];
              // Opaque ARGB: alpha is forced to 255 and each byte is masked to avoid sign
              // extension.
              pixels[pixIdx++] = 255 << 24 | (vr & 0xFF) << 16 | (vg & 0xFF) << 8 | vb & 0xFF;
            }

            // and copy the tile rows into the image data
            for (int by = 0; by < 16; by++) {
              System.arraycopy(pixels, by << 4, rgb, rgbIdx + by * w, 16);
            }

            rgbIdx += 16;
            ix++;
          }
        }
        break;
      case YCBCR420:
        // give up if the data does not cover the whole image
        if (frame.data.length < w * h * 3 / 2) {
          logger.log(Level.INFO, "Not enough raw data for color format: " + frame.filter);
          return null;
        }

        final BitInputStream bis = new BitInputStream(new ByteArrayInputStream(frame.data));

        final int blocks = w * h / 256;
        final byte[] y = new byte[w * h];
        final byte[] cb = new byte[w * h / 4];
        final byte[] cr = new byte[w * h / 4];
        final byte[] empty = new byte[blocks];

        // Blocks that are never written keep these chroma values and zero luma.
        final int stdCr = -128;
        final int stdCb = -128;
        java.util.Arrays.fill(cb, (byte) stdCb);
        java.util.Arrays.fill(cr, (byte) stdCr);

        // 16x16 luma tile, 8x8 chroma tiles and the luma/chroma plane offsets
        byte cbTile[];
        byte crTile[];
        byte yTile[];
        int yOff = 0, cOff = 0;

        iw = w / 16;
        ix = 0;
        mod = w * 15;
        // The chroma planes are w/2 wide. After a tile row cOff has moved w/2, and icMod adds 7
        // more chroma rows, 8 in all.
        int icMod = 7 * (w / 2);

        int runLength = readRunLength(bis);

        int emptyIdx = 0;
        for (int iy = 0; iy < h; iy += 16) {
          int ix2;
          // A negative run length is the end marker; it stops this row, and the break below ends
          // the frame.
          for (ix2 = 0; ix2 < w && runLength >= 0; ix2 += 16) {

            // skip the blocks of the current run
            if (runLength > 0) {
              if (ix == iw) {
                ix = 0;
                yOff += mod;
                cOff += icMod;
              }
              yOff += 16;
              cOff += 8;
              ix++;
              runLength--;
              empty[emptyIdx] = 1; // mark the block as skipped
            } else {

              // start a new tile row
              if (ix == iw) {
                ix = 0;
                yOff += mod;
                cOff += icMod;
              }

              // read response into a 16x16 luma tile and one 8x8 tile for each chroma plane
              yTile = new byte[16 * 16];
              cbTile = new byte[8 * 8];
              crTile = new byte[8 * 8];
              int yIdx = 0;
              int cIdx = 0;

              // each pair of luma rows: the first row plain, the second one interleaved with
              // the Cb and Cr samples
              for (int by = 0; by < 8; by++) {
                for (int bx = 0; bx < 16; bx++) {
                  yTile[yIdx++] = (byte) bis.read();
                }

                for (int bx = 0; bx < 8; bx++) {
                  yTile[yIdx++] = (byte) bis.read();
                  // Chroma bytes are shifted down by 128 before they are stored.
                  cbTile[cIdx] = (byte) (bis.read() - 128);
                  yTile[yIdx++] = (byte) bis.read();
                  crTile[cIdx++] = (byte) (bis.read() - 128);
                }
              }

              // at this point, yIdx == 256 and cIdx == 64

              // then, we copy the tiles into the image planes
              for (int tRow = 0; tRow < 16; tRow++) {
                System.arraycopy(yTile, tRow << 4, y, yOff + tRow * w, 16);
              }
              for (int cRow = 0; cRow < 8; cRow++) {
                // (cRow << 4) / 2 equals cRow * 8, the start of row cRow in the 8x8 tile.
                System.arraycopy(cbTile, (cRow << 4) / 2, cb, cOff + cRow * w / 2, 8);
              }
              for (int cRow = 0; cRow < 8; cRow++) {
                System.arraycopy(crTile, (cRow << 4) / 2, cr, cOff + cRow * w / 2, 8);
              }

              yOff += 16;
              cOff += 8;
              ix++;

              // next block..
              runLength = readRunLength(bis);
            }

            emptyIdx++;
          }

          if (runLength < 0) {
            break;
          }
        }

        // Blocks after the end marker were never visited and also count as skipped.
        java.util.Arrays.fill(empty, emptyIdx, blocks, (byte) 1);

        // convert the YCbCr planes to RGB
        converter.convertYuv420ToRgb(rgb, w, h, 0, 0, w, h, w, y, 0, cb, 0, cr, 0, empty);
        break;
      default:
        logger.log(Level.INFO, "Unsupported color format: " + frame.filter);
        return null;
      }
      client.invalidate(new Rectangle(0, 0, frame.size.width, frame.size.height));
      client.flush(0, 0, frame.size.width, frame.size.height);

      // and capture the rendered image
      return display.captureImage(null);
    } catch (Exception ex) {
      logger.log(Level.WARNING, "Error decoding raw image data", ex);
      return null;
    }
  }

  /** Reads the length of a run of skipped blocks; returns -1 for the end marker. */
  private static int readRunLength(BitInputStream bis) throws IOException {
    int i = 0;
    // Prefix code: 0 means no skip. 10 is followed by a 6-bit count (0 to 63). 11 is followed by a
    // 14-bit count, where all ones (0x3FFF) is the end marker and yields -1.
    if (bis.readBits(1) == 0) {
      return 0;
    }
    if (bis.readBits(1) == 0) {
      return bis.readBits(6);
    }
    return (i = bis.readBits(14)) != 0x3FFF ? i : -1;
  }

  /** The associated raw frame. */
  private RawFrame frame;

  /** Cached image data. */
  private BufferedImage image = null;

  /** The luma/CbCr to RGB converter, used for lazy image retrieval. */
  private static YuvRgbConverter converter = new YuvRgbConverter();
}
