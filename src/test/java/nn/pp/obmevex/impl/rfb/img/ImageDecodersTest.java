package nn.pp.obmevex.impl.rfb.img;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import nn.pp.loader.CountingDataInputStream;
import nn.pp.obmevex.impl.rfb.img.encoding2.HextileDecoder;
import nn.pp.obmevex.impl.rfb.img.encoding2.RawDecoder;
import obmevex.impl.rfb.DataChannel;
import obmevex.impl.rfb.InputStreamAdapter;
import obmevex.impl.rfb.PixelFormat;
import obmevex.impl.rfb.RfbHandler;
import obmevex.impl.rfb.img.hive.ImageDecoderLBE;

/**
 * Known-answer tests of the image decoders: each one decodes a small stream built here into a frame
 * and compares the frame, pixel by pixel, with what the encoding says it holds. Pixels the
 * rectangle does not cover must keep the marker value, and the byte after the rectangle's data
 * must still be readable.
 */
class ImageDecodersTest {

    private static final Logger LOG = Logger.getLogger(ImageDecodersTest.class.getName());
    private static final int UNTOUCHED = 0x12345678;
    private static final int TRAILER = 0x5A;

    /** A protocol 01.32 session (decoder variant 1) whose current rectangle has length bytes. */
    private static RfbHandler session(int length) {
        return new RfbHandler() {
            {
                majorVersion = 1;
                dataLength = length;
            }

            @Override
            public int getVersion() {
                return 1;
            }
        };
    }

    /** The rectangle's data followed by the trailer byte. */
    private static DataChannel channel(RfbHandler session, byte[] data) {
        byte[] bytes = Arrays.copyOf(data, data.length + 1);
        bytes[data.length] = TRAILER;
        return new InputStreamAdapter(session, new CountingDataInputStream(new ByteArrayInputStream(bytes)));
    }

    private static int[] frame(int stride, int rows) {
        int[] pixels = new int[stride * rows];
        Arrays.fill(pixels, UNTOUCHED);
        return pixels;
    }

    private static void fill(int[] pixels, int stride, int x, int y, int w, int h, int argb) {
        for (int row = y; row < y + h; row++) {
            Arrays.fill(pixels, row * stride + x, row * stride + x + w, argb);
        }
    }

    /** Writes bits most significant first, as the device codecs read them. */
    private static final class BitWriter {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int pending;
        private int count;

        /** Bits given as a string of 0 and 1; spaces only separate fields. */
        BitWriter bits(String bits) {
            for (char c : bits.toCharArray()) {
                if (c != ' ') {
                    put(c - '0', 1);
                }
            }
            return this;
        }

        BitWriter put(int value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                pending = pending << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(pending);
                    pending = 0;
                    count = 0;
                }
            }
            return this;
        }

        /** A DC or AC amplitude of the given category: negative values as value + 2^category - 1. */
        BitWriter amplitude(int value, int category) {
            return put(value < 0 ? value + (1 << category) - 1 : value, category);
        }

        byte[] toBytes() {
            if (count > 0) {
                put(0, 8 - count);
            }
            return out.toByteArray();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Standard RFB encodings, 32 bpp

    @Test
    void rawDecodesBigEndianXrgbPixelsIntoTheRectangle() throws Exception {
        // 3x2 at (1, 1) in a 16 pixel wide frame; the first byte of each pixel is padding
        byte[] data = {
                (byte) 0xEE, 0x11, 0x22, 0x33, 0x00, (byte) 0xFF, 0x00, 0x00, 0x7F, 0x00, 0x00, (byte) 0x80,
                0x01, 0x40, 0x50, 0x60, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        RfbHandler session = session(data.length);
        DataChannel in = channel(session, data);
        int[] pixels = frame(16, 16);

        new RawDecoder(LOG, session).decodeTile(in, pixels, 16, 16, 16, 16, 16, 0, 1, 1, 3, 2, PixelFormat.FORMAT_32BPP);

        int[] expected = frame(16, 16);
        expected[16 + 1] = 0xFF112233;
        expected[16 + 2] = 0xFFFF0000;
        expected[16 + 3] = 0xFF000080;
        expected[32 + 1] = 0xFF405060;
        expected[32 + 2] = 0xFF000000;
        expected[32 + 3] = 0xFFFFFFFF;
        assertArrayEquals(expected, pixels);
        assertEquals(TRAILER, in.readUnsignedByte());
    }

    @Test
    void hextileDecodesBackgroundForegroundColouredSubrectsAndRawTiles() throws Exception {
        // 36x3 at (1, 2) in a 48 pixel wide frame: tiles of 16x3, 16x3 and 4x3
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // tile 1: background, foreground and one subrect in the foreground colour at (3, 1), 2x1
        data.write(new byte[] {2 | 4 | 8, 0, 0x10, 0x20, 0x30, 0, (byte) 0xA0, (byte) 0xB0, (byte) 0xC0, 1, 0x31, 0x10});
        // tile 2: background kept from tile 1, two coloured subrects: (0, 0) 1x3 and (15, 2) 1x1
        data.write(new byte[] {8 | 16, 2, 0, 0, (byte) 0xFF, 0, 0x00, 0x02, 0, (byte) 0xFF, 0, 0, (byte) 0xF2, 0x00});
        // tile 3: raw pixels
        data.write(1);
        for (int i = 0; i < 12; i++) {
            data.write(new byte[] {0, (byte) (i * 20), (byte) (i * 10), (byte) i});
        }
        RfbHandler session = session(data.size());
        DataChannel in = channel(session, data.toByteArray());
        int[] pixels = frame(48, 16);

        new HextileDecoder(LOG, session).decodeTile(in, pixels, 48, 16, 48, 16, 16, 0, 1, 2, 36, 3,
                PixelFormat.FORMAT_32BPP);

        int[] expected = frame(48, 16);
        fill(expected, 48, 1, 2, 32, 3, 0xFF102030);
        fill(expected, 48, 1 + 3, 2 + 1, 2, 1, 0xFFA0B0C0);
        fill(expected, 48, 17, 2, 1, 3, 0xFF00FF00);
        fill(expected, 48, 17 + 15, 2 + 2, 1, 1, 0xFFFF0000);
        for (int i = 0; i < 12; i++) {
            expected[(2 + i / 4) * 48 + 33 + i % 4] = 0xFF000000 | i * 20 << 16 | i * 10 << 8 | i;
        }
        assertArrayEquals(expected, pixels);
        assertEquals(TRAILER, in.readUnsignedByte());
    }

    // ---------------------------------------------------------------------------------------------
    // Device codecs, protocol 01.32 (variant 1): a rectangle of two 16x16 blocks at (16, 16) in a
    // 48x32 frame, the first block unchanged (skip count 1), the second coded.

    @Test
    void ict420DecodesDcLevelsPerBlockAndAnAcCoefficient() throws Exception {
        // Quality 11 scales the luma DC step to exactly 1, so Y = 128 + DC; chroma DC 20 and 10
        // give Cb 149 and Cr 138. DC values are coded as differences within the macroblock.
        BitWriter bits = new BitWriter()
                .bits("10 000001")                                  // skip one macroblock
                .bits("1110").amplitude(40, 6).bits("1010")         // Y0: DC 40, end of block
                .bits("11110").amplitude(-80, 7).bits("1010")       // Y1: DC -40
                .bits("11110").amplitude(120, 7).bits("1010")       // Y2: DC 80
                .bits("11110").amplitude(-80, 7)                    // Y3: DC 0,
                .bits("11010").amplitude(20, 5).bits("1010")        //     horizontal AC (0, 1) 20
                .bits("11110").amplitude(20, 5).bits("00")          // Cb: DC 20
                .bits("1110").amplitude(10, 4).bits("00")           // Cr: DC 10
                .bits("11 1111111111111111");                       // end of rectangle
        byte[] data = bits.toBytes();
        RfbHandler session = session(data.length);
        DataChannel in = channel(session, data);
        int[] pixels = frame(48, 32);

        ImageDecoder decoder = obmevex.impl.rfb.img.hive.ImageDecoder.create420Decoder(LOG, session);
        Rectangle changed = decoder.decodeTile(in, pixels, 48, 32, 48, 32, 16, 11, 16, 16, 32, 16, PixelFormat.FORMAT_32BPP);
        assertEquals(new Rectangle(32, 16, 16, 16), changed);

        // With Cb 149 and Cr 138: R = Y + 14, G = Y - 14, B = Y + 36
        int[] expected = frame(48, 32);
        fill(expected, 48, 32, 16, 8, 8, 0xFFB69ACC); // Y 168
        fill(expected, 48, 40, 16, 8, 8, 0xFF664A7C); // Y 88
        fill(expected, 48, 32, 24, 8, 8, 0xFFDEC2F4); // Y 208
        // Y3: every column flat, Y falling from left to right and centred on 128
        int[] luma = new int[8];
        for (int column = 0; column < 8; column++) {
            int top = pixels[24 * 48 + 40 + column];
            luma[column] = (top >> 8 & 0xFF) + 14;
            assertEquals(0xFF000000 | luma[column] + 14 << 16 | luma[column] - 14 << 8 | luma[column] + 36, top);
            for (int row = 0; row < 8; row++) {
                expected[(24 + row) * 48 + 40 + column] = top;
            }
        }
        for (int column = 1; column < 8; column++) {
            assertTrue(luma[column] < luma[column - 1], "Y3 falls: " + Arrays.toString(luma));
            assertTrue(Math.abs(luma[column] + luma[7 - column] - 256) <= 1, "Y3 is centred: " + Arrays.toString(luma));
        }
        assertTrue(luma[0] - luma[7] >= 30, "Y3 AC amplitude: " + Arrays.toString(luma));
        assertArrayEquals(expected, pixels);
        assertEquals(TRAILER, in.readUnsignedByte());
    }

    @Test
    void lbe420DecodesPaletteEntriesWithRunsIntoColours() throws Exception {
        // Subencoding 6: Y entries of 4 bits (Y = 17 * entry), chroma entries of 3 + 3 bits (Cb
        // index high, Cr index low; index i stands for about 128 + 42.5 * i, i as a signed 3 bit number)
        BitWriter bits = new BitWriter()
                .bits("10 000001")                                  // skip one tile
                // Y, 16x16: row 0 = 8 x 10 then 8 x 5, rows 1-7 copy the row above, row 8 = 16 x 9,
                // rows 9-15 copy the row above
                .bits("0 1010").bits("1 11 0100")                   // 10, repeat 4 + 3 times
                .bits("0 0101").bits("1 11 0100")                   // 5, repeat 7 times
                .bits("1 01 1110").put(112 - 3, 8)                  // copy above, 112 entries
                .bits("0 1001").bits("1 11 1100")                   // 9, repeat 15 times
                .bits("1 01 1110").put(112 - 3, 8)                  // copy above, 112 entries
                // chroma, 8x8: rows 0-3 = Cb index 1 / Cr index 0, rows 4-7 = Cb 0 / Cr index 6
                .bits("0 001 000").bits("1 11 0100")                // (1, 0), repeat 7 times
                .bits("1 01 1110").put(24 - 3, 8)                   // copy above, 24 entries
                .bits("0 000 110").bits("1 10 1")                   // (0, 6), repeat 2 times
                .bits("1 11 0010")                                  // repeat 5 times
                .bits("1 01 1111")                                  // copy above to the end
                .bits("11 1111111111111111");                       // end of rectangle
        byte[] data = bits.toBytes();
        RfbHandler session = session(data.length);
        DataChannel in = channel(session, data);
        int[] pixels = frame(48, 32);

        ImageDecoder decoder = ImageDecoderLBE.createDecoder420(LOG, session);
        decoder.decodeTile(in, pixels, 48, 32, 48, 32, 16, 6, 16, 16, 32, 16, PixelFormat.FORMAT_32BPP);

        int[] expected = frame(48, 32);
        fill(expected, 48, 32, 16, 8, 8, 0xFFAA9CF3);  // Y 170, Cb 170, Cr 128
        fill(expected, 48, 40, 16, 8, 8, 0xFF55479E);  // Y 85, Cb 170, Cr 128
        fill(expected, 48, 32, 24, 16, 8, 0xFF25D499); // Y 153, Cb 128, Cr 43
        assertArrayEquals(expected, pixels);
        assertEquals(TRAILER, in.readUnsignedByte());

        // after a reset the decoder decodes the same rectangle again
        decoder.reset();
        int[] again = frame(48, 32);
        decoder.decodeTile(channel(session, data), again, 48, 32, 48, 32, 16, 6, 16, 16, 32, 16, PixelFormat.FORMAT_32BPP);
        assertArrayEquals(expected, again);
    }

    /** A macroblock of DC 0 blocks: four luma blocks and the given number of chroma blocks. */
    private static BitWriter flatMacroblock(BitWriter bits, int chromaBlocks) {
        for (int i = 0; i < 4; i++) {
            bits.bits("00 1010");
        }
        for (int i = 0; i < chromaBlocks; i++) {
            bits.bits("00 00");
        }
        return bits;
    }

    @Test
    void ictDecodersReportTheMacroblocksTheyDecodedAndTakeAPartlyCoveredLastRow() throws Exception {
        int[] chromaBlocks = {2, 4, 8};
        for (int s = 0; s < 3; s++) {
            // the second of two macroblocks at (16, 16)
            byte[] data = flatMacroblock(new BitWriter().bits("10 000001"), chromaBlocks[s])
                    .bits("11 1111111111111111").toBytes();
            RfbHandler session = session(data.length);
            Rectangle changed = decoder(s, session).decodeTile(channel(session, data), frame(48, 32), 48, 32, 48, 32, 16,
                    11, 16, 16, 32, 16, PixelFormat.FORMAT_32BPP);
            assertEquals(new Rectangle(32, 16, 16, 16), changed, "subsampling " + s);

            // 16x20 at (16, 0): two macroblock rows, the second one partly covered
            BitWriter bits = flatMacroblock(new BitWriter().bits("0"), chromaBlocks[s]).bits("0");
            data = flatMacroblock(bits, chromaBlocks[s]).bits("11 1111111111111111").toBytes();
            session = session(data.length);
            int[] pixels = frame(48, 32);
            changed = decoder(s, session).decodeTile(channel(session, data), pixels, 48, 32, 48, 32, 16, 11, 16, 0, 16, 20,
                    PixelFormat.FORMAT_32BPP);
            assertEquals(new Rectangle(16, 0, 16, 32), changed, "subsampling " + s);
            assertEquals(pixels[16], pixels[19 * 48 + 31], "subsampling " + s);
        }
    }

    private static ImageDecoder decoder(int subsampling, RfbHandler session) {
        return subsampling == 0 ? obmevex.impl.rfb.img.hive.ImageDecoder.create420Decoder(LOG, session)
                : subsampling == 1 ? obmevex.impl.rfb.img.hive.ImageDecoder.create422Decoder(LOG, session)
                : obmevex.impl.rfb.img.hive.ImageDecoder.create444Decoder(LOG, session);
    }

    @Test
    void theColourConverterConvertsAgainAfterItsRowsWereCleared() {
        YuvRgbConverter converter = new YuvRgbConverter();
        byte[] luma = new byte[16 * 16];
        byte[] chroma = new byte[8 * 8];
        Arrays.fill(luma, (byte) 128);
        Arrays.fill(chroma, (byte) 128);
        int[] first = frame(16, 16);
        converter.convertYuv420ToRgb(first, 16, 16, 0, 0, 16, 16, 16, luma, 0, chroma, 0, chroma, 0, null);
        converter.clearRows();
        int[] again = frame(16, 16);
        converter.convertYuv420ToRgb(again, 16, 16, 0, 0, 16, 16, 16, luma, 0, chroma, 0, chroma, 0, null);
        assertArrayEquals(first, again);
    }
}
