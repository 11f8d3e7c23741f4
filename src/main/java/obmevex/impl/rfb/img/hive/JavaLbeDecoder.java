/*
 * Decodes a region of 16-by-16 tiles from a bit stream into one byte per pixel plus a 2-by-2
 * subsampled table of secondary values. Both are handed to a YuvRgbConverter, which draws them
 * into the canvas. For each tile, decodeRegion reads a skip count of unchanged tiles and flags
 * them in tileFlags, and decodes changed tiles with readTile's literal and run-length codes.
 * decodeRegion relies on the buffers that setDimensions allocates, and reset forces that
 * allocation again. The returned rectangle bounds only the tiles actually decoded.
 */
package obmevex.impl.rfb.img.hive;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import nn.pp.obmevex.impl.rfb.img.YuvRgbConverter;
import obmevex.impl.rfb.RfbHandler;

//
// Java implementation of the LBE image decoding
//
public class JavaLbeDecoder extends ImageDecoderLBE
{
	protected YuvRgbConverter colorConverter;
	
	protected byte[] pixels;
	protected short[] subtileIndices;
	protected byte[] tileFlags;
	
	protected JavaLbeDecoder(Logger logger, RfbHandler handler, int variant)
	{
		super(logger, handler, variant);
		this.colorConverter = new YuvRgbConverter();
	}

    public JavaLbeDecoder(Logger logger, RfbHandler handler)
    {
    	this(logger, handler, 0);
    }
    
	@Override
	public final void reset()
	{
		tileFlags = null;
	}

	@Override
	public final void setLevel(int value)
	{
		colorConverter.setLevel(value);
	}

	@Override
	public final void setBlendEnabled(boolean value)
	{
		colorConverter.setBlendEnabled(value);
	}

	@Override
	protected final void setDimensions(int width, int height)
	{
		assert (width > 0 && height > 0);
		
		// Buffers are rebuilt only on a size change or after reset. For 64 by 32 that is 2048
		// pixel bytes, 8 tile flags and 512 subsampled entries.
		if (this.width != width || this.height != height || tileFlags == null)
		{
			int numPixels = width * height;
			int numTiles = numPixels / 0x100;
			
			pixels = new byte[numPixels];
			subtileIndices = new short[numPixels / getSubsampleX() / getSubsampleY()];
			tileFlags = new byte[numTiles];
		}
		
		super.setDimensions(width, height);
	}
	
	protected int getPaletteBits(int subEncoding) throws ConsoleException
	{
		// Only the low 3 bits matter. Values 2 to 7 give primary widths of 2, 2, 3, 3, 4 and 4
		// bits, and 0 or 1 is rejected.
		switch (subEncoding & 7)
		{
		case 2:
		case 3:
			return 2;
		case 4:
		case 5:
			return 3;
		case 6:
		case 7:
			return 4;
		default:
			throw new ConsoleException("LBE: unknown subencoding");
		}
	}
	
	protected int getIndexBits(int subEncoding) throws ConsoleException
	{
		// Even low bits give 3-bit indices and odd ones 4-bit indices. For subencoding 5 that
		// means 3-bit primary values and 4-bit indices, which decodeRegion doubles to 8 bits for
		// readTile.
		switch (subEncoding & 7)
		{
		case 2:
		case 4:
		case 6:
			return 3;
		case 3:
		case 5:
		case 7:
			return 4;
		default:
			throw new ConsoleException("LBE: unknown subencoding");
		}
	}
	
	protected int getSubPaletteSize()
	{
		// 64 entries, one per 2-by-2 cell of a 16-by-16 tile at the default subsampling.
		return 0x40;
	}
	
	protected int getSubsampleX()
	{
		return 2;
	}
	
	protected int getSubsampleY()
	{
		return 2;
	}

	@Override
	protected final Rectangle decodeRegion(int subencoding, int x, int y, int regionWidth, int regionHeight) throws IOException, ConsoleException
	{
		// Reset the bitstream state
    	bitBuffer = 0;
    	bitCount = 0;

    	codeBuffer = 0;
    	codeBits = 0;

		final int subsampleX = getSubsampleX();
		final int subsampleY = getSubsampleY();
		
    	final int firstPaletteBits = getPaletteBits(subencoding);
    	final int indexBits = getIndexBits(subencoding);

    	int tileOffset = 0;
    	int subtileOffset = 0;
    	
    	int tilesPerRow = regionWidth / 0x10;
    	// These steps move from the end of a tile row to the start of the next. With regionWidth
    	// 64, tileOffset reaches 64 after four tiles and the extra 960 lands on 1024, the start of
    	// pixel row 16. subtileOffset reaches 32, and the extra 7 times 32 lands on 256, the start
    	// of subsampled row 8.
    	final int pixelRowStep = regionWidth * 0xf;
    	final int subtileRowStep = (0x10 / subsampleY - 1) * (regionWidth / subsampleX);
    	int readOffset, writeOffset;
    	int tilesInRow = 0;
    	
		int skipCount = readSkipCount();
		
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = 0;
		int maxY = 0;
		
		Arrays.fill(tileFlags, (byte) 0);
		
		int tileIndex = 0;
		
		for (int oY = 0; oY < regionHeight; oY += 0x10)
		{
			for (int oX = 0; oX < regionWidth; oX += 0x10, ++tileIndex)
			{
				logger.log(Level.FINEST, "Decoding hextile at (" + oX + ", " + oY + ")");
				
				// A negative skip count ends the region; the tile it was read for is left
				// undecoded.
				if (skipCount < 0)
				{
					break;
				}
				
				if (skipCount > 0)
				{
					// Unchanged tile
					if (tilesInRow == tilesPerRow)
					{
						tilesInRow = 0;
						tileOffset += pixelRowStep;
						subtileOffset += subtileRowStep;
					}
					
					tileOffset += 0x10;
					subtileOffset += 0x10 / subsampleX;
					tilesInRow++;
					skipCount--;
					
					// Flag 1 marks an unchanged tile; decoded tiles keep the 0 set by the fill
					// above.
					tileFlags[tileIndex] = 1;
					continue;
				}
				
				readRunLength();
				
				if (tilesInRow == tilesPerRow)
				{
					tilesInRow = 0;
					tileOffset += pixelRowStep;
					subtileOffset += subtileRowStep;
				}
	
				if (oX < minX)
				{
					minX = oX;
				}
				
				if (oY < minY)
				{
					minY = oY;
				}
				
				if (oX > maxX)
				{
					maxX = oX;
				}
				
				if (oY > maxY)
				{
					maxY = oY;
				}
				
				// Decode the primary and secondary entries of the tile
				short[] entries = new short[0x100];
				short[] subentries = new short[this.getSubPaletteSize()];
				// Secondary values are read with twice indexBits, for example 8 bits when the
				// index width is 4.
				readTile(firstPaletteBits, indexBits << 1, entries, subentries);
				
				// Write primary table to block
				for (int subIndex = 0; subIndex < 0x10; ++subIndex)
				{
					// Entries are stored row-major, 16 per row, and copied row by row using
					// regionWidth as the stride into pixels.
					writeOffset = tileOffset + subIndex * regionWidth;
					readOffset = subIndex << 4;
					
					for (int index = 0; index < 0x10; ++index, ++writeOffset, ++readOffset)
					{
						pixels[writeOffset] = (byte) entries[readOffset];
					}
				}
				
				// Write secondary table to block
				for (int subIndex = 0; subIndex < 0x10 / subsampleY; ++subIndex)
				{
					// With subsampling 2, each tile contributes 8 rows of 8 entries, spaced
					// regionWidth / 2 apart.
					writeOffset = subtileOffset + subIndex * regionWidth / subsampleX;
					readOffset = subIndex * 0x10 / subsampleX;
					
					System.arraycopy(subentries, readOffset, subtileIndices, writeOffset, 0x10 / subsampleX);
				}
				
				tileOffset += 0x10;
				subtileOffset += 0x10 / subsampleX;
				tilesInRow++;
				
				skipPadding();
				
				skipCount = readSkipCount();
			}
			
			if (skipCount < 0)
			{
				break;
			}
		}
		
		// The tile where decoding stopped and every tile after it are flagged as unchanged.
		Arrays.fill(tileFlags, tileIndex, regionWidth * regionHeight / 0x100, (byte) 0x01);
		
		inputBuffer.skip((bitCount + codeBits) / 8); // Release input bytes consumed
		
        if (minX == Integer.MAX_VALUE)
        {
        	// No tile was decoded
        	return new Rectangle();
        }

        drawRect(x, y, regionWidth, regionHeight, firstPaletteBits, indexBits);

        // The max values are tile origins, so 16 is added to cover the last tile. Tiles at (16, 0)
        // and (48, 32) give a 48-by-48 rectangle at (x + 16, y).
        return new Rectangle(x + minX, y + minY, maxX - minX + 0x10, maxY - minY + 0x10);
	}
	
	protected void drawRect(int x, int y, int w, int h, int firstPaletteBits, int indexBits) throws ConsoleException
	{
        // Convert the decoded tiles into the block buffer
        colorConverter.decodePalette420(
        	canvas,
        	width, height,
        	firstPaletteBits, indexBits,
        	x, y,
        	w, h,
        	w,
        	pixels, 0,
        	subtileIndices, 0,
        	tileFlags);
	}
	
    private void readTile(int paletteBits, int indexBits, short[] entries, short[] subentries) throws IOException
    {
        // Pass 0 fills the 256 primary entries and pass 1 the secondary ones. Both use the same
        // code format but differ in value width, row length and long-run count width.
        for (int i = 0; i <= 1; i++)
        {
            int bits, entriesPerRun, numEntries, countBits;
            short[] target;

            if (i == 0)
            {
            	bits = paletteBits;
                entriesPerRun = 0x10;
                target = entries;
                countBits = 8;
                numEntries = 0x100;
            }
            else
            {
                bits = indexBits;
                entriesPerRun = 0x10 / this.getSubsampleX();
                target = subentries;
                // Long secondary runs use a 6-bit count for variant 0 and 8 bits otherwise.
                countBits = variant == 0 ? 6 : 8;
                numEntries = getSubPaletteSize();
            }

            int bitMask = (1 << bits) - 1;
            int numEntriesWritten = 0;
            while (numEntriesWritten < numEntries)
            {
                // Check to see if this is a pixel value or a run length
                if (takeBits(1) == 0)
                {
                    // Pixel
                    target[numEntriesWritten++] = (short) (takeBits(bits) & bitMask);
                }
                else
                {
                    // Run length
                    int runCode = takeBits(2);

                    // Determine the offset of the entries to repeat
                    int distance;
                    // If the run code's bit with value 2 is set, entries are copied from the
                    // previous entry. Otherwise they come from the entry one row above: 16 entries
                    // back for primary, 8 for secondary.
                    if ((runCode & 2) != 0)
                        distance = 1;
                    else
                        distance = entriesPerRun;

                    // Determine the number of times to repeat
                    int repeatCount;
                    // If the bit with value 1 is clear, the run is 1 or 2 entries. If it is set, 4
                    // more bits are read: 0 to 13 mean 3 to 16, 14 reads an explicit count plus 3,
                    // and 15 fills the rest of the table. For example, run code 3 followed by the
                    // 4-bit value 5 repeats the previous entry 8 times.
                    if ((runCode & 1) == 0)
                        repeatCount = 1 + takeBits(1);
                    else
                    {
                        repeatCount = takeBits(4);
                        if (repeatCount <= 13)
                            repeatCount += 3;
                        else
                        {
                            if (repeatCount == 14)
                            {
                            	repeatCount = takeBits(countBits);
                                repeatCount += 3;
                            }
                            else
                                repeatCount = numEntries - numEntriesWritten;
                        }
                    }

                    for (; (repeatCount != 0 && numEntriesWritten < numEntries); numEntriesWritten++, repeatCount--)
                    {
                        // Copies that would reach before the start of the table write 0, and the
                        // loop never writes past numEntries however large the count.
                        target[numEntriesWritten] = numEntriesWritten < distance ? (short) 0 : target[numEntriesWritten - distance];
                    }
                }
            }
        }
    }
}
