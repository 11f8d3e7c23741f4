/*
 * Decodes DCT-coded framebuffer regions and paints them as RGB. Huffman-coded 8x8 blocks are
 * dequantized and inverse transformed into separate Y, Cb and Cr byte planes, which a
 * YuvRgbConverter then writes into the canvas. The constructor builds four 65536-entry Huffman
 * lookup tables. decodeRegion picks the quantization from its flags and walks 16x16 macroblocks,
 * passing over the runs the stream says to skip. It decodes six blocks per coded macroblock
 * through decodeBlock and IdctTransform.inverseDctToPixels. decodeBlock and receiveExtend share
 * the bit reader state codeBuffer and codeBits, and setDimensions must run before decodeRegion
 * because it allocates the planes, coefficients and block flags.
 */
package nn.pp.obmevex.impl.rfb.img.hive;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.text.Localization;
import obmevex.impl.rfb.RfbHandler;
import nn.pp.obmevex.impl.rfb.img.YuvRgbConverter;
import obmevex.impl.rfb.img.hive.ImageDecoder;

/**
 * Subclasses can pass a variant and override the sampling and block-count getters; within this
 * class the variant only decides whether DC prediction restarts at every macroblock.
 */
public class DctDecoder extends ImageDecoder
{

  /**
   * Receives the level and blend settings and does the final YUV to RGB step at the end of
   * decodeRegion; reset clears its rows and then drops it.
   */
  protected YuvRgbConverter colorConverter = new YuvRgbConverter();

  /**
   * The setting is only forwarded; this decoder keeps no copy of it.
   */
  @Override
  public final void setLevel( final int level )
  {
    colorConverter.setLevel( level );
  }

  /**
   * Forwarded to the converter like setLevel, with no state kept here.
   */
  @Override
  public final void setBlendEnabled( final boolean blend )
  {
    colorConverter.setBlendEnabled( blend );
  }

  /**
   * One slot of a 16-bit Huffman lookup: indexing with the next 16 stream bits gives the decoded
   * symbol and how many of those 16 bits were not part of its code. All fields start at -1 so
   * buildHuffmanLookup can tell which slots a code has already claimed.
   */
  public final class HuffmanEntry
  {

    /**
     * Bit length of the value that follows the code, taken from the low nibble of the symbol
     * index; for AC entries 0 together with zeroRun 0 is the end of block.
     */
    public byte valueBits = -1;
    /**
     * Count of zero coefficients to pass before the value, taken from the high nibble of the
     * symbol index.
     */
    public byte zeroRun = -1;
    /**
     * 16 minus the code length: how many bits of the 16-bit window belong to the data after the
     * code.
     */
    public byte spareBits = -1;
    /**
     * Those trailing bits of the window, carried into codeBuffer by decodeBlock so they are not
     * read from the stream a second time.
     */
    public short code = -1;
  }


  /**
   * Builds what every region needs, independent of the frame size. That is the IDCT, whose
   * constructor fills the shared clamp table, a copy of the zigzag order, and four lookup tables
   * of 65536 entries each, so a 16-bit window indexes them directly.
   */
  protected DctDecoder( final Logger l, final RfbHandler renderer, final int variant )
  {
    // The variant handed to the superclass is read back by isSubsampled.
    super( l, renderer, variant );

    idct = new IdctTransform();

    // zigzagOrder maps a scan position to the row-major coefficient index that both the IDCT and
    // the quant tables use.
    zigzagOrder = new int[64];
    for( int i = 0; i < 64; i++ )
      zigzagOrder[i] = ZIGZAG_ORDER[i];

    lumaDcTable = new HuffmanEntry[65536];
    chromaDcTable = new HuffmanEntry[65536];
    lumaAcTable = new HuffmanEntry[65536];
    chromaAcTable = new HuffmanEntry[65536];

    // Every slot needs its own object first, because buildHuffmanLookup writes into the slots in
    // place.
    for( int i = 0; i < 65536; i++ )
    {
      lumaDcTable[i] = new HuffmanEntry();
      chromaDcTable[i] = new HuffmanEntry();
      lumaAcTable[i] = new HuffmanEntry();
      chromaAcTable[i] = new HuffmanEntry();
    }

    // Luma and chroma blocks use separate DC and AC tables; the count passed is the full array
    // length, including the zero-length entries that claim nothing.
    buildHuffmanLookup( lumaDcTable, HuffmanTables.DC_LUMA, HuffmanTables.DC_LUMA.length );
    buildHuffmanLookup( chromaDcTable, HuffmanTables.DC_CHROMA, HuffmanTables.DC_CHROMA.length );
    buildHuffmanLookup( lumaAcTable, HuffmanTables.AC_LUMA, HuffmanTables.AC_LUMA.length );
    buildHuffmanLookup( chromaAcTable, HuffmanTables.AC_CHROMA, HuffmanTables.AC_CHROMA.length );
  }

  /**
   * Variant 0 keeps DC prediction running across macroblocks within a region.
   */
  public DctDecoder( final Logger l, final RfbHandler renderer )
  {
    this( l, renderer, 0 );
  }


  /**
   * Drops every table and buffer; clearRows has to run before colorConverter is nulled since it is
   * called on that object. Decoding needs a new decoder after this, since only the constructor
   * builds the Huffman tables and the IDCT.
   */
  @Override
  public final void reset()
  {

    zigzagOrder = null;
    outputY = null;
    outputCb = null;
    outputCr = null;
    lumaDcTable = null;
    chromaDcTable = null;
    lumaAcTable = null;
    chromaAcTable = null;
    lumaQuant = null;
    chromaQuant = null;
    idct = null;
    inputBuffer = null;
    coeffs = null;
    blockFlags = null;
    colorConverter.clearRows();
    colorConverter = null;
  }

  // Fills a 16 bit lookup table: every code is placed left aligned, the gaps are
  // filled with the entry of the preceding code.
  private static void buildHuffmanLookup( final HuffmanEntry[] lookup, final HuffmanTables.HuffmanCode[] codes, final int count )
  {
    // Values of the most recently claimed slot, copied forward into unclaimed slots during the
    // second pass.
    byte valueBits = 0;
    byte zeroRun = 0;
    byte spareBits = 0;
    // The array position is the symbol: low nibble is the value size and high nibble the zero run,
    // so AC index 33 (0x21) means two zeros followed by a 1-bit value.
    for( int i = 0; i < count; i++ )
    {
      final int codeLength;
      // A zero code length marks a symbol with no code, and it claims no slot.
      if( ( codeLength = codes[i].codeLength ) != 0 )
      {
        // Shifting by 16 minus the length left-aligns the code in 16 bits. For DC_LUMA entry 6
        // (length 4, value 14) this gives 14 << 12 = 0xE000, which is stored below with valueBits
        // 6, zeroRun 0 and spareBits 12.
        final int index = 0xffff & codes[i].codeValue << 16 - codeLength;
        lookup[index].valueBits = (byte) ( i & 0xf );
        lookup[index].zeroRun = (byte) ( i >> 4 & 0xf );
        lookup[index].spareBits = (byte) ( 16 - codeLength );
        lookup[index].code = (short) ( index & BIT_MASKS[16 - codeLength] );
      }
    }
    // Ascending second pass. Every 16-bit window that begins with a code lies in the range
    // starting at that code's left-aligned slot, and in a prefix-free set no other code starts
    // inside that range. So each unclaimed slot inherits the symbol last seen.
    for( int i = 0; i < 65536; i++ )
    {
      // Claimed slots hold valueBits 0..15, so -1 identifies slots no code has set yet.
      if( lookup[i].valueBits != -1 )
      {
        valueBits = lookup[i].valueBits;
        zeroRun = lookup[i].zeroRun;
        spareBits = lookup[i].spareBits;
      }
      else
      {
        lookup[i].valueBits = valueBits;
        lookup[i].zeroRun = zeroRun;
        lookup[i].spareBits = spareBits;
        // The low spareBits bits of the window index are the data that follows the code, kept so
        // decodeBlock can reuse them.
        lookup[i].code = (short) ( i & BIT_MASKS[spareBits] );
      }
    }
  }


  /**
   * -1 never equals flags & 0xF, so the first decodeRegion always builds the quant tables.
   */
  protected int quantIndex = -1;
  /**
   * Row-major dequantization multipliers; decodeBlock multiplies a decoded value by an entry and
   * shifts right by 10.
   */
  protected int[] lumaQuant = new int[64];
  protected int[] chromaQuant = new int[64];
  /**
   * Six 64-coefficient blocks per macroblock at offset (macroblock * 6 + block) * 64; sized by
   * setDimensions and overwritten by the IDCT row pass.
   */
  protected short[] coeffs;
  /**
   * One byte per macroblock, set in decodeRegion: 1 for macroblocks skipped or never reached, 0
   * for decoded ones; handed to the color converter with the planes.
   */
  protected byte[] blockFlags;
  /**
   * DC values arrive as differences from the previous block of the same component; decodeRegion
   * zeroes these per region, and per macroblock for nonzero variants.
   */
  protected int predY, predCb, predCr; // Prediction values for each channel

  /**
   * Base quantizer steps in row-major order, eight per row; computeQuantValue scales each by the
   * selected QuantScale.
   */
  private static final int[] QUANT_LUMA = {
      16, 11, 10, 16, 24, 40, 51, 61,
      12, 12, 14, 19, 26, 58, 60, 55,
      14, 13, 16, 24, 40, 57, 69, 56,
      14, 17, 22, 29, 51, 87, 80, 62,
      18, 22, 37, 56, 68, 109, 103, 77,
      24, 35, 55, 64, 81, 104, 113, 92,
      49, 64, 78, 87, 103, 121, 120, 101,
      72, 92, 95, 98, 112, 100, 103, 99};

  /**
   * Chroma base steps, same layout as QUANT_LUMA, with 99 filling everything outside the top-left
   * corner.
   */
  private static final int[] QUANT_CHROMA = {
      17, 18, 24, 47, 99, 99, 99, 99,
      18, 21, 26, 66, 99, 99, 99, 99,
      24, 26, 56, 99, 99, 99, 99, 99,
      47, 66, 99, 99, 99, 99, 99, 99,
      99, 99, 99, 99, 99, 99, 99, 99,
      99, 99, 99, 99, 99, 99, 99, 99,
      99, 99, 99, 99, 99, 99, 99, 99,
      99, 99, 99, 99, 99, 99, 99, 99};
  /**
   * Maps scan position to row-major index: position 2 is index 8 (row 1, column 0), so positions
   * walk anti-diagonals from the top-left corner.
   */
  private static final int[] ZIGZAG_ORDER = {
      0, 1, 8, 16, 9, 2, 3, 10,
      17, 24, 32, 25, 18, 11, 4, 5,
      12, 19, 26, 33, 40, 48, 41, 34,
      27, 20, 13, 6, 7, 14, 21, 28,
      35, 42, 49, 56, 57, 50, 43, 36,
      29, 22, 15, 23, 30, 37, 44, 51,
      58, 59, 52, 45, 38, 31, 39, 46,
      53, 60, 61, 54, 47, 55, 62, 63};

  /**
   * Sixteen settings selected by the low 4 bits of the region flags, so every value 0..15 has an
   * entry. The effective step multiplier, scale times 2^shift, falls from 5.6 at index 0 through
   * 2.0 at index 3 to 0.15 at index 15.
   */
  private static final QuantScale[] QUANT_SCALES = {
      new QuantScale( 0.70, 3 ), new QuantScale( 0.50, 3 ), new QuantScale( 0.70, 2 ), new QuantScale( 0.50, 2 ), new QuantScale( 0.20, 3 ), new QuantScale( 0.70, 1 ),
      new QuantScale( 0.15, 3 ), new QuantScale( 0.50, 1 ), new QuantScale( 0.20, 2 ), new QuantScale( 0.70, 0 ), new QuantScale( 0.15, 2 ), new QuantScale( 0.50, 0 ),
      new QuantScale( 0.20, 1 ), new QuantScale( 0.15, 1 ), new QuantScale( 0.20, 0 ), new QuantScale( 0.15, 0 )};

  /**
   * A multiplier on the base step plus a right shift of the scaled reciprocal; together they
   * multiply the step by about scale times 2^shift.
   */
  static final class QuantScale
  {
    public final double scale;
    public final int shift;

    public QuantScale( final double scale, final int shift )
    {
      this.scale = scale;
      this.shift = shift;
    }
  }


  /**
   * Rebuilds both 64-entry tables for the current quantIndex. Each entry combines the base step,
   * the selected scale and shift, and the product of its row and column basis factors. This way
   * the IDCT, which uses only adds and shifts, receives those factors through dequantization.
   */
  protected final void buildQuantTables()
  {
    final QuantScale qs = QUANT_SCALES[quantIndex];

    // Entry (j, i) gets alpha[j] * alpha[i], so entry (0, 0) gets alpha[0] squared, about 0.125.
    final double[] alpha = IdctTransform.getBasis();

    for( int j = 0; j < 8; j++ )
      for( int i = 0; i < 8; i++ )
      {
        final int index = ( j << 3 ) + i;
        final double alphaProduct = alpha[j] * alpha[i];

        lumaQuant[index] = computeQuantValue( QUANT_LUMA[index], qs.scale, qs.shift, 16, alphaProduct );
        chromaQuant[index] = computeQuantValue( QUANT_CHROMA[index], qs.scale, qs.shift, 16, alphaProduct );
      }
  }

  /**
   * Forms a 13-bit integer reciprocal of quantBase * scale, shifts it right by shift, then inverts
   * it again with 16 bits of precision. The result is about quantBase * scale * 2^shift * 65536 *
   * alphaProduct, rounded through the integer step. Example with base 16, scale 0.70 and shift 3:
   * 8192 / 11.2 rounds to 731, which shifts to 91, and 8192 / 91 * 65536 * 0.125 gives about
   * 737460.
   */
  private static int computeQuantValue( final int quantBase, final double scale, final int shift, final int precision, final double alphaProduct )
  {

    int scaledQuantValue = (int) ( ( 1 << 13 ) / ( quantBase * scale ) + .5 );

    // A reciprocal that rounds to exactly 1 << 13 is pulled one below it.
    if( scaledQuantValue == ( 1 << 13 ) )
      scaledQuantValue--;

    scaledQuantValue >>= shift;
    // The 16 bits of precision are removed later, 10 by the shift in decodeBlock and 6 by the IDCT
    // column pass.
    return (int) ( (double) ( 1 << 13 ) / scaledQuantValue * ( 1 << precision ) * alphaProduct + .5 );
  }


  /**
   * Integer 8x8 inverse transform built only from adds and shifts: a row pass works in place on
   * the coefficients, then a column pass writes clamped bytes. inverseDctToPixels is static but
   * reads clampTable, which only the constructor fills, so an instance must exist first, as the
   * DctDecoder constructor ensures.
   */
  public static final class IdctTransform
  {
    /**
     * 6 matches the right shift applied to each column-pass result before clamping.
     */
    public static int getPrecision()
    {
      return 6;
    }

    /**
     * Returns the shared static array itself; buildQuantTables only reads from it.
     */
    public static double[] getBasis()
    {
      return basis;
    }

    /**
     * Transforms the 64 row-major coefficients at coeffOffset and writes an 8x8 pixel block at
     * dstOff with row stride scansize. The coefficient block is overwritten by the row pass, so it
     * no longer holds coefficients afterwards.
     */
    public static void inverseDctToPixels( final short[] blocks, final int coeffOffset, final byte[] dstImage, int dstOff, final int scansize )
    {
      // rows, in place
      for( int j = 0; j < 64; j += 8 )
      {
        final int k = coeffOffset + j;

        short f0, f1, f2, f3, f4, f5, f6, f7;

        // Non-short-circuit & evaluates every comparison, so f1..f7 are all assigned even when an
        // early one is nonzero; the full path below reads every one of them.
        if(( f1 = blocks[k + 1] ) == 0
                & ( f2 = blocks[k + 2] ) == 0
                & ( f3 = blocks[k + 3] ) == 0
                & ( f4 = blocks[k + 4] ) == 0
                & ( f5 = blocks[k + 5] ) == 0
                & ( f6 = blocks[k + 6] ) == 0
                & ( f7 = blocks[k + 7] ) == 0 )
        {
          // With only f0 nonzero the full path gives f0 in all eight outputs (p0..p3 each equal f0
          // and the odd sums are 0), so the row is filled with it directly.
          blocks[k + 7] = blocks[k + 6] = blocks[k + 5] = blocks[k + 4] = blocks[k + 3] = blocks[k + 2] = blocks[k + 1] = blocks[k];
          continue;
        }

        f0 = blocks[k];

        // even part
        final int f0_ = f0 + f6;
        final int f1_ = f0 - f6;
        final int f2_ = f2 + f4;
        final int f3_ = f2 - f4;
        final int f2_2 = f2 << 1;
        final int f6_2 = f6 << 1;

        // Even-part sums use only f0, f2, f4 and f6 with small integer weights; each pairs with
        // the odd sum of the same number.
        final int p0 = f0_ + f2_ + f2_2;
        final int p1 = f1_ - f6_2 + f3_;
        final int p2 = f0_ + f6_2 - f2_;
        final int p3 = f1_ - ( f3_ + f2_2 );

        // odd part
        final int s17 = f1 + f7;
        final int d53 = f5 - f3;
        final int s53 = f5 + f3;
        final int d17 = f1 - f7;

        final int q0 = s17 - d53;
        final int q1 = s17 - s53;
        final int q2 = d53 - d17;
        final int q3 = s53 + d17;

        // Odd-part weights on f1, f3, f5 and f7 use shifts by 3 and 1 in place of multiplications.
        final int r0 = -( f1 << 3 ) + f3;
        final int r1 = f1 + ( f5 << 3 );
        final int r2 = f7 + ( f3 << 3 );
        final int r3 = f5 + ( f7 << 3 );

        final int t0 = ( s53 << 3 ) - r0;
        final int t1 = ( d17 << 3 ) - r1;
        final int t2 = ( s17 << 3 ) - r2;
        final int t3 = ( d53 << 3 ) - r3;

        final int o0 = ( q0 << 1 ) + t0;
        final int o1 = ( q1 << 1 ) + t1;
        final int o2 = ( q2 << 1 ) + t2;
        final int o3 = ( q3 << 1 ) + t3;

        // Outputs n and 7 - n share p and o with opposite sign: 0 and 7 use p0 and o0, 1 and 6 use
        // p1 and o1, and so on. Row results keep the full scale, which the column pass removes.
        blocks[k] = (short) ( p0 + o0 );
        blocks[k + 7] = (short) ( p0 - o0 );
        blocks[k + 1] = (short) ( p1 + o1 );
        blocks[k + 6] = (short) ( p1 - o1 );
        blocks[k + 2] = (short) ( p2 + o2 );
        blocks[k + 5] = (short) ( p2 - o2 );
        blocks[k + 3] = (short) ( p3 + o3 );
        blocks[k + 4] = (short) ( p3 - o3 );
      }


      // columns, written clamped to the destination image
      for( int i = 0; i < 8; i++ )
      {
        // A column's entries are 8 apart, starting at coeffOffset + i.
        final int outOff = coeffOffset + i;

        short f0, f1, f2, f3, f4, f5, f6, f7;

        if(( f1 = blocks[outOff + 8] ) == 0 &
                ( f2 = blocks[outOff + 16] ) == 0 &
                ( f3 = blocks[outOff + 24] ) == 0 &
                ( f4 = blocks[outOff + 32] ) == 0 &
                ( f5 = blocks[outOff + 40] ) == 0 &
                ( f6 = blocks[outOff + 48] ) == 0 &
                ( f7 = blocks[outOff + 56] ) == 0 )
        {
          assert blocks[outOff] >> 6 < 256 && blocks[outOff] >> 6 >= -256;
          // Constant column, so one clamped value serves all eight rows. The index is the value
          // shifted by 6 plus 2176: shifted 0 gives index 2176 and pixel 128, and shifted -200
          // gives index 1976 and pixel 0.
          final byte val = clampTable[( blocks[outOff] >> 6 ) + 2176];
          dstImage[dstOff] = val;
          dstImage[dstOff += scansize] = val;
          dstImage[dstOff += scansize] = val;
          dstImage[dstOff += scansize] = val;
          dstImage[dstOff += scansize] = val;
          dstImage[dstOff += scansize] = val;
          dstImage[dstOff += scansize] = val;
          dstImage[dstOff += scansize] = val;
          // After seven steps of scansize this returns to the top row one byte to the right; with
          // scansize 64, start + 448 + 1 - 448 = start + 1.
          dstOff = dstOff + 1 - scansize * 7;
          continue;
        }

        f0 = blocks[outOff];

        // even part
        final int f0_ = f0 + f6;
        final int f1_ = f0 - f6;
        final int f2_ = f2 + f4;
        final int f3_ = f2 - f4;
        final int f2_2 = f2 << 1;
        final int f6_2 = f6 << 1;

        final int p0 = f0_ + f2_ + f2_2;
        final int p1 = f1_ - f6_2 + f3_;
        final int p2 = f0_ + f6_2 - f2_;
        final int p3 = f1_ - ( f3_ + f2_2 );

        // odd part
        final int s17 = f1 + f7;
        final int d53 = f5 - f3;
        final int s53 = f5 + f3;
        final int d17 = f1 - f7;

        final int q0 = s17 - d53;
        final int q1 = s17 - s53;
        final int q2 = d53 - d17;
        final int q3 = s53 + d17;

        final int r0 = -( f1 << 3 ) + f3;
        final int r1 = f1 + ( f5 << 3 );
        final int r2 = f7 + ( f3 << 3 );
        final int r3 = f5 + ( f7 << 3 );

        final int t0 = ( s53 << 3 ) - r0;
        final int t1 = ( d17 << 3 ) - r1;
        final int t2 = ( s17 << 3 ) - r2;
        final int t3 = ( d53 << 3 ) - r3;

        final int o0 = ( q0 << 1 ) + t0;
        final int o1 = ( q1 << 1 ) + t1;
        final int o2 = ( q2 << 1 ) + t2;
        final int o3 = ( q3 << 1 ) + t3;


        // Rows are written top to bottom, p0 + o0 first and p0 - o0 last, the same placement the
        // row pass uses for its outputs.
        dstImage[dstOff] = clampTable[( ( p0 + o0 ) >> 6 ) + 2176];
        dstImage[dstOff += scansize] = clampTable[( ( p1 + o1 ) >> 6 ) + 2176];
        dstImage[dstOff += scansize] = clampTable[( ( p2 + o2 ) >> 6 ) + 2176];
        dstImage[dstOff += scansize] = clampTable[( ( p3 + o3 ) >> 6 ) + 2176];
        dstImage[dstOff += scansize] = clampTable[( ( p3 - o3 ) >> 6 ) + 2176];
        dstImage[dstOff += scansize] = clampTable[( ( p2 - o2 ) >> 6 ) + 2176];
        dstImage[dstOff += scansize] = clampTable[( ( p1 - o1 ) >> 6 ) + 2176];
        dstImage[dstOff += scansize] = clampTable[( ( p0 - o0 ) >> 6 ) + 2176];
        // Same step back to the top row, one column to the right, as in the constant-column case.
        dstOff = dstOff + 1 - scansize * 7;
      }
    }

    // maps (value >> 6) + 2176 to a pixel value clamped to 0..255
    private static byte[] clampTable;

    /**
     * Fills the static table on the first construction only. Indices below 2048 give 0, 2048..2303
     * give 0..255, and the rest give byte -1, which is 255 as an unsigned pixel. Shifted values
     * from -2176 to 2175 stay inside its 4352 entries.
     */
    public IdctTransform()
    {
      if( clampTable == null )
      {
        clampTable = new byte[4352];
        for( int i = 0; i < 2048; i++ )
          clampTable[i] = 0;
        for( int i = 2048; i < 2304; i++ )
          clampTable[i] = (byte) ( i - 2048 );
        for( int i = 2304; i < clampTable.length; i++ )
          clampTable[i] = -1;
      }
    }


    /**
     * Per-row and per-column factors that buildQuantTables multiplies pairwise into each
     * dequantization entry; only their products are used.
     */
    private final static double[] basis = {
        0.35355333390593,
        0.047565149415,
        0.158113883008,
        0.047565149415,
        0.35355333390593,
        0.047565149415,
        0.158113883008,
        0.047565149415};
  }

  /**
   * Code tables indexed by symbol, where index is zero run times 16 plus value size; each entry
   * gives a code length and the code right-aligned.
   */
  static final class HuffmanTables
  {
    /**
     * Thirteen DC codes; symbol 12, the 10-bit code 1022, is the one decodeBlock treats as end of
     * data.
     */
    public final static HuffmanCode[] DC_LUMA = {
        new HuffmanCode( 2, 0 ), new HuffmanCode( 3, 2 ), new HuffmanCode( 3, 3 ), new HuffmanCode( 3, 4 ), new HuffmanCode( 3, 5 ), new HuffmanCode( 3, 6 ), new HuffmanCode( 4, 14 ), new HuffmanCode( 5, 30 ), new HuffmanCode( 6, 62 ), new HuffmanCode( 7, 126 ),
        new HuffmanCode( 8, 254 ), new HuffmanCode( 9, 510 ), new HuffmanCode( 10, 1022 )};
    /**
     * Twelve codes for symbols 0..11; with no symbol 12 here, the chroma DC lookup never yields
     * the end-of-data symbol.
     */
    public final static HuffmanCode[] DC_CHROMA = {
        new HuffmanCode( 2, 0 ), new HuffmanCode( 2, 1 ), new HuffmanCode( 2, 2 ), new HuffmanCode( 3, 6 ), new HuffmanCode( 4, 14 ), new HuffmanCode( 5, 30 ), new HuffmanCode( 6, 62 ), new HuffmanCode( 7, 126 ),
        new HuffmanCode( 8, 254 ), new HuffmanCode( 9, 510 ), new HuffmanCode( 10, 1022 ), new HuffmanCode( 11, 2046 )};

    /**
     * Sixteen slots per zero run. Slot 0 is end of block, and slot 240 (run 15, size 0) decodes to
     * a zero value that advances the scan position by 16.
     */
    public final static HuffmanCode[] AC_LUMA = {
        new HuffmanCode( 4, 10 ), new HuffmanCode( 2, 0 ), new HuffmanCode( 2, 1 ), new HuffmanCode( 3, 4 ), new HuffmanCode( 4, 11 ), new HuffmanCode( 5, 26 ), new HuffmanCode( 7, 120 ), new HuffmanCode( 8, 248 ), new HuffmanCode( 10, 1014 ),
        new HuffmanCode( 16, 65410 ), new HuffmanCode( 16, 65411 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 4, 12 ),
        new HuffmanCode( 5, 27 ), new HuffmanCode( 7, 121 ), new HuffmanCode( 9, 502 ), new HuffmanCode( 11, 2038 ), new HuffmanCode( 16, 65412 ), new HuffmanCode( 16, 65413 ), new HuffmanCode( 16, 65414 ), new HuffmanCode( 16, 65415 ),
        new HuffmanCode( 16, 65416 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 5, 28 ),
        new HuffmanCode( 8, 249 ), new HuffmanCode( 10, 1015 ), new HuffmanCode( 12, 4084 ), new HuffmanCode( 16, 65417 ), new HuffmanCode( 16, 65418 ), new HuffmanCode( 16, 65419 ), new HuffmanCode( 16, 65420 ),
        new HuffmanCode( 16, 65421 ), new HuffmanCode( 16, 65422 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 6, 58 ), new HuffmanCode( 9, 503 ), new HuffmanCode( 12, 4085 ), new HuffmanCode( 16, 65423 ), new HuffmanCode( 16, 65424 ), new HuffmanCode( 16, 65425 ), new HuffmanCode( 16, 65426 ),
        new HuffmanCode( 16, 65427 ), new HuffmanCode( 16, 65428 ), new HuffmanCode( 16, 65429 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 0, 0 ), new HuffmanCode( 6, 59 ), new HuffmanCode( 10, 1016 ), new HuffmanCode( 16, 65430 ), new HuffmanCode( 16, 65431 ), new HuffmanCode( 16, 65432 ), new HuffmanCode( 16, 65433 ), new HuffmanCode( 16, 65434 ),
        new HuffmanCode( 16, 65435 ), new HuffmanCode( 16, 65436 ), new HuffmanCode( 16, 65437 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 0, 0 ), new HuffmanCode( 7, 122 ), new HuffmanCode( 11, 2039 ), new HuffmanCode( 16, 65438 ), new HuffmanCode( 16, 65439 ), new HuffmanCode( 16, 65440 ), new HuffmanCode( 16, 65441 ), new HuffmanCode( 16, 65442 ),
        new HuffmanCode( 16, 65443 ), new HuffmanCode( 16, 65444 ), new HuffmanCode( 16, 65445 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 0, 0 ), new HuffmanCode( 7, 123 ), new HuffmanCode( 12, 4086 ), new HuffmanCode( 16, 65446 ), new HuffmanCode( 16, 65447 ), new HuffmanCode( 16, 65448 ), new HuffmanCode( 16, 65449 ), new HuffmanCode( 16, 65450 ),
        new HuffmanCode( 16, 65451 ), new HuffmanCode( 16, 65452 ), new HuffmanCode( 16, 65453 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 0, 0 ), new HuffmanCode( 8, 250 ), new HuffmanCode( 12, 4087 ), new HuffmanCode( 16, 65454 ), new HuffmanCode( 16, 65455 ), new HuffmanCode( 16, 65456 ), new HuffmanCode( 16, 65457 ), new HuffmanCode( 16, 65458 ),
        new HuffmanCode( 16, 65459 ), new HuffmanCode( 16, 65460 ), new HuffmanCode( 16, 65461 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 0, 0 ), new HuffmanCode( 9, 504 ), new HuffmanCode( 15, 32704 ), new HuffmanCode( 16, 65462 ), new HuffmanCode( 16, 65463 ), new HuffmanCode( 16, 65464 ), new HuffmanCode( 16, 65465 ), new HuffmanCode( 16, 65466 ),
        new HuffmanCode( 16, 65467 ), new HuffmanCode( 16, 65468 ), new HuffmanCode( 16, 65469 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 0, 0 ), new HuffmanCode( 9, 505 ), new HuffmanCode( 16, 65470 ), new HuffmanCode( 16, 65471 ), new HuffmanCode( 16, 65472 ), new HuffmanCode( 16, 65473 ), new HuffmanCode( 16, 65474 ), new HuffmanCode( 16, 65475 ),
        new HuffmanCode( 16, 65476 ), new HuffmanCode( 16, 65477 ), new HuffmanCode( 16, 65478 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 0, 0 ), new HuffmanCode( 9, 506 ), new HuffmanCode( 16, 65479 ), new HuffmanCode( 16, 65480 ), new HuffmanCode( 16, 65481 ), new HuffmanCode( 16, 65482 ), new HuffmanCode( 16, 65483 ), new HuffmanCode( 16, 65484 ),
        new HuffmanCode( 16, 65485 ), new HuffmanCode( 16, 65486 ), new HuffmanCode( 16, 65487 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 0, 0 ), new HuffmanCode( 10, 1017 ), new HuffmanCode( 16, 65488 ), new HuffmanCode( 16, 65489 ), new HuffmanCode( 16, 65490 ), new HuffmanCode( 16, 65491 ), new HuffmanCode( 16, 65492 ), new HuffmanCode( 16, 65493 ),
        new HuffmanCode( 16, 65494 ), new HuffmanCode( 16, 65495 ), new HuffmanCode( 16, 65496 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 0, 0 ), new HuffmanCode( 10, 1018 ), new HuffmanCode( 16, 65497 ), new HuffmanCode( 16, 65498 ), new HuffmanCode( 16, 65499 ), new HuffmanCode( 16, 65500 ), new HuffmanCode( 16, 65501 ), new HuffmanCode( 16, 65502 ),
        new HuffmanCode( 16, 65503 ), new HuffmanCode( 16, 65504 ), new HuffmanCode( 16, 65505 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 0, 0 ), new HuffmanCode( 11, 2040 ), new HuffmanCode( 16, 65506 ), new HuffmanCode( 16, 65507 ), new HuffmanCode( 16, 65508 ), new HuffmanCode( 16, 65509 ), new HuffmanCode( 16, 65510 ), new HuffmanCode( 16, 65511 ),
        new HuffmanCode( 16, 65512 ), new HuffmanCode( 16, 65513 ), new HuffmanCode( 16, 65514 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 0, 0 ), new HuffmanCode( 16, 65515 ), new HuffmanCode( 16, 65516 ), new HuffmanCode( 16, 65517 ), new HuffmanCode( 16, 65518 ), new HuffmanCode( 16, 65519 ), new HuffmanCode( 16, 65520 ), new HuffmanCode( 16, 65521 ),
        new HuffmanCode( 16, 65522 ), new HuffmanCode( 16, 65523 ), new HuffmanCode( 16, 65524 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ),
        new HuffmanCode( 11, 2041 ), new HuffmanCode( 16, 65525 ), new HuffmanCode( 16, 65526 ), new HuffmanCode( 16, 65527 ), new HuffmanCode( 16, 65528 ), new HuffmanCode( 16, 65529 ), new HuffmanCode( 16, 65530 ), new HuffmanCode( 16, 65531 ),
        new HuffmanCode( 16, 65532 ), new HuffmanCode( 16, 65533 ), new HuffmanCode( 16, 65534 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 )};

    /**
     * Same layout as AC_LUMA; slot 240 holds the 10-bit code 1018.
     */
    public final static HuffmanCode[] AC_CHROMA = {
        new HuffmanCode( 2, 0 ), new HuffmanCode( 2, 1 ), new HuffmanCode( 3, 4 ), new HuffmanCode( 4, 10 ), new HuffmanCode( 5, 24 ), new HuffmanCode( 5, 25 ), new HuffmanCode( 6, 56 ), new HuffmanCode( 7, 120 ), new HuffmanCode( 9, 500 ),
        new HuffmanCode( 10, 1014 ), new HuffmanCode( 12, 4084 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 4, 11 ),
        new HuffmanCode( 6, 57 ), new HuffmanCode( 8, 246 ), new HuffmanCode( 9, 501 ), new HuffmanCode( 11, 2038 ), new HuffmanCode( 12, 4085 ), new HuffmanCode( 16, 65416 ), new HuffmanCode( 16, 65417 ), new HuffmanCode( 16, 65418 ),
        new HuffmanCode( 16, 65419 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 5, 26 ),
        new HuffmanCode( 8, 247 ), new HuffmanCode( 10, 1015 ), new HuffmanCode( 12, 4086 ), new HuffmanCode( 15, 32706 ), new HuffmanCode( 16, 65420 ), new HuffmanCode( 16, 65421 ), new HuffmanCode( 16, 65422 ), new HuffmanCode( 16, 65423 ),
        new HuffmanCode( 16, 65424 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 5, 27 ),
        new HuffmanCode( 8, 248 ), new HuffmanCode( 10, 1016 ), new HuffmanCode( 12, 4087 ), new HuffmanCode( 16, 65425 ), new HuffmanCode( 16, 65426 ), new HuffmanCode( 16, 65427 ), new HuffmanCode( 16, 65428 ), new HuffmanCode( 16, 65429 ),
        new HuffmanCode( 16, 65430 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 6, 58 ),
        new HuffmanCode( 9, 502 ), new HuffmanCode( 16, 65431 ), new HuffmanCode( 16, 65432 ), new HuffmanCode( 16, 65433 ), new HuffmanCode( 16, 65434 ), new HuffmanCode( 16, 65435 ), new HuffmanCode( 16, 65436 ), new HuffmanCode( 16, 65437 ),
        new HuffmanCode( 16, 65438 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 6, 59 ),
        new HuffmanCode( 10, 1017 ), new HuffmanCode( 16, 65439 ), new HuffmanCode( 16, 65440 ), new HuffmanCode( 16, 65441 ), new HuffmanCode( 16, 65442 ), new HuffmanCode( 16, 65443 ), new HuffmanCode( 16, 65444 ), new HuffmanCode( 16, 65445 ),
        new HuffmanCode( 16, 65446 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 7, 121 ),
        new HuffmanCode( 11, 2039 ), new HuffmanCode( 16, 65447 ), new HuffmanCode( 16, 65448 ), new HuffmanCode( 16, 65449 ), new HuffmanCode( 16, 65450 ), new HuffmanCode( 16, 65451 ), new HuffmanCode( 16, 65452 ), new HuffmanCode( 16, 65453 ),
        new HuffmanCode( 16, 65454 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 7, 122 ),
        new HuffmanCode( 11, 2040 ), new HuffmanCode( 16, 65455 ), new HuffmanCode( 16, 65456 ), new HuffmanCode( 16, 65457 ), new HuffmanCode( 16, 65458 ), new HuffmanCode( 16, 65459 ), new HuffmanCode( 16, 65460 ), new HuffmanCode( 16, 65461 ),
        new HuffmanCode( 16, 65462 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 8, 249 ),
        new HuffmanCode( 16, 65463 ), new HuffmanCode( 16, 65464 ), new HuffmanCode( 16, 65465 ), new HuffmanCode( 16, 65466 ), new HuffmanCode( 16, 65467 ), new HuffmanCode( 16, 65468 ), new HuffmanCode( 16, 65469 ), new HuffmanCode( 16, 65470 ),
        new HuffmanCode( 16, 65471 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 9, 503 ),
        new HuffmanCode( 16, 65472 ), new HuffmanCode( 16, 65473 ), new HuffmanCode( 16, 65474 ), new HuffmanCode( 16, 65475 ), new HuffmanCode( 16, 65476 ), new HuffmanCode( 16, 65477 ), new HuffmanCode( 16, 65478 ), new HuffmanCode( 16, 65479 ),
        new HuffmanCode( 16, 65480 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 9, 504 ),
        new HuffmanCode( 16, 65481 ), new HuffmanCode( 16, 65482 ), new HuffmanCode( 16, 65483 ), new HuffmanCode( 16, 65484 ), new HuffmanCode( 16, 65485 ), new HuffmanCode( 16, 65486 ), new HuffmanCode( 16, 65487 ), new HuffmanCode( 16, 65488 ),
        new HuffmanCode( 16, 65489 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 9, 505 ),
        new HuffmanCode( 16, 65490 ), new HuffmanCode( 16, 65491 ), new HuffmanCode( 16, 65492 ), new HuffmanCode( 16, 65493 ), new HuffmanCode( 16, 65494 ), new HuffmanCode( 16, 65495 ), new HuffmanCode( 16, 65496 ), new HuffmanCode( 16, 65497 ),
        new HuffmanCode( 16, 65498 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 9, 506 ),
        new HuffmanCode( 16, 65499 ), new HuffmanCode( 16, 65500 ), new HuffmanCode( 16, 65501 ), new HuffmanCode( 16, 65502 ), new HuffmanCode( 16, 65503 ), new HuffmanCode( 16, 65504 ), new HuffmanCode( 16, 65505 ), new HuffmanCode( 16, 65506 ),
        new HuffmanCode( 16, 65507 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 11, 2041 ),
        new HuffmanCode( 16, 65508 ), new HuffmanCode( 16, 65509 ), new HuffmanCode( 16, 65510 ), new HuffmanCode( 16, 65511 ), new HuffmanCode( 16, 65512 ), new HuffmanCode( 16, 65513 ), new HuffmanCode( 16, 65514 ), new HuffmanCode( 16, 65515 ),
        new HuffmanCode( 16, 65516 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 14, 16352 ),
        new HuffmanCode( 16, 65517 ), new HuffmanCode( 16, 65518 ), new HuffmanCode( 16, 65519 ), new HuffmanCode( 16, 65520 ), new HuffmanCode( 16, 65521 ), new HuffmanCode( 16, 65522 ), new HuffmanCode( 16, 65523 ), new HuffmanCode( 16, 65524 ),
        new HuffmanCode( 16, 65525 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 10, 1018 ), new HuffmanCode( 15, 32707 ),
        new HuffmanCode( 16, 65526 ), new HuffmanCode( 16, 65527 ), new HuffmanCode( 16, 65528 ), new HuffmanCode( 16, 65529 ), new HuffmanCode( 16, 65530 ), new HuffmanCode( 16, 65531 ), new HuffmanCode( 16, 65532 ), new HuffmanCode( 16, 65533 ),
        new HuffmanCode( 16, 65534 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 ), new HuffmanCode( 0, 0 )};

    /**
     * codeValue holds the code in its low codeLength bits; buildHuffmanLookup shifts it to the top
     * of 16 bits.
     */
    static final class HuffmanCode
    {
      public int codeLength;
      public int codeValue;

      public HuffmanCode( final int codeLength, final int codeValue )
      {
        this.codeLength = codeLength;
        this.codeValue = codeValue;
      }
    }
  }

  /**
   * Decoded planes with one Y byte per pixel and one Cb and one Cr byte per 2x2 pixels;
   * decodeRegion writes them with row strides of the region width and half of it.
   */
  protected byte[] outputY, outputCb, outputCr;

  /**
   * Created in the constructor so that its clamp table exists before any block is transformed.
   */
  protected IdctTransform idct;

  protected HuffmanEntry[] lumaDcTable, chromaDcTable;
  protected HuffmanEntry[] lumaAcTable, chromaAcTable;

  /**
   * Per-instance copy of ZIGZAG_ORDER that decodeBlock uses to place AC values.
   */
  private int[] zigzagOrder;


  /**
   * Reallocates only when the size changes, so same-sized calls keep every buffer. For 640x480
   * this means 307200 luma bytes, 76800 bytes per chroma plane, 1200 macroblocks, 460800
   * coefficients and 1200 flags.
   */
  @Override
  protected final void setDimensions( final int w, final int h )
  {

    assert w > 0 && h > 0;
    if( width != w || height != h )
    {
      final int pixels = w * h;
      final int blockCount = pixels / 256;

      outputY = new byte[pixels];
      outputCb = new byte[pixels / getHorizontalSampling() / getVerticalSampling()];
      outputCr = new byte[pixels / getHorizontalSampling() / getVerticalSampling()];

      coeffs = new short[( blockCount * getBlocksPerMacroblock() ) << 6];
      blockFlags = new byte[blockCount];

    }
    super.setDimensions( w, h );
  }

  /**
   * setDimensions divides the pixel count by this and the vertical factor to size each chroma
   * plane; decodeRegion lays chroma out at half the region width.
   */
  protected int getHorizontalSampling()
  {
    return 2;
  }

  protected int getVerticalSampling()
  {
    return 2;
  }

  /**
   * Used to size coeffs; decodeRegion itself always decodes blocks 0 to 5 of each macroblock.
   */
  protected int getBlocksPerMacroblock()
  {
    return 6;
  }


  /**
   * A variant other than 0 makes decodeRegion restart all three DC predictions at every
   * macroblock.
   */
  protected final boolean isSubsampled()
  {
    return 0 != variant;
  }


  /**
   * Decodes a width x height region at (x, y). The stream alternates skip counts with coded
   * macroblocks in raster order, and a negative skip count ends it. Returns the bounding rectangle
   * of the decoded macroblocks in canvas coordinates. When none were decoded it returns an empty
   * Rectangle and runs no color conversion.
   */
  @Override
  protected Rectangle decodeRegion( final int flags, final int x, final int y, final int width, final int height ) throws IOException
  {
    // Whole macroblocks per row; after that many, the write offsets jump to the next 16-pixel
    // band.
    final int blocksPerRow = width / 16;

    // The quant tables are rebuilt only when the 4-bit index changes from the previous region.
    if( quantIndex != ( flags & 0xF ) )
    {
      quantIndex = flags & 0xF;
      buildQuantTables();
    }

    // write offsets: offset = upper luma block row, lvBlocks = lower luma block row, outOff = chroma
    int chromaOffset = 0;
    int upperOffset = 0;

    int lowerOffset = 0;
    int lumaRowSkip = 0;
    int chromaRowSkip = 0;

    // Each region starts with empty bit buffers, so no bits carry over from an earlier region.
    bitCount = 0;
    bitBuffer = 0;
    codeBuffer = 0;
    codeBits = 0;

    // All three DC chains start from zero in each region.
    predCr = predCb = predY = 0;

    // Planes are addressed with the region's own width as stride, not the canvas width.
    int lumaScanSize = width;
    int chromaScanSize = width / 2;

    // Lower luma blocks start 8 rows below the upper ones.
    lowerOffset = ( width * 8 );
    // After a row of macroblocks the upper offset has moved by the region width, and 15 more rows
    // reach the next band. With width 64 the upper offset goes 64 + 960 = 1024 (row 16), the lower
    // 576 + 960 = 1536 (row 24), and the chroma offset 32 + 224 = 256 (chroma row 8).
    lumaRowSkip = ( width * 15 );
    chromaRowSkip = ( 7 * ( width / 2 ) );

    logger.log( Level.FINEST, "X " + x + " Y " + y + " W " + width + " H " + height );

    // Number of macroblocks to pass over before the next coded one; a negative value ends the
    // region.
    int skipCount = readSkipCount();
    // Rounds partial macroblocks up, so the trailing fill below covers the whole region.
    final int blockCount = ( ( width + 15 ) / 16 ) * ( ( height + 15 ) / 16 );

    // Bounding box of the decoded macroblock corners; left stays MAX_VALUE when nothing is
    // decoded.
    int left = Integer.MAX_VALUE;
    int top = Integer.MAX_VALUE;
    int right = 0;
    int bottom = 0;
    int widthCount = 0;
    int macroblockIndex = 0;

    // Flags start at 0, and each skipped macroblock is set to 1 below.
    Arrays.fill( blockFlags, (byte) 0 );
    for( int j = 0; j < height; j += 16 )
    {
      for( int i = 0; i < width; i += 16 )
      {
        logger.log( Level.FINEST, "Decoding hextile at (" + i + ", " + j + ")" );

        // For nonzero variants every macroblock starts its DC chains from 0, whether or not it is
        // coded.
        if( isSubsampled() )
          predCr = predCb = predY = 0;

        // A negative count ends decoding; this leaves the inner loop and the check after it leaves
        // the outer one.
        if( skipCount < 0 )
          break;

        // A skipped macroblock decodes nothing but advances the write offsets as if it had, so the
        // following coded ones land in place.
        if( skipCount > 0 )
        {
          if( widthCount == blocksPerRow )
          {
            widthCount = 0;
            upperOffset += lumaRowSkip;
            lowerOffset += lumaRowSkip;
            chromaOffset += chromaRowSkip;
          }
          upperOffset += 16;
          lowerOffset += 16;
          chromaOffset += 8;
          widthCount++;
          skipCount--;
          blockFlags[macroblockIndex] = 1;
        }
        else
        {
          readRunLength();

          // Tracks the extreme macroblock corners; coded macroblocks at (16, 0) and (48, 32) give
          // a returned rectangle at (x + 16, y) of 48 x 48.
          left = ( i < left ? i : left );
          top = ( j < top ? j : top );
          right = ( i > right ? i : right );
          bottom = ( j > bottom ? j : bottom );


          // Blocks 0..3 are luma (upper left, upper right, lower left, lower right), 4 is Cb and 5
          // is Cr.
          for( int k = 0; k <= 5; k++ )
          {
            final int[] quantTable;
            final HuffmanEntry[] dcTable;
            final HuffmanEntry[] acTable;
            int dstOff = 0;
            int scanSize = 0;
            int component = 0;
            int prediction = 0;
            final byte[] channel;
            // Each block has its own 64 slots, cleared first because decodeBlock writes only the
            // positions the stream codes.
            final int coeffOffset = ( ( ( macroblockIndex * 6 ) ) + k ) << 6;
            Arrays.fill( coeffs, coeffOffset, coeffOffset + 64, (short) 0 );

            // Checked here so the row jump happens only when another macroblock actually follows.
            // widthCount changes only after all six blocks, so this can fire only at k = 0.
            if( widthCount == blocksPerRow )
            {
              widthCount = 0;
              upperOffset += lumaRowSkip;
              lowerOffset += lumaRowSkip;
              chromaOffset += chromaRowSkip;
            }

            if( k <= 3 )
            {
              quantTable = lumaQuant;
              dcTable = lumaDcTable;
              acTable = lumaAcTable;
              scanSize = lumaScanSize;
              prediction = predY;
              component = 0;
              channel = outputY;

              // Upper blocks go to upperOffset and lower ones to lowerOffset, each advanced by 8
              // pixels so the second block of a pair sits to the right of the first.
              switch( k )
              {

                case 0:
                case 1:
                  dstOff = upperOffset;
                  upperOffset += 8;
                  break;

                case 2:
                case 3:
                  dstOff = lowerOffset;
                  lowerOffset += 8;
                  break;

                default:
                  break;
              }
            }
            else
            {
              quantTable = chromaQuant;
              dcTable = chromaDcTable;
              acTable = chromaAcTable;
              scanSize = chromaScanSize;

              // Cb and Cr use the same offset into their own planes, and only Cr advances it, by 8
              // chroma pixels.
              if( k == 4 )
              {
                prediction = predCb;
                component = 1;
                channel = outputCb;
                dstOff = chromaOffset;
              }
              else
              {
                channel = outputCr;
                dstOff = chromaOffset;
                chromaOffset += 8;
                prediction = predCr;
                component = 2;
              }
            }

            // decodeBlock returns the block's DC value, which becomes the prediction for the next
            // block of the same component.
            final int newPrediction = decodeBlock( coeffs, coeffOffset, prediction, quantTable, dcTable, acTable );
            switch( component )
            {

              case 0:
                predY = newPrediction;
                break;

              case 1:
                predCb = newPrediction;
                break;

              case 2:
                predCr = newPrediction;
                break;

              default:
                break;
            }
            // Pixels go straight into the plane at dstOff, and the block's coefficients are
            // overwritten in the process.
            IdctTransform.inverseDctToPixels( coeffs, coeffOffset, channel, dstOff, scanSize );
          }
          widthCount++;
          // Padding is passed after every coded macroblock, before the next skip count is read.
          skipPadding();
          skipCount = readSkipCount();
        }

        // Counts every visited macroblock, skipped or coded, so it indexes blockFlags and coeffs
        // in raster order.
        macroblockIndex++;

      }
      // Leaves macroblockIndex at the first macroblock that was not visited.
      if( skipCount < 0 )
        break;
    }

    // Macroblocks never reached get the same mark as skipped ones.
    Arrays.fill( blockFlags, macroblockIndex, blockCount, (byte) 1 );
    logger.log( Level.FINEST, "stored: " + bitCount + " count: " + codeBits );
    // The bits still held by the reader, bitCount plus codeBits, are passed to inputBuffer.skip as
    // whole bytes.
    inputBuffer.skip( ( bitCount + codeBits ) / 8 );
    if( left == Integer.MAX_VALUE )
      return new Rectangle();
    // Converts the whole region from the planes with luma stride width and hands over blockFlags
    // with them.
    colorConverter.convertYuv420ToRgb( canvas, this.width, this.height, x, y, width, height, width, outputY, 0, outputCb, 0, outputCr, 0, blockFlags );

    // right and bottom are corners of the last macroblocks, so 16 is added to cover those
    // macroblocks.
    return new Rectangle( x + left, y + top, ( right - left ) + 16, ( bottom - top ) + 16 );
  }


  /**
   * Decodes one 8x8 block: a DC difference, then run and size pairs until end of block, writing
   * dequantized values at row-major positions. Returns the DC value before dequantization,
   * difference plus prediction. Throws on the end-of-data DC symbol, or when runs would carry past
   * position 63.
   */
  protected final int decodeBlock( final short[] coefficients, final int offset, final int prediction, final int[] quantTable,
                                  final HuffmanEntry[] dcTable, final HuffmanEntry[] acTable ) throws IOException
  {

    int pos = 0;
    // DC coefficient
    codeBuffer = readBits( codeBuffer, 16 - codeBits );
    int dcBits = 0;
    dcBits = dcTable[codeBuffer].valueBits;
    codeBits = dcTable[codeBuffer].spareBits;
    codeBuffer = dcTable[codeBuffer].code;
    // Symbol 12 is the end-of-data marker rather than a value size.
    if( dcBits == 0xc )
      throw new IOException( Localization.translate( "End of package received" ) );
    assert dcBits != -1;

    final int value = receiveExtend( dcBits ) + prediction;

    int k = 0;
    // The shift by 10 removes part of the 16-bit precision from computeQuantValue; the IDCT's
    // shift by 6 removes the rest.
    coefficients[( k + offset )] = (short) ( ( value * quantTable[k] ) >> 10 );

    // AC coefficients up to the end of block code
    while( true )
    {
      assert pos < 64;
      // Same refill as for DC, so each AC lookup also sees a full 16-bit window.
      codeBuffer = readBits( codeBuffer, 16 - codeBits );

      final byte valueBits = acTable[codeBuffer].valueBits;
      final int zeroRun = acTable[codeBuffer].zeroRun;
      codeBits = acTable[codeBuffer].spareBits;
      codeBuffer = acTable[codeBuffer].code;
      assert zeroRun != -1;
      assert valueBits != -1;

      // Only run 0 with size 0 ends the block; run 15 with size 0 reads a zero value and adds 16
      // positions.
      if( ( zeroRun == 0 ) && ( valueBits == 0 ) )
        return value;

      int acValue = receiveExtend( valueBits );
      // pos counts scan positions, so a run of 2 from position 5 stores at 8, and anything past 63
      // is rejected before indexing.
      pos += zeroRun + 1;
      if( pos >= 64 )
        throw new IOException( Localization.translate( "Invalid block data received" ) );
      // Scan position to row-major index, e.g. position 2 gives 8.
      k = zigzagOrder[pos];
      coefficients[( k + offset )] = (short) ( ( acValue * quantTable[k] ) >> 10 );
    }
  }

  /**
   * Entry s is the top bit of an s-bit value, 1 << (s - 1), used for the sign test in
   * receiveExtend; entry 0 is 0.
   */
  private final static int[] HALF_BIT_MASKS = new int[]{
      0x00000000, // 00000000000000000000000000000000
      0x00000001, // 00000000000000000000000000000001
      0x00000002, // 00000000000000000000000000000010
      0x00000004, // 00000000000000000000000000000100
      0x00000008, // 00000000000000000000000000001000
      0x00000010, // 00000000000000000000000000010000
      0x00000020, // 00000000000000000000000000100000
      0x00000040, // 00000000000000000000000001000000
      0x00000080, // 00000000000000000000000010000000
      0x00000100, // 00000000000000000000000100000000
      0x00000200, // 00000000000000000000001000000000
      0x00000400, // 00000000000000000000010000000000
  };

  // Reads s bits and sign-extends them to the coefficient value.
  private final int receiveExtend( final int s ) throws IOException
  {

    // codeBuffer holds codeBits pending bits left by the last table lookup, and those come first
    // in the value.
    final int bits = codeBuffer;
    assert s < 12 && s >= 0;
    // Size 0 reads nothing and gives 0, as the run-15 AC symbol needs.
    if( s == 0 )
      return 0;
    int sint = 0;
    // Too few pending bits: readBits appends the missing ones to them, which consumes the whole
    // buffer, so both fields are reset.
    if( s > codeBits )
    {
      sint = readBits( bits, s - codeBits );
      codeBits = 0;
      codeBuffer = 0;
    }
    else
    {

      // Enough pending bits: the top s are taken and the rest stay. With 12 pending and s = 3,
      // sint is codeBuffer >> 9 and 9 bits remain.
      codeBits -= s;
      sint = bits >> codeBits;
      codeBuffer = ( codeBuffer & BIT_MASKS[codeBits] );
    }
    // A set top bit means the value is positive as read; s = 3 with sint 6 has bit 4 set and
    // returns 6.
    if( 0 != ( sint & HALF_BIT_MASKS[s] ) )
      return sint;

    // A clear top bit gives a negative value; s = 3 with sint 2 returns 2 minus BIT_MASKS[3].
    return -( BIT_MASKS[s] - sint );

  }

}
