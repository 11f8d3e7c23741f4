package nn.pp.obmevex.impl.rfb.img;

import java.awt.Rectangle;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import nn.pp.obmevex.ConsoleException;
import obmevex.impl.rfb.DataChannel;
import obmevex.impl.rfb.PixelFormat;
import obmevex.impl.rfb.RfbHandler;

/**
 * Base for the tile decoders. Subclasses must implement decodeTile and may override the no-op
 * reset, setLevel, setBlendEnabled and hasPending.
 */
public abstract class ImageDecoder {
	
	protected Logger logger;
    protected RfbHandler connection;
	
	public ImageDecoder(Logger logparent, RfbHandler connection) {
        logger = logparent;
        this.connection = connection;
	}
	
	public void reset() {
	}

	public void setLevel(int value) {
		// override if necessary
	}

	public void setBlendEnabled(boolean value) {

	}
	
	/**
	 * Decodes one rectangle into pixels, whose rows are clientWidth apart. Only the native decoders
	 * read serverWidth and serverHeight, and none reads tileWidth; layer is the encoding's level.
	 */
	public abstract Rectangle decodeTile(final DataChannel in,
			final int[] pixels, final int clientWidth, final int clientHeight,
			final int serverWidth, final int serverHeight,
			final int tileWidth, final int layer, final int tileX, final int tileY,
			final int tileWidthActual, final int tileHeightActual, final PixelFormat format) throws IOException,
			ConsoleException;
	
	/**
	 * Only decoders that take separate Y, Cb and Cr buffers override this. The default throws
	 * UnsupportedOperationException.
	 */
	public Rectangle decodeBuffers(DataChannel in, ByteBuffer yArr, ByteBuffer cbArr, ByteBuffer crArr,
			int widthY, int heightY, int widthUV, int heightUV, int tileWidth,
			int layer, int x, int y, int width, int height,
			final PixelFormat format) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public boolean hasPending() {
		return false;
	}

   /**
    * One 64 KiB read buffer per decoder, reused for every refill.
    */
   private int bufferSize= 65536;

   private byte buffer[]= new byte[bufferSize];
   private int bufferLimit= 0;
   private int bufferPos= 0;


    // returns the next byte, refilling the buffer from the channel when it is used up
    protected final int readByte( DataChannel is) throws IOException {
       if (bufferLimit- bufferPos <= 0)
       {
          bufferLimit= is.read(buffer);
          bufferPos= 0;
       }
       // The & 0xFF mask returns 0 to 255 instead of a sign-extended byte.
       return buffer[bufferPos++] & 0xFF;
    }

    // hands the not yet consumed bytes back to the channel and empties the buffer
    protected final void flushBuffer( DataChannel is) {
       is.unread(buffer,bufferPos,bufferLimit-bufferPos);
       // Resetting both positions makes the next readByte refill from the channel.
       bufferLimit= 0;
       bufferPos= 0;
    }


}
