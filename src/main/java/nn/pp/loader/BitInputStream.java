package nn.pp.loader;

import java.io.IOException;
import java.io.InputStream;

public class BitInputStream extends InputStream
{
    /**
     * masks[n] keeps the low n bits. Indices run 0 to 16, which caps a single read at 16 bits.
     */
    static private final int[] masks = {
            0, 1, 0x3, 0x7,
            0xF, 0x1F, 0x3F, 0x7F,
            0xFF, 0x1FF, 0x3FF, 0x7FF,
            0xFFF, 0x1FFF, 0x3FFF, 0x7FFF,
            0xFFFF
    };

    private InputStream source;
    private int buffer;
    private int bufferedBits;

    private int bits;           // bit buffer
    private int bitCount;       // number of bits in buffer
    private boolean ended;      // the source has no more bytes

    /**
     * Returns the next 8 bits, which need not be byte-aligned, or -1 once the source has ended.
     */
    @Override
    public int read() throws IOException {
        int value = readBits(8);
        return ended ? -1 : value;
    }

    /**
     * Returns the next bitCount bits, most significant first. bitCount must be 0 to 16.
     */
    public final int readBits(int bitCount) throws IOException
{
    assert bitCount <= 16;

    int result;

    if (this.bitCount < bitCount) {
        bits = extractBits(bits, bitCount - this.bitCount);
        this.bitCount = bitCount;
    }

        result = (bits >> (this.bitCount - bitCount)) & masks[bitCount];

    bits &= masks[this.bitCount - bitCount];
    this.bitCount = this.bitCount - bitCount;

    return result;
}

    /**
     * Pulls whole bytes until enough bits are buffered, then takes the top ones. For example,
     * buffer 0xA5 and a request for 3 bits return 5 and leave 0x05 with 5 bits. Past the end of the
     * source the bits read as ones, which a run-length read takes as its end marker.
     */
    private final int extractBits(int initialBits, int bitCount) throws IOException
    {
        if (bitCount == 0)
            return initialBits;

        long bits = initialBits;

        // Make sure we have enough bits in the buffer
        while(bufferedBits < bitCount)
        {
            int next = source.read();
            ended |= next < 0;
            buffer = (buffer << 8) | (next & 0xFF);
            bufferedBits += 8;
        }

        bufferedBits -= bitCount;

        bits = (bits << bitCount) | (buffer >> bufferedBits);

        // At most 7 bits remain after each take, so buffer never exceeds 23 bits.
        assert bufferedBits < 24 && bufferedBits >= 0;

        buffer &= masks[bufferedBits];

        return (int) bits;
    }

    public BitInputStream(InputStream in) {
        source = in;
    }
}
