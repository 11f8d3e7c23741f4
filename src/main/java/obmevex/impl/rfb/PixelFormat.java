/*
 * Describes a pixel layout: bits per pixel, depth, byte order, and for each colour channel a
 * maximum value and a bit shift. obtain builds a format from these ten values and returns the
 * matching shared instance if one of the three predefined formats has the same values. Otherwise
 * it returns the newly built object.
 */
package obmevex.impl.rfb;

public final class PixelFormat {
  public int bitsPerPixel;
  public int depth;
  public boolean trueColour;
  public boolean bigEndian;
  public int redMax;
  public int greenMax;
  public int blueMax;
  public int redShift;
  public int greenShift;
  public int blueShift;

  private PixelFormat(int bitsPerPixel, int depth, boolean trueColor, boolean bigEndian,
      int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) {
    this.bitsPerPixel = bitsPerPixel;
    this.depth = depth;
    this.trueColour = trueColor;
    this.bigEndian = bigEndian;
    this.redMax = redMax;
    this.greenMax = greenMax;
    this.blueMax = blueMax;
    this.redShift = redShift;
    this.greenShift = greenShift;
    this.blueShift = blueShift;
  }

  /**
   * Each channel takes the bits from its shift up to its shift plus the width of its max. Here
   * that is 8 bits per channel at bits 16, 8 and 0. In FORMAT_16BPP, 31, 63 and 31 at shifts 11, 5
   * and 0 give a 5-6-5 split. In FORMAT_8BPP, red sits in bits 0–2, green in bits 3–5 and blue in
   * bits 6–7.
   */
  public static PixelFormat FORMAT_32BPP = new PixelFormat(32, 24, true, true, 255, 255, 255, 16, 8, 0);
  public static PixelFormat FORMAT_16BPP = new PixelFormat(16, 16, true, true, 31, 63, 31, 11, 5, 0);
  public static PixelFormat FORMAT_8BPP = new PixelFormat(8, 8, true, true, 7, 7, 3, 0, 3, 6);
  /**
   * obtain may return one of these shared objects, so a field written through its result is seen
   * by every other holder of that format.
   */
  private static PixelFormat KNOWN_FORMATS[] = {FORMAT_32BPP, FORMAT_16BPP, FORMAT_8BPP,};

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof PixelFormat)) {
      return false;
    } else {
      final PixelFormat fmt = (PixelFormat) o;
      // Equality requires all ten fields to match; the identity of the object is not compared.
      return fmt.bitsPerPixel == bitsPerPixel && fmt.depth == depth && fmt.trueColour == trueColour && fmt.bigEndian == bigEndian
        && fmt.redMax == redMax && fmt.greenMax == greenMax && fmt.blueMax == blueMax && fmt.redShift == redShift
        && fmt.greenShift == greenShift && fmt.blueShift == blueShift;
    }
  }

  @Override
  public final int hashCode() {
    return super.hashCode();
  }

  public static PixelFormat obtain(int bitsPerPixels, int depth, boolean trueColor, boolean bigEndian,
          int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) {
    // Example: obtain(16, 16, true, true, 31, 63, 31, 11, 5, 0) equals FORMAT_16BPP, so that
    // shared instance is returned and this test object is discarded.
    PixelFormat test = new PixelFormat(bitsPerPixels, depth, trueColor, bigEndian,
        redMax, greenMax, blueMax, redShift, greenShift, blueShift);
    for (int i = 0; i < KNOWN_FORMATS.length; i++) {
      final PixelFormat fmt = KNOWN_FORMATS[i];
      if (fmt.equals(test)) {
        return fmt;
      }
    }
    return test;
  }
}
