package nn.pp.obmevex.impl.rfb.img;

import java.security.InvalidParameterException;

import nn.pp.obmevex.ConsoleException;

/**
 * Converts YUV planes, or Y plus palette indexes, into opaque ARGB ints in a canvas whose rows are
 * cachedWidth pixels apart. The lookup tables are static, so they are shared by every instance and
 * built by the first constructor.
 */
public class YuvRgbConverter {

	/*
	 * Level and ramps used for degrading (resolution) YUV color.
	 */
	private int			lastLevel	= -1;
	private byte	ramp256[]	= new byte[256];
	private byte	ramp64[]	= new byte[64];
	private byte	ramp32[]	= new byte[32];
	private byte	ramp16[]	= new byte[16];
	private byte	ramp8[]		= new byte[8];
	private byte	ramp4[]		= new byte[4];

	// pixel blending enabled flag
	private boolean	blendEnabled	= false;

	// image frame buffer size
	private int		cachedWidth		= 0;
	private int		cachedHeight	= 0;

	/*
	 * Conversion table.
	 */
	static private short[]	crToRed;
	static private short[]	cbToGreen;
	static private short[]	crToGreen;
	static private short[]	cbToBlue;

	/*
	 * U/V line buffers
	 */
	private short[]			crRow;
	private short[]			greenOffsetRow;
	private short[]			cbRow;

	/*
	 * Clamp table (used for color/intensity conversions).
	 */
	private static short	clampTable[];

	// quantization tables
	private static final byte	levels2[]	= new byte[4];
	private static final byte	levels3[]	= new byte[8];
	private static final byte	levels4[]	= new byte[16];
	private static final byte	levels5[]	= new byte[32];
	private static final byte	levels6[]	= new byte[64];

	// sample tables
	private static final byte	sampleTable3[]	= new byte[] { -128, -86, -43, -1, 0, 1, 43, 86 };
	private static final byte	sampleTable4[]	= new byte[] { -128, -110, -92, -74, -55, -37, -19, -1, 0, 1, 19, 37, 55, 74, 92,
			110 };
	private static final byte	sampleTable5[]	= new byte[] { -128, -120, -111, -103, -94, -86, -77, -69, -60, -52, -43, -35, -26,
			-18, -9, -1, 0, 1, 9, 18, 26, 35, 43, 52, 60, 69, 77, 86,
			94, 103, 111, 120 };

	/*
	 * Palette tables
	 */
	// 2 bits (Y)
	private static int	colorTable2x3[][];
	private static int	colorTable2x4[][];
	// 3 bits (Y)
	private static int	colorTable3x3[][];
	private static int	colorTable3x4[][];
	// 4 bits (Y)
	private static int	colorTable4x3[][];
	private static int	colorTable4x4[][];
	// 5 bits (Y)
	private static int	colorTable5x4[][];
	private static int	colorTable5x5[][];
	// 6 bits (Y)
	private static int	colorTable6x4[][];
	private static int	colorTable6x5[][];


	private static void initConversionTables() {
		int i, j;
		int tmp;

		// Index 256 + v clamps v to 0..255 for any v in -256..511. Every sum fed to it stays
		// inside that range: red offsets are -175..174, blue offsets -222..220 and green offset
		// sums -132..132, all added to a Y of 0..255.
		clampTable = new short[256 * 3];
		for (i = 0; i < 256; i++) {
			clampTable[i] = 0;
		}
		for (i = 256; i < 2 * 256; i++) {
			clampTable[i] = (short) (i - 256);
		}
		for (i = 2 * 256; i < 3 * 256; i++) {
			clampTable[i] = 255;
		}

		crToRed = new short[256 * 256];
		cbToGreen = new short[256];
		crToGreen = new short[256];
		cbToBlue = new short[256 * 256];

		// create cbToGreen, crToGreen, and first index for Cr, CB conversions
		for (i = 0; i < 256; i++) {
			// Fixed point scaled by 1024: adding 512 before the arithmetic shift rounds to the
			// nearest integer, e.g. i=255 gives (127*344 + 512) >> 10 = 43 and i=0 gives -43.
			cbToGreen[i] = (short) ((((i - 128) * 344) + 512) >> 10);
			crToGreen[i] = (short) ((((i - 128) * 714) + 512) >> 10);
		}

		// create full Cr and Cb -> Red/Blue conversion tables
		for (i = 0; i < 256; i++) {
			for (j = 0; j < 256; j++) {
				// Cr to Red table
				tmp = (short) (i + ((((j - 128) * 1403) + 512) >> 10));
				// Index is (Y << 8) | Cr and the stored value is already clamped, so pixel loops
				// need no range check; e.g. Y=200, Cr=255 gives 200 + 174 = 374, stored as 255.
				crToRed[(i << 8) | j] = clampTable[256 + tmp];

				// Cb to blue table
				tmp = (short) (i + ((((j - 128) * 1773) + 512) >> 10));
				cbToBlue[(i << 8) | j] = clampTable[256 + tmp];
			}
		}

	}

	private static void initColorTables() {
		// color quantization
		fill_levels(levels2, 2);
		fill_levels(levels3, 3);
		fill_levels(levels4, 4);
		fill_levels(levels5, 5);
		fill_levels(levels6, 6);

		// y * c color palette tables
		colorTable2x3 = build_color_table(2, 3);
		colorTable2x4 = build_color_table(2, 4);

		colorTable3x3 = build_color_table(3, 3);
		colorTable3x4 = build_color_table(3, 4);

		colorTable4x3 = build_color_table(4, 3);
		colorTable4x4 = build_color_table(4, 4);

		colorTable5x4 = build_color_table(5, 4);
		colorTable6x4 = build_color_table(6, 4);

		colorTable5x5 = build_color_table(5, 5);
		colorTable6x5 = build_color_table(6, 5);
	}

	/**
	 * The step is 255 / (2^y - 1) in integer arithmetic; y=2 gives 85 and levels 0, 85, 170, 255.
	 * Values above 127 wrap to negative bytes and are masked back with 0xFF where they are read.
	 */
	private static void fill_levels(byte[] levels, int y) {
		int div_power2 = 1 << y;
		double div = 255 / (div_power2 - 1);

		for (int i = 0; i < div_power2; i++) {
			levels[i] = (byte) (i * div);
		}
	}

	private static int[][] build_color_table(int y, int uv) {
		byte[] levels = null;
		byte[] subsampling = null;
		int mask = 0;

		// Rows are indexed by the Y level. Columns are indexed by a packed UV index with U in the
		// high uv bits and V in the low uv bits; e.g. uv=3 and uvi=0b101010 give U index 5 and V
		// index 2.
		int table[][] = new int[1 << y][1 << (uv << 1)];

		switch (y) {
		case 2: // 4 levels
			levels = levels2;
			break;
		case 3: // 8 levels
			levels = levels3;
			break;
		case 4: // 16 levels
			levels = levels4;
			break;
		case 5: // 32 levels
			levels = levels5;
			break;
		case 6: // 64 levels
			levels = levels6;
			break;
		default:
			// Unlisted depths leave the table all zero. lookupColorTable only returns the ten
			// tables built in initColorTables.
			return table; // empty table (never used)
		}

		switch (uv) {
		case 3: // 8 levels
			subsampling = sampleTable3;
			// mask is (1 << uv) - 1, which keeps the index inside the sample table's 2^uv entries.
			mask = 0x07;
			break;
		case 4: // 16 levels
			subsampling = sampleTable4;
			mask = 0x0F;
			break;
		case 5: // 32 levels
			subsampling = sampleTable5;
			mask = 0x1F;
			break;
		default:
			return table; // empty table (never used)
		}

		// for each Y value
		for (int yi = 0; yi < (1 << y); yi++) {
			short cY = levels[yi];
			cY = (short) (cY & 0x00FF);

			// for each UUU.VVV (shifted combined) value
			for (int uvi = 0; uvi < (1 << (uv << 1)); uvi++) {
				// current U value
				short cU = subsampling[(uvi >> uv) & mask];
				cU = (short) (cU & 0x00FF);

				// current V value
				short cV = subsampling[uvi & mask];
				cV = (short) (cV & 0x00FF);

				// green offset from U and V values
				final short gO = (short) (cbToGreen[cU] + crToGreen[cV]);

				// Red component
				short cR = (short) (crToRed[(cY << 8) | cV] & 0xff);

				// Green component
				short cG = (short) (clampTable[cY - gO + 256] & 0xff);

				// Blue component
				short cB = (short) (cbToBlue[(cY << 8) | cU] & 0xff);

				// combine RGB components (using 4 Byte for int value)
				table[yi][uvi] = 0xFF000000 | ((cR & 0xFF) << 16) | ((cG & 0xFF) << 8) | (cB & 0xFF);

			}

		}

		return table;

	}


	/**
	 * Constructor.
	 */
	public YuvRgbConverter() {
		// init conversion table (if needed)
		if (crToRed == null) {
			initConversionTables();
		}

		// init color tables (if needed)
		if (colorTable2x3 == null) {
			// Must stay after initConversionTables because build_color_table reads cbToGreen,
			// crToGreen, crToRed, cbToBlue and clampTable.
			initColorTables();
		}

		// init color ramps
		setLevel(0);
	}

	/*
	 * Set color quality translation ramps.
	 */
	public final void setLevel(int level) {
		// check if need to recalculate ramp or skip this (to prevent unnecessary processing)
		if (level == lastLevel || level < 0 || level > 100) {
			return;
		}

		// save new level value
		lastLevel = level;

		// 8 bits Y
		for (int k = 0; k < 256; k++) {
			// to prevent ramp value "inversion"
			if (k <= level) {
				// force ramp to 0 up to level 
				ramp256[k] = 0;
			} else if (k >= (255 - level)) {
				// force ramp to 255 down from (255 - level)
				ramp256[k] = (byte) 0xFF;
			} else {
				// ramp between 0 and 255
				ramp256[k] = (byte) (256 * (k - level) / (255 - (2 * level)));
			}
		}

		// 6 bits Y
		final int level6 = level >> 2;
		for (int k = 0; k < 64; k++) {
			// to prevent ramp value "inversion"
			if (k <= level6) {
				// force ramp to 0 up to level 
				ramp64[k] = 0;
			} else if (k >= (63 - level6)) {
				// force ramp to 63 down from (63 - level)
				ramp64[k] = 63;
			} else {
				// ramp between 0 and 64
				ramp64[k] = (byte) (64 * (k - level6) / (63 - (2 * level6)));
			}
		}

		// 5 bits Y
		final int level5 = level6 >> 1;
		for (int k = 0; k < 32; k++) {
			// to prevent ramp value "inversion"
			if (k <= level5) {
				// force ramp to 0 up to level 
				ramp32[k] = 0;
			} else if (k >= (31 - level5)) {
				// force ramp to 31 down from (31 - level)
				ramp32[k] = 31;
			} else {
				// ramp between 0 and 32
				ramp32[k] = (byte) (32 * (k - level5) / (31 - (2 * level5)));
			}
		}

		// 4 bits Y
		final int level4 = level5 >> 1;
		for (int k = 0; k < 16; k++) {
			// to prevent ramp value "inversion"
			if (k <= level4) {
				// force ramp to 0 up to level 
				ramp16[k] = 0;
			} else if (k >= (15 - level4)) {
				// force ramp to 15 down from (15 - level)
				ramp16[k] = 15;
			} else {
				// ramp between 0 and 16
				ramp16[k] = (byte) (16 * (k - level4) / (15 - (2 * level4)));
			}
		}

		// 3 bits Y
		final int level3 = level4 >> 1;
		for (int k = 0; k < 8; k++) {
			// to prevent ramp value "inversion"
			if (k <= level3) {
				// force ramp to 0 up to level 
				ramp8[k] = 0;
			} else if (k >= (7 - level3)) {
				// force ramp to 7 down from (7 - level)
				ramp8[k] = 7;
			} else {
				// ramp between 0 and 8
				ramp8[k] = (byte) (8 * (k - level3) / (7 - (2 * level3)));
			}
		}

		// 2 bits Y
		final int level2 = level3 >> 1;
		for (int k = 0; k < 4; k++) {
			// to prevent ramp value "inversion"
			if (k <= level2) {
				// force ramp to 0 up to level 
				ramp4[k] = 0;
			} else if (k >= (3 - level2)) {
				// force ramp to 3 down from (3 - level)
				ramp4[k] = 3;
			} else {
				// ramp between 0 and 4
				ramp4[k] = (byte) (4 * (k - level2) / (3 - (2 * level2)));
			}
		}

	}

	/*
	 * Enable/disable pixel blend.
	 */
	public final void setBlendEnabled(boolean en) {
		blendEnabled = en;
	}

	/*
	 * Clear line buffers.
	 */
	public final void clearRows() {
		crRow = null;
		greenOffsetRow = null;
		cbRow = null;
	}

	/*
	 * Reallocate working line buffers when image size changed.
	 */
	private void allocateRows(int width, int height) {
		// check if need to rebuild line tables
		if (cachedWidth != width || cachedHeight != height || crRow == null) {
			// save new size (to prevent useless line tables rebuild)
			cachedWidth = width;
			cachedHeight = height;

			// line tables rebuild
			int bufferWidth = width;

			crRow = new short[bufferWidth / 2];
			greenOffsetRow = new short[bufferWidth / 2];
			cbRow = new short[bufferWidth / 2];
		}
	}

	/*
	 * Convert color plane for appropriate level.
	 */
	private void applyRampToPlane(int width, int height, int stride, byte[] plane, int bits, byte[] subBlockReplication) {
		// select ramp to use
		byte[] ramp;
		// Only bit depths 2 to 6 and 8 are accepted. The plane is rewritten in place, so the
		// caller's Y buffer holds the ramped values afterwards; applyBlending later reads those
		// values.
		switch (bits) {
		case 8: // ramp256
			ramp = ramp256;
			break;
		case 6: // ramp64
			ramp = ramp64;
			break;
		case 5: // ramp32
			ramp = ramp32;
			break;
		case 4: // ramp16
			ramp = ramp16;
			break;
		case 3: // ramp8
			ramp = ramp8;
			break;
		case 2: // ramp4
			ramp = ramp4;
			break;
		default:
			throw new InvalidParameterException();
		}

		// check if need to work with this plane
		if ((lastLevel >> (8 - bits)) == 0) {
			return;
		}

		// 16x16 Plane Index
		int planeIndex = 0;

		// pixel loop
		for (int row = 0; row < height; row++) {
			// Index of the first 16x16 block in this block row, (row/16) * (width/16); e.g. width
			// 64 and row 20 give block 4. A nonzero subBlockReplication entry leaves that block's
			// 16 samples unchanged.
			int ind = (((row / 16) << 4) * width) / 256;
			for (int col = 0; col < width; col += 16) {
				int ind2 = ind + col / 16;
				if (subBlockReplication == null || subBlockReplication[ind2] == 0) {
					// apply ramp value to SRFB pixel
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
					plane[planeIndex] = ramp[(plane[planeIndex] & 0xFF)];
					planeIndex++;
				} else {
					planeIndex += 16;
				}
			}
			// Plane rows are stride samples apart.
			planeIndex += stride - width;
		}
	}

	/*
	 * YUV 4:2:0 converter.
	 */
	public final void convertYuv420ToRgb(int[] canvas,
			final int canvasWidth, final int canvasHeight,
			final int reqX, final int reqY,
			final int reqWidth, final int reqHeight,
			final int stride, final byte[] yPlane, int yOffset, final byte[] uPlane,
			int uOffset, final byte[] vPlane, int vOffset, final byte[] subBlockReplication) {
		// reallocate working line buffers size changed
		allocateRows(canvasWidth, canvasHeight);

		// save position of first pixel in canvas int array
		int canvasPos = (reqY * cachedWidth) + reqX;

		// apply color degradation
		applyRampToPlane(reqWidth, reqHeight, stride, yPlane, 8, subBlockReplication);

		// sanity checks (only active with assertions enabled)
		assert cachedWidth != 0 && cachedHeight != 0 && reqWidth != 0 && reqHeight != 0;
		assert yPlane != null && uPlane != null && vPlane != null;

		// YUV planes to RGB int pixels
		final int halfWidth = reqWidth / 2;

		// first loop is for buffer subarray initialization
		for (int y = 0; y < reqHeight / 2; y++) {
			// Each pass handles two luma rows that share one chroma row. The first row reads U and
			// V and stores them in the row buffers; the second row reuses them.
			final int lumaRow = (y << 1);
			final int ind = (((lumaRow / 16) << 4) * reqWidth) / 256;
			// first line
			for (int x = 0; x < halfWidth; x++) {
				int ind2 = ind + (x << 1) / 16;
				if (subBlockReplication == null || subBlockReplication[ind2] == 0) {
					// 2 pixels horizontal line
					short cY0 = yPlane[yOffset];
					cY0 &= 0xFF;
					yOffset++;

					short cY1 = yPlane[yOffset];
					cY1 &= 0xFF;
					yOffset++;

					// Cr
					short cV = vPlane[vOffset];
					cV &= 0xFF;

					// Cb
					short cU = uPlane[uOffset];
					cU &= 0xFF;

					// save Cr into line buffers
					crRow[x] = cV;

					// save Cb into line buffers
					cbRow[x] = cU;

					// calculate 2nd stage conversion tables values
					greenOffsetRow[x] = (short) (cbToGreen[cU] + crToGreen[cV]);

					// next UV values
					uOffset++;
					vOffset++;

					// convert 2 RGB pixels values
					byte r0 = (byte) (crToRed[(cY0 << 8) | crRow[x]] & 0xff);
					// Both pixels of the pair share the same chroma. Green is Y minus the combined
					// U/V offset, clamped.
					byte r1 = (byte) (crToRed[(cY1 << 8) | crRow[x]] & 0xff);
					byte g0 = (byte) (clampTable[256 + (cY0 - greenOffsetRow[x])] & 0xff);
					byte g1 = (byte) (clampTable[256 + (cY1 - greenOffsetRow[x])] & 0xff);
					byte b0 = (byte) (cbToBlue[(cY0 << 8) | cbRow[x]] & 0xff);
					byte b1 = (byte) (cbToBlue[(cY1 << 8) | cbRow[x]] & 0xff);

					// fill image pixel values
					canvas[canvasPos++] = 0xFF000000 | ((r0 & 0xFF) << 16) | ((g0 & 0xFF) << 8) | (b0 & 0xFF);
					canvas[canvasPos++] = 0xFF000000 | ((r1 & 0xFF) << 16) | ((g1 & 0xFF) << 8) | (b1 & 0xFF);
				} else {
					// A replicated block is skipped whole: 16 Y samples and canvas pixels, 8 U and
					// 8 V samples. x += 7 plus the loop step moves on 8 pairs.
					yOffset += 16;
					uOffset += 8;
					vOffset += 8;
					canvasPos += 16;
					x += 7;
				}
			}

			// Canvas rows are cachedWidth apart and Y rows are stride apart.
			canvasPos += (cachedWidth - reqWidth);
			yOffset += (stride - reqWidth);

			// second line
			for (int x = 0; x < halfWidth; x++) {
				int ind2 = ind + (x << 1) / 16;
				if (subBlockReplication == null || subBlockReplication[ind2] == 0) {
					// 2 pixels horizontal line
					short cY0 = yPlane[yOffset];
					cY0 &= 0xFF;
					yOffset++;

					short cY1 = yPlane[yOffset];
					cY1 &= 0xFF;
					yOffset++;

					// convert 2 RGB pixels values using the saved line buffers
					byte r0 = (byte) (crToRed[(cY0 << 8) | crRow[x]] & 0xff);
					byte r1 = (byte) (crToRed[(cY1 << 8) | crRow[x]] & 0xff);
					byte g0 = (byte) (clampTable[256 + (cY0 - greenOffsetRow[x])] & 0xff);
					byte g1 = (byte) (clampTable[256 + (cY1 - greenOffsetRow[x])] & 0xff);
					byte b0 = (byte) (cbToBlue[(cY0 << 8) | cbRow[x]] & 0xff);
					byte b1 = (byte) (cbToBlue[(cY1 << 8) | cbRow[x]] & 0xff);

					// fill image pixel values
					canvas[canvasPos++] = 0xFF000000 | ((r0 & 0xFF) << 16) | ((g0 & 0xFF) << 8) | (b0 & 0xFF);
					canvas[canvasPos++] = 0xFF000000 | ((r1 & 0xFF) << 16) | ((g1 & 0xFF) << 8) | (b1 & 0xFF);
				} else {
					// The second line reads no chroma, so only Y and the canvas advance.
					yOffset += 16;
					canvasPos += 16;
					x += 7;
				}
			}

			// prepare for next block of lines
			canvasPos += (cachedWidth - reqWidth);
			yOffset += (stride - reqWidth);
			// Chroma rows are stride / 2 wide and advance once per two luma rows.
			uOffset += (stride - reqWidth) / 2;
			vOffset += (stride - reqWidth) / 2;

		}

		// pixel blending
		applyBlending(reqX, reqY, reqWidth, reqHeight, stride, canvasWidth, yPlane, canvas, subBlockReplication);

	}

	/*
	 * YUV 4:2:2 converter.
	 */
	public final void convertYuv422ToRgb(int[] canvas,
			final int canvasWidth, final int canvasHeight,
			final int reqX, final int reqY,
			final int reqWidth, final int reqHeight, final int stride,
			final byte[] yPlane, int yOffset, final byte[] uPlane, int uOffset,
			final byte[] vPlane, int vOffset, final byte[] subBlockReplication) {
		// reallocate working line buffers size changed
		allocateRows(canvasWidth, canvasHeight);

		// save position of first pixel in canvas int array
		int canvasPos = (reqY * cachedWidth) + reqX;

		// apply color degradation
		applyRampToPlane(reqWidth, reqHeight, stride, yPlane, 8, subBlockReplication);

		// sanity checks (only active with assertions enabled)
		assert cachedWidth != 0 && cachedHeight != 0 && reqWidth != 0 && reqHeight != 0;
		assert yPlane != null && uPlane != null && vPlane != null;

		// YUV planes to RGB int pixels
		final int halfWidth = reqWidth / 2;

		// Every line has its own chroma row, with one U/V pair per two horizontal pixels.
		for (int y = 0; y < reqHeight; y++) {
			final int ind = (((y / 16) << 4) * reqWidth) / 256;
			for (int x = 0; x < halfWidth; x++) {
				int ind2 = ind + (x << 1) / 16;
				if (subBlockReplication == null || subBlockReplication[ind2] == 0) {
					// 2 pixels horizontal line
					short cY0 = yPlane[yOffset];
					cY0 &= 0xFF;
					yOffset++;

					short cY1 = yPlane[yOffset];
					cY1 &= 0xFF;
					yOffset++;

					// Cr
					short cV = vPlane[vOffset];
					cV &= 0xFF;

					// Cb
					short cU = uPlane[uOffset];
					cU &= 0xFF;

					// calculate 2nd stage conversion tables values
					short gO = (short) (cbToGreen[cU] + crToGreen[cV]);

					// next UV values
					uOffset++;
					vOffset++;

					// convert 2 RGB pixels values
					byte r0 = (byte) (crToRed[(cY0 << 8) | cV] & 0xff);
					byte r1 = (byte) (crToRed[(cY1 << 8) | cV] & 0xff);
					byte g0 = (byte) (clampTable[256 + (cY0 - gO)] & 0xff);
					byte g1 = (byte) (clampTable[256 + (cY1 - gO)] & 0xff);
					byte b0 = (byte) (cbToBlue[(cY0 << 8) | cU] & 0xff);
					byte b1 = (byte) (cbToBlue[(cY1 << 8) | cU] & 0xff);

					// fill image pixel values
					canvas[canvasPos++] = 0xFF000000 | ((r0 & 0xFF) << 16) | ((g0 & 0xFF) << 8) | (b0 & 0xFF);
					canvas[canvasPos++] = 0xFF000000 | ((r1 & 0xFF) << 16) | ((g1 & 0xFF) << 8) | (b1 & 0xFF);
				} else {
					yOffset += 16;
					uOffset += 8;
					vOffset += 8;
					canvasPos += 16;
					x += 7;
				}
			}

			// prepare for next line
			canvasPos += (cachedWidth - reqWidth);
			yOffset += (stride - reqWidth);
			// Chroma rows are stride / 2 wide and advance on every line.
			uOffset += (stride - reqWidth) / 2;
			vOffset += (stride - reqWidth) / 2;
		}

		// pixel blending
		applyBlending(reqX, reqY, reqWidth, reqHeight, stride, canvasWidth, yPlane, canvas, subBlockReplication);

	}

	/*
	 * YUV 4:4:4 converter.
	 */
	public final void convertYuv444ToRgb(int[] canvas, final int canvasWidth, final int canvasHeight,
			final int reqX, final int reqY, final int reqWidth, final int reqHeight, final int stride,
			final byte[] yPlane, int yOffset, final byte[] uPlane, int uOffset, final byte[] vPlane, int vOffset,
			final byte[] subBlockReplication) {

		// reallocate working line buffers size changed
		allocateRows(canvasWidth, canvasHeight);

		// save position of first pixel in canvas int array
		int canvasPos = (reqY * cachedWidth) + reqX;

		// apply color degradation
		applyRampToPlane(reqWidth, reqHeight, stride, yPlane, 8, subBlockReplication);

		// sanity checks (only active with assertions enabled)
		assert cachedWidth != 0 && cachedHeight != 0 && reqWidth != 0 && reqHeight != 0;
		assert yPlane != null && uPlane != null && vPlane != null;

		// YUV 444 planes in RGB buffer
		for (int y = 0; y < reqHeight; y++) {
			final int ind = (((y / 16) << 4) * reqWidth) / 256;
			for (int x = 0; x < reqWidth; x++) {
				int ind2 = ind + x / 16;
				if (subBlockReplication == null || subBlockReplication[ind2] == 0) {
					// current Y, V (Cr) and U (Cb) values
					short cY = yPlane[yOffset];
					cY &= 0xFF;

					short cV = vPlane[vOffset];
					cV &= 0xFF;

					short cU = uPlane[uOffset];
					cU &= 0xFF;

					int g = cbToGreen[cU] + crToGreen[cV];
					byte r = (byte) (crToRed[(cY << 8) | cV] & 0xff);
					byte g0 = (byte) (clampTable[256 + (cY - g)] & 0xff);
					byte b0 = (byte) (cbToBlue[(cY << 8) | cU] & 0xff);

					yOffset++;
					uOffset++;
					vOffset++;

					// fill canvas pixel value 
					canvas[canvasPos++] = 0xFF000000 | ((r & 0xFF) << 16) | ((g0 & 0xFF) << 8) | (b0 & 0xFF);
				} else {
					yOffset += 16;
					uOffset += 16;
					vOffset += 16;
					canvasPos += 16;
					// In 4:4:4 a skipped block covers 16 samples of every plane.
					x += 15;
				}
			}

			canvasPos += (cachedWidth - reqWidth);
			yOffset += (stride - reqWidth);
			uOffset += (stride - reqWidth);
			vOffset += (stride - reqWidth);
		}

		// pixel blending
		applyBlending(reqX, reqY, reqWidth, reqHeight, stride, canvasWidth, yPlane, canvas, subBlockReplication);

	}

	/*
	 * Select adequate color map for given quality factor.
	 */
	private static int[][] lookupColorTable(int bitsY, int bitsC) throws ConsoleException {
		// Only the ten built pairs are accepted; others, e.g. (2, 5) or (6, 3), throw
		// ConsoleException. The palette decoders call this first, so an unsupported depth fails
		// before any buffer is touched.
		if (bitsY == 2) {
			if (bitsC == 3) {
				return colorTable2x3;
			}
			if (bitsC == 4) {
				return colorTable2x4;
			}
		}
		if (bitsY == 3) {
			if (bitsC == 3) {
				return colorTable3x3;
			}
			if (bitsC == 4) {
				return colorTable3x4;
			}
		}
		if (bitsY == 4) {
			if (bitsC == 3) {
				return colorTable4x3;
			}
			if (bitsC == 4) {
				return colorTable4x4;
			}
		}
		if (bitsY == 5) {
			if (bitsC == 4) {
				return colorTable5x4;
			}
			if (bitsC == 5) {
				return colorTable5x5;
			}
		}
		if (bitsY == 6) {
			if (bitsC == 4) {
				return colorTable6x4;
			}
			if (bitsC == 5) {
				return colorTable6x5;
			}
		}

		throw new ConsoleException("Unknown Quantization");

	}

	/*
	 * Palette decoder (YUV 4:2:0).
	 */
	public final void decodePalette420(int[] canvas, int canvasWidth, int canvasHeight, int bitsY, int bitsC, int x, int y,
			int reqWidth, int reqHeight, int stride, byte[] yPlane, int yOffset, short[] palette, int paletteOffset,
			byte[] subBlockReplication) throws ConsoleException {
		// select color palette for given color factor
		int[][] colorTable = lookupColorTable(bitsY, bitsC);

		// reallocate working line buffers size changed
		allocateRows(canvasWidth, canvasHeight);

		// save position of first pixel in canvas int array
		int canvasPos = (y * cachedWidth) + x;

		// sanity checks (only active with assertions enabled)
		assert cachedWidth != 0 && cachedHeight != 0 && reqWidth != 0 && reqHeight != 0;
		assert yPlane != null && palette != null;

		// apply color degradation (if needed)
		applyRampToPlane(reqWidth, reqHeight, stride, yPlane, bitsY, subBlockReplication);

		// color palette to RGB values using YUV 4:2:0 method
		for (int l = 0; l < reqHeight / 2; l++) {
			// Each pass covers two canvas rows: one palette index per 2x2 block, with Y read from
			// this row and from the row stride below.
			final int ind = (((l << 1) / 16 << 4) * reqWidth) / 256;
			for (int c = 0; c < reqWidth / 2; c++) {
				int ind2 = ind + (2 * c) / 16;
				if (subBlockReplication == null || subBlockReplication[ind2] == 0) {
					// Pi
					short Pi = palette[paletteOffset++];

					// RGB(n) (2x2 pixels for 1 palette index in SRFB:palette_se)
					short Yi = yPlane[yOffset];
					Yi = (short) (Yi & 0x00FF);

					// Yi must be below 1 << bitsY and Pi below 1 << (2 * bitsC) to stay inside the
					// colour table.
					canvas[canvasPos] = colorTable[Yi][Pi];
					canvas[canvasPos + cachedWidth] = colorTable[Yi = (short) (yPlane[yOffset + stride] & 0x00FF)][Pi];
					yOffset++;
					canvasPos++;

					Yi = (short) (yPlane[yOffset] & 0x00FF);
					canvas[canvasPos] = colorTable[Yi][Pi];
					canvas[canvasPos + cachedWidth] = colorTable[Yi = (short) (yPlane[yOffset + stride] & 0x00FF)][Pi];
					yOffset++;
					canvasPos++;

				} else {
					// A skipped block advances 16 Y samples and canvas pixels but only 8 palette
					// entries, one per pixel pair.
					yOffset += 16;
					paletteOffset += 8;
					canvasPos += 16;
					c += 7;
				}
			}
			// Skips a second row, because the lower row was already written through the +
			// cachedWidth and + stride offsets.
			canvasPos += (2 * cachedWidth - reqWidth);
			yOffset += (2 * stride - reqWidth);
			// Palette rows are stride / 2 entries apart.
			paletteOffset += (stride - reqWidth) / 2;
		}
	}

	/*
	 * Palette decoder (YUV 4:2:2).
	 */
	public final void decodePalette422(int[] canvas, int canvasWidth, int canvasHeight, int bitsY, int bitsC, int x, int y,
			int reqWidth, int reqHeight, int stride, byte[] yPlane, int yOffset, short[] palette, int paletteOffset,
			byte[] subBlockReplication) throws ConsoleException {
		// select color palette for given color factor
		int[][] colorTable = lookupColorTable(bitsY, bitsC);

		// reallocate working line buffers size changed
		allocateRows(canvasWidth, canvasHeight);

		// save position of first pixel in canvas int array
		int canvasPos = (y * cachedWidth) + x;

		// sanity checks (only active with assertions enabled)
		assert cachedWidth != 0 && cachedHeight != 0 && reqWidth != 0 && reqHeight != 0;
		assert yPlane != null && palette != null;

		// apply color degradation (if needed)
		applyRampToPlane(reqWidth, reqHeight, stride, yPlane, bitsY, subBlockReplication);

		// color palette to RGB values using YUV 4:2:2 method
		for (int l = 0; l < reqHeight; l++) {
			final int ind = ((l / 16) << 4) * reqWidth / 256;
			// One palette index covers two horizontal pixels on every line.
			for (int c = 0; c < reqWidth / 2; c++) {
				int ind2 = ind + (2 * c) / 16;
				if (subBlockReplication == null || subBlockReplication[ind2] == 0) {
					// Pi
					short Pi = palette[paletteOffset++];

					// RGB(n)
					short Yi = yPlane[yOffset++];
					Yi = (short) (Yi & 0x00FF);
					canvas[canvasPos++] = colorTable[Yi][Pi];

					Yi = (short) (yPlane[yOffset++] & 0x00FF);
					canvas[canvasPos++] = colorTable[Yi][Pi];

				} else {
					yOffset += 16;
					paletteOffset += 8;
					canvasPos += 16;
					c += 7;
				}
			}

			canvasPos += (cachedWidth - reqWidth);
			yOffset += (stride - reqWidth);
			paletteOffset += (stride - reqWidth) / 2;
		}
	}

	/*
	 * Palette decoder (YUV 4:4:4).
	 */
	public final void decodePalette444(int[] canvas, int canvasWidth, int canvasHeight, int bitsY, int bitsC, int x, int y,
			int reqWidth, int reqHeight, int stride, byte[] yPlane, int yOffset, short[] palette, int paletteOffset,
			byte[] subBlockReplication) throws ConsoleException {
		// select color palette for given color factor
		int[][] colorTable = lookupColorTable(bitsY, bitsC);

		// reallocate working line buffers size changed
		allocateRows(canvasWidth, canvasHeight);

		// save position of first pixel in canvas int array
		int canvasPos = (y * cachedWidth) + x;

		// sanity checks (only active with assertions enabled)
		assert cachedWidth != 0 && cachedHeight != 0 && reqWidth != 0 && reqHeight != 0;
		assert yPlane != null && palette != null;

		// apply color degradation (if needed)
		applyRampToPlane(reqWidth, reqHeight, stride, yPlane, bitsY, subBlockReplication);

		// color palette to RGB values
		for (int l = 0; l < reqHeight; l++) {
			final int ind = ((l / 16) << 4) * reqWidth / 256;
			for (int c = 0; c < reqWidth; c++) {
				int ind2 = ind + c / 16;
				if (subBlockReplication == null || subBlockReplication[ind2] == 0) {
					short Yi = (short) (yPlane[yOffset] & 0x00FF);

					// RGB(n)
					short Pi = palette[paletteOffset];
					canvas[canvasPos] = colorTable[Yi][Pi];

					yOffset++;
					paletteOffset++;
					canvasPos++;
				} else {
					yOffset += 16;
					paletteOffset += 16;
					canvasPos += 16;
					c += 15;
				}
			}
			canvasPos += (cachedWidth - reqWidth);
			yOffset += (stride - reqWidth);
			paletteOffset += (stride - reqWidth);
		}
	}

	/*
	 * Apply pixel blending operation.
	 */
	private void applyBlending(
			int x, int y, int width, int height, int stride, int canvasWidth, byte[] yPlane, int[] renderBuffer,
			byte[] subBlockReplication) {
		if (!blendEnabled) {
			return;
		}

		// pixel buffer offset selection
		int yOffset = 0;
		int canvasPos = (y * canvasWidth) + x;

		// loop through pixels
		for (int l = 0; l < height; l++) {
			int ind = (((l / 16) << 4) * width) / 256;
			for (int c = 0; c < width; c++) {
				int ind2 = ind + c / 16;
				if ((subBlockReplication == null || subBlockReplication[ind2] == 0)) {
					int rgb = renderBuffer[canvasPos];

					int red = (rgb >> 16) & 0xff;
					int green = (rgb >> 8) & 0xff;
					int blue = rgb & 0xff;

					// Reads Y as it is after applyRampToPlane changed it. Y rows are stride apart
					// and canvas rows canvasWidth apart.
					int lumColor = (yPlane[yOffset]) & 0xFF;
					yOffset++;

					// The weights sum to 256, so white stays 255; e.g. 200, 100, 50 gives lum
					// 31850 / 256 = 124.
					final int lum = (red * 77 + green * 150 + blue * 29) / 256;

					// Moves the pixel toward its Y value. When the pixel is too bright, each
					// channel is scaled by lumColor / lum; e.g. lum 124 and Y 62 halve red from
					// 200 to 100. When it is too dark, the distance to 255 is scaled instead. lum
					// is at least 2 here and at most 253 in the other branch, so neither branch
					// divides by zero.
					if ((lum - lumColor) > 1) {
						red = red * lumColor / lum;
						green = green * lumColor / lum;
						blue = blue * lumColor / lum;
					} else if ((lumColor - lum) > 1) {
						red = 255 - ((255 - red) * (255 - lumColor)) / (255 - lum);
						green = 255 - ((255 - green) * (255 - lumColor)) / (255 - lum);
						blue = 255 - ((255 - blue) * (255 - lumColor)) / (255 - lum);
					} else {
						// A difference of 1 or less leaves the pixel as it is.
						canvasPos++;
						continue;
					}

					// pack as ARGB
					renderBuffer[canvasPos++] = (255 << 24) | ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff);
				} else {
					yOffset += 16;
					canvasPos += 16;
					c += 15;
				}
			}

			yOffset += (stride - width);
			canvasPos += (canvasWidth - width);
		}

	}

}
