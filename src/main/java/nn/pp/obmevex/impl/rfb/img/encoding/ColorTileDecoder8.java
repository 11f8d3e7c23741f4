/*
 * Decodes one region of DCT-coded macroblocks into a full-width Y plane and half-width Cb and Cr
 * planes, then passes them with blockFlags to the 4:2:2 color converter. Each 16x16 macroblock is
 * skipped, as counted by readSkipCount, or coded as eight 8x8 blocks: four luma, then two Cb and
 * two Cr stacked vertically. The DC predictors for each component chain from one decodeBlock call
 * to the next and restart with each region. The result bounds the decoded macroblocks.
 */
package nn.pp.obmevex.impl.rfb.img.encoding;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import obmevex.impl.rfb.RfbHandler;
import nn.pp.obmevex.impl.rfb.img.hive.DctDecoder;

final public class ColorTileDecoder8 extends TileDecoderBase {

	public ColorTileDecoder8(final Logger userlogger, final RfbHandler parser) {
		super(userlogger, parser);
	}

	/**
	 * Vertical sampling is 1 and the horizontal factor is inherited, so chroma keeps full height
	 * at half width.
	 */
	@Override
	protected final int getVerticalSampling() {
		return 1;
	}

	@Override
	protected final int getBlocksPerMacroblock() {
		return 8;
	}

	/**
	 * Rounds each side up to whole macroblocks in long arithmetic, so 40x20 gives 3*2=6.
	 */
	private static long macroblockCount(final int regionW, final int regionH) {
		return ((regionW + 15L) / 16) * ((regionH + 15L) / 16);
	}

	@Override
	protected final Rectangle decodeRegion(final int qt, final int x, final int y, final int regionW, final int regionH) throws IOException {
		final int blocksPerRow = regionW / 16;

		// Each macroblock needs 8*64 coefficients, so 32x32 needs 2048 coefficients and 4 flags.
		if (regionW < 0 || regionH < 0
				|| macroblockCount(regionW, regionH) > this.blockFlags.length
				|| macroblockCount(regionW, regionH) * 8 * 64 > this.coeffs.length) {
			throw new IOException("Region " + regionW + "x" + regionH + " exceeds decoder buffers");
		}

		// The tables are rebuilt only when the low four bits of qt change, so 0x13 after 0x03
		// reuses them.
		if (this.quantIndex != (0x0F & qt)) {
			this.quantIndex = 0x0F & qt;
			this.buildQuantTables();
		}
		
		this.bitBuffer = 0;
		this.bitCount = 0;
		this.codeBuffer = 0;
		this.codeBits = 0;

		byte[] outputArr = null;
		int blockOffset = 0;
		final int pitch = regionW;

		// output offsets of the upper and lower block rows of the current macroblock
		int upperOffset = 0;
		int lowerOffset = regionW * 8;
		int chromaUpperOffset = 0;
		// Chroma rows are regionW/2 bytes apart, so the lower chroma block starts 8 such rows
		// down, which is 128 for regionW 32.
		int chromaLowerOffset = regionW * 8 / 2;
		final int lumaRowSkip = regionW * 15;
		// After a row is crossed the chroma offsets have moved regionW/2 bytes, and 15 more chroma
		// rows make 16; 16+240=256 for regionW 32.
		final int chromaRowSkip = 15 * (regionW / 2);

		int widthCount = 0;
		int prediction = 0;
		
		this.predCr = this.predCb = this.predY = 0;

		logger.log(Level.FINEST, new StringBuilder().append("X ").append(x).append(" Y ").append(y)
				.append(" W ").append(regionW).append(" H ").append(regionH).toString());

		// A positive count skips that many macroblocks, and a negative count ends both loops.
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
				
				// A skipped macroblock is 16 bytes wide in luma and 8 bytes wide in chroma.
				if (skip > 0) {
					if (widthCount == blocksPerRow) {
						widthCount = 0;
						upperOffset += lumaRowSkip;
						lowerOffset += lumaRowSkip;
						chromaUpperOffset += chromaRowSkip;
						chromaLowerOffset += chromaRowSkip;
					}
					
					upperOffset += 16;
					lowerOffset += 16;
					chromaUpperOffset += 8;
					chromaLowerOffset += 8;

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
	
					for (int k = 0; k <= 7; ++k) {
						// Each block owns 64 coefficients, so macroblock 1, block 3 starts at
						// (8+3)*64=704.
						int offset = ((macroblockIndex * 8) + k) << 6;
						
						Arrays.fill(this.coeffs, offset, offset + 64, (short) 0);
						
						// widthCount changes only after all eight blocks, so this wrap fires only
						// at k=0.
						if (widthCount == blocksPerRow){
							widthCount = 0;
							upperOffset += lumaRowSkip;
							lowerOffset += lumaRowSkip;
							chromaUpperOffset += chromaRowSkip;
							chromaLowerOffset += chromaRowSkip;
						}

						int component = 0;

						int[] quantizationTable = null;
						HuffmanEntry[] dcTable = null;
						HuffmanEntry[] acTable = null;
						int bufPitch = 0;
						
						// define block-specific parameters
						if (k <= 3) { // Y blocks (0, 1, 2, 3)
							quantizationTable = this.lumaQuant;
							dcTable = this.lumaDcTable;
							acTable = this.lumaAcTable;
							prediction = this.predY;
							component = 0;
							
							bufPitch = pitch;
							outputArr = this.outputY;

							// Blocks 0 and 1 fill the upper 8 luma rows and blocks 2 and 3 the
							// lower 8, each moving its offset by 8.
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
						} else { // Cb blocks (4, 5), Cr blocks (6, 7)
							quantizationTable = this.chromaQuant;
							dcTable = this.chromaDcTable;
							acTable = this.chromaAcTable;
							bufPitch = pitch / 2;
							// Cb blocks 4 and 5 fill the upper and lower halves of one 8-wide
							// column, and Cr blocks 6 and 7 reuse those offsets in their own plane
							// before moving them 8 right.
							switch (k) {
							case 4:
								outputArr = this.outputCb;
								blockOffset = chromaUpperOffset;
								prediction = this.predCb;
								component = 1;
								break;
							case 5:
								outputArr = this.outputCb;
								blockOffset = chromaLowerOffset;
								prediction = this.predCb;
								component = 1;
								break;
							case 6:
								outputArr = this.outputCr;
								blockOffset = chromaUpperOffset;
								chromaUpperOffset += 8;
								prediction = this.predCr;
								component = 2;
								break;
							case 7:
								outputArr = this.outputCr;
								blockOffset = chromaLowerOffset;
								chromaLowerOffset += 8;
								prediction = this.predCr;
								component = 2;
								break;
							}
						}

						// The check uses the pitch of the block's own plane, since the last byte
						// lands at blockOffset+7*bufPitch+7.
						if ((long) blockOffset + 7L * bufPitch + 8 > outputArr.length) {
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
						
						DctDecoder.IdctTransform.inverseDctToPixels(this.coeffs, offset, outputArr, blockOffset, bufPitch);
					}
					++widthCount;
					
					this.skipPadding();
					skip = this.readSkipCount();
				}
			}			
			if (skip < 0) break;
		}		

		// Marks every macroblock from the stop point to the end as undecoded.
		Arrays.fill(this.blockFlags, macroblockIndex, max, (byte)1);
		
		logger.log(Level.FINEST, new StringBuilder().append("stored: ").append(this.bitCount)
				.append(" count: ").append(this.codeBits).toString());
		// Whole bytes still held in both bit buffers, so 13+11 bits gives 3.
		inputBuffer.skip((bitCount + codeBits) / 8);
		
		// If no macroblock was coded, returns an empty rectangle and skips color conversion.
		if (minX == Integer.MAX_VALUE)
			return new Rectangle();

		colorConverter.convertYuv422ToRgb(this.canvas, this.width, this.height, x, y, regionW, regionH, pitch, outputY, 0, outputCb, 0, outputCr, 0, blockFlags);
		
		// Each decoded origin spans 16 pixels and is not clipped to the region.
		return new Rectangle(x + minX, y + minY, maxX + 16 - minX, maxY + 16 - minY);
	}
}
