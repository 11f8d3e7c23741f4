/*
 * Decodes one region of DCT-coded macroblocks into Y, Cb and Cr planes of equal size, then passes
 * them with blockFlags to the 4:4:4 color converter. Each 16x16 macroblock is either skipped, as
 * counted by readSkipCount, or coded as twelve 8x8 blocks: four luma, four Cb and four Cr. The DC
 * predictors for each component chain from one decodeBlock call to the next. The bit readers,
 * predictors and flags are reset on each call, and the result bounds the decoded macroblocks.
 */
package nn.pp.obmevex.impl.rfb.img.encoding;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import obmevex.impl.rfb.RfbHandler;
import nn.pp.obmevex.impl.rfb.img.hive.DctDecoder;

final public class ColorTileDecoder12 extends TileDecoderBase {
	
	public ColorTileDecoder12(final Logger userlogger, final RfbHandler parser) {
		super(userlogger, parser);
	}

	/**
	 * Both sampling factors are 1, which fits chroma planes written at the same pitch as luma.
	 */
	@Override
	protected final int getHorizontalSampling() {
		return 1;
	}

	@Override
	protected final int getVerticalSampling() {
		return 1;
	}

	@Override
	protected final int getBlocksPerMacroblock() {
		return 12;
	}

	/**
	 * Rounds each side up to whole macroblocks in long arithmetic, so 40x20 gives 3*2=6.
	 */
	private static long macroblockCount(final int regionW, final int regionH) {
		return ((regionW + 15L) / 16) * ((regionH + 15L) / 16);
	}

	@Override
	protected final Rectangle decodeRegion(final int qt, final int x, final int y, final int regionW, final int regionH) throws IOException {
		// Counts whole macroblocks per row, truncated, and widthCount is compared to it to move
		// the offsets down one macroblock row; 64 gives 4.
		final int blocksPerRow = regionW / 16;

		// Rejects negative sizes and regions whose macroblocks or 12*64 coefficients per
		// macroblock exceed the buffers; 32x32 needs 4 flags and 3072 coefficients.
		if (regionW < 0 || regionH < 0
				|| macroblockCount(regionW, regionH) > this.blockFlags.length
				|| macroblockCount(regionW, regionH) * 12 * 64 > this.coeffs.length) {
			throw new IOException("Region " + regionW + "x" + regionH + " exceeds decoder buffers");
		}

		// The tables are rebuilt only when the low four bits of qt change, so 0x13 after 0x03
		// reuses them.
		if (this.quantIndex != (0x0F & qt)) {
			this.quantIndex = 0x0F & qt;
			this.buildQuantTables();
		}
		
		// Clears both bit buffers so that no bits from an earlier region are read.
		this.bitBuffer = 0;
		this.bitCount = 0;
		this.codeBuffer = 0;
		this.codeBits = 0;

		int blockOffset = 0;
		final int pitch = regionW;

		// output offsets of the upper and lower block rows of the current macroblock
		int upperOffset = 0;
		// After a row is crossed the offsets have already moved regionW bytes, and rowSkip adds 15
		// more rows to make 16; for regionW 32 that is 32+480=512.
		int lowerOffset = regionW * 8;
		int chromaUpperOffset = 0;
		int chromaLowerOffset = regionW * 8;
		final int rowSkip = regionW * 15;

		int widthCount = 0;
	
		this.predCr = this.predCb = this.predY = 0;

		logger.log(Level.FINEST, new StringBuilder().append("X ").append(x).append(" Y ").append(y)
				.append(" W ").append(regionW).append(" H ").append(regionH).toString());

		// A positive count skips that many macroblocks before the next coded one, and a negative
		// count ends decoding.
		int skip = this.readSkipCount();
		final int max = (int) macroblockCount(regionW, regionH);
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = 0;
		int maxY = 0;
		
		// Decoded macroblocks keep flag 0, while skipped and unreached ones get 1.
		Arrays.fill(this.blockFlags, (byte)0);
		int macroblockIndex = 0;

		for (int currY = 0; currY < regionH; currY += 16) {
			for (int currX = 0; currX < regionW; currX += 16, ++macroblockIndex) {
				logger.log(Level.FINEST, new StringBuilder().append("Decoding hextile at (").append(currX).append(", ").append(currY).append(")").toString());

				// in subsampled mode the DC prediction restarts with every macroblock
				if (this.isSubsampled()) 
					this.predCr = this.predCb = this.predY = 0;
				
				if (skip < 0) break;
				
				// A skipped macroblock only moves every offset 16 bytes right, because chroma is
				// full width here.
				if (skip > 0) {
					if (widthCount == blocksPerRow) {
						widthCount = 0;
						upperOffset += rowSkip;
						lowerOffset += rowSkip;
						chromaUpperOffset += rowSkip;
						chromaLowerOffset += rowSkip;
					}
					
					upperOffset += 16;
					lowerOffset += 16;
					chromaUpperOffset += 16;
					chromaLowerOffset += 16;

					++widthCount;
					--skip;
					this.blockFlags[macroblockIndex] = 1;
				} else {				
					this.skipPadding();
					// Tracks the origins of the decoded macroblocks for the returned rectangle.
					if (currX < minX) minX = currX;
					if (currY < minY) minY = currY;
					if (currX > maxX) maxX = currX;
					if (currY > maxY) maxY = currY;
	
					for (int k = 0; k <= 11; ++k) {
						// Each block owns 64 coefficients, so macroblock 2, block 5 starts at
						// (24+5)*64=1856.
						int offset = ((macroblockIndex * 12) + k) << 6;
						Arrays.fill(this.coeffs, offset, offset + 64, (short) 0);
						
						// widthCount changes only after all twelve blocks, so this wrap fires only
						// at k=0.
						if (widthCount == blocksPerRow){
							widthCount = 0;
							upperOffset += rowSkip;
							lowerOffset += rowSkip;
							chromaUpperOffset += rowSkip;
							chromaLowerOffset += rowSkip;
						}

						int component = 0;
						int prediction = 0;
						byte[] outputArr = null;

						int[] quantizationTable = null;
						HuffmanEntry[] dcTable = null;
						HuffmanEntry[] acTable = null;

						if (k <= 3) { // Y blocks (0, 1, 2, 3)
							quantizationTable = this.lumaQuant;
							dcTable = this.lumaDcTable;
							acTable = this.lumaAcTable;
							prediction = this.predY;
							component = 0;
							
							outputArr = this.outputY;

							// Blocks 0 and 1 sit side by side in the upper 8 rows and blocks 2 and
							// 3 in the lower 8 rows, each moving its offset by 8.
							switch (k) {
							case 0:
							case 1:
								blockOffset = upperOffset;
								upperOffset += 8;
								break;
							case 2:
							case 3:
								blockOffset = lowerOffset;
								lowerOffset += 8;
								break;
							}
						} else { // Cb blocks (4 to 7), Cr blocks (8 to 11)
							quantizationTable = this.chromaQuant;
							dcTable = this.chromaDcTable;
							acTable = this.chromaAcTable;
							if (k <= 7) {
								outputArr = this.outputCb;
								prediction = this.predCb;
								component = 1;
							} else {
								outputArr = this.outputCr;
								prediction = this.predCr;
								component = 2;
							}
							// Cb and Cr take the same positions in their own planes, so the shared
							// offsets advance by 16 only after Cr blocks 9 and 11.
							switch (k) {
							case 4:
							case 8:
								blockOffset = chromaUpperOffset;
								break;
							case 5:
							case 9:
								blockOffset = chromaUpperOffset + 8;
								break;
							case 6:
							case 10:
								blockOffset = chromaLowerOffset;
								break;
							case 7:
							case 11:
								blockOffset = chromaLowerOffset + 8;
								break;
							}
							if (k == 9)
								chromaUpperOffset += 16;
							if (k == 11)
								chromaLowerOffset += 16;
						}
						// The last byte of the block lands at blockOffset+7*pitch+7, which must
						// lie inside the plane.
						if ((long) blockOffset + 7L * pitch + 8 > outputArr.length) {
							throw new IOException("Block offset " + blockOffset + " exceeds output buffer");
						}
						// decodeBlock takes and returns the component's DC predictor, which then
						// feeds that component's next block.
						prediction = this.decodeBlock(this.coeffs, offset, prediction, quantizationTable, dcTable, acTable);
						switch (component) {
						case 0:
							this.predY = prediction;
							break;
						case 1:
							this.predCb = prediction;
							break;
						case 2:
							this.predCr = prediction;
							break;
						}

						DctDecoder.IdctTransform.inverseDctToPixels(this.coeffs, offset, outputArr, blockOffset, pitch);
					}
					++widthCount;
					
					this.skipPadding();
					skip = this.readSkipCount();
				}
			}			
			if (skip < 0) break;
		}		

		// A negative count at index 3 of 4 marks macroblock 3 as undecoded.
		Arrays.fill(this.blockFlags, macroblockIndex, max, (byte)1);
		
		logger.log(Level.FINEST, new StringBuilder().append("stored: ").append(this.bitCount)
				.append(" count: ").append(this.codeBits).toString());
		// Whole bytes still held in both bit buffers, so 13+11 bits gives 3.
		inputBuffer.skip((bitCount + codeBits) / 8);
		
		// If no macroblock was coded, returns an empty rectangle and skips color conversion.
		if (minX == Integer.MAX_VALUE)
			return new Rectangle();
		
		colorConverter.convertYuv444ToRgb(this.canvas, this.width, this.height, x, y, regionW, regionH, pitch, this.outputY, 0, outputCb, 0, outputCr, 0, blockFlags);
			
		// Each decoded origin spans 16 pixels and is not clipped to the region; origins (16,0) and
		// (32,16) give width 32 and height 32.
		return new Rectangle(x + minX, y + minY, maxX + 16 - minX, maxY + 16 - minY);
	}
}
