/*
 * Drives an RFB (VNC) client session over the handler's input and output streams. performHandshake
 * reads and validates the server's 12-byte version string, clamps it to 3.3, 3.7 or 3.8, and
 * echoes that version back. It then negotiates None or VNC password security, sends client init,
 * and reads the framebuffer size and desktop name. Encodings, pixel format changes and full-update
 * requests made before the connection is ready are parked in pending fields. flushPending sends
 * them, and readMessageType calls it whenever a 200 ms read times out. Pointer, wheel and key
 * input go out as RFB client messages through reusable writer objects that initMessages creates
 * and release drops.
 */
package nn.pp.obmevex.impl.rfb.vnc;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

import com.cydavik.kxusgui.app.layout.UiUtils;
import nn.pp.obmevex.ConsoleException;
import nn.pp.obmevex.RfbServerException;
import nn.pp.obmevex.UnsupportedVersionException;
import obmevex.impl.rfb.PixelFormat;
import obmevex.impl.rfb.ProtocolEvent;
import obmevex.impl.rfb.RfbHandler;
import obmevex.impl.rfb.V01_21.EncodingsWriter;
import obmevex.impl.rfb.V01_21.PixelFormatWriter;
import obmevex.impl.rfb.V01_21.UpdateRequestWriter;
import nn.pp.text.Localization;

public class RfbHandlerVnc extends RfbHandler
{
	// Server messages
	private ProtocolVersion protocolVersion;
	private ServerInit serverInit;
	
	// Client messages
	private EncodingsWriter encodingsWriter;
	private PixelFormatWriter pixelFormatWriter;
	private UpdateRequestWriter updateRequestWriter;
	
	private SessionInfo sessionInfo;
	private RectangleHeader rectangleHeader;
	private PointerEventWriter pointerEventWriter;
	private KeyEventWriter keyEventWriter;
	private DesktopNameHolder desktopNameHolder;

	/**
	 * Requests made while ready is false. flushPending sends whichever are set, clears all three
	 * together, and then asks for a full non-incremental update.
	 */
	private PixelFormat pendingPixelFormat = null;
	private int[] pendingEncodings = null;
	private boolean pendingFlush = false;
	
	/** Last set mouse cursor position */
	private int pointerX, pointerY;
	
	public RfbHandlerVnc()
	{
		// Calls the override below, which hands -1 to the base class unchanged; only a level of 0
		// is rewritten there.
		setCompressionLevel(-1);
	}
    	
	@Override
	protected final void initMessages()
	{
		this.pixelEncoder = new VncPixelEncoder(this.logger, this.clientSettings.videoSettings);
		this.keySymMap = new VncKeyMap();
		
		// Holds one reusable object per server or client message; release nulls each of these
		// before the base class releases its own state.
		this.protocolVersion = new ProtocolVersion();
		this.serverInit = new ServerInit();
		this.encodingsWriter = new EncodingsWriter();
		this.pixelFormatWriter = new PixelFormatWriter();
		this.updateRequestWriter = new UpdateRequestWriter();
		this.sessionInfo = new SessionInfo();
		this.rectangleHeader = new RectangleHeader();
		this.pointerEventWriter = new PointerEventWriter();
		this.keyEventWriter = new KeyEventWriter();
		this.desktopNameHolder = new DesktopNameHolder();
	}
    
	@Override
	public final void release()
	{
		this.protocolVersion = null;
		this.serverInit = null;
		this.encodingsWriter = null;
		this.pixelFormatWriter = null;
		this.updateRequestWriter = null;
		this.sessionInfo = null;
		this.rectangleHeader = null;
		this.pointerEventWriter = null;
		this.keyEventWriter = null;
		this.desktopNameHolder = null;
		
		super.release();
	}
	
    @Override
	protected final String getProtocolName()
    {
    	return "RFB (VNC)";
    }

	@Override
	protected final boolean supportsClientCursor()
	{
		return false;
	}
	
	@Override
	public final void setCompressionLevel(int level)
	{
		// A level of 0 is stored as -1, the same value the constructor sets; every other level
		// reaches the base class as given.
		if (level == 0)
		{
			level = -1;
		}
		
		super.setCompressionLevel(level);
	}
	
    private synchronized void sendProtocolVersion()
    {
    	this.logger.log(Level.INFO, "VNC Client supports RFB protocol " + this.versionMajor + "." + this.versionMinor + ". Negotiating this version with the server.");
    	
    	// Both version numbers are sent as three zero-padded digits
    	int major = this.versionMajor;
    	int minor = this.versionMinor;
    	
    	String majorText = String.valueOf(major);
    	if (major < 10)
    	{
    		majorText = "0" + majorText;
    	}
    	if (major < 100)
    	{
    		majorText = "0" + majorText;
    	}
    	
    	String minorText = String.valueOf(minor);
    	if (minor < 10)
    	{
    		minorText = "0" + minorText;
    	}
    	if (minor < 100)
    	{
    		minorText = "0" + minorText;
    	}
    	
		// The first four characters of the template give the "RFB " prefix, so the bytes sent for
		// 3.8 are "RFB 003.008" followed by a newline.
		this.protocolVersion.write(("RFB xxx.xxx\n".substring(0, 4) + majorText + "." + minorText + "\n").getBytes());
		
		this.output.writeWith(this.protocolVersion);
    }
    
	@Override
	protected final synchronized void sendClientInit(String sharedDesktop)
	{
		this.output.write(1); // Share by default
	}

	@Override
	protected final void onReady()
	{
		// Nothing to do
	}
	
	private synchronized void sendEncodings(int[] encodings)
	{
		this.encodingsWriter.send(this.output, encodings);
	}
	
	@Override
	protected final synchronized void sendPixelFormat(PixelFormat pixelFormat)
	{
		this.pixelFormatWriter.send(this.output, pixelFormat);
	}
	
	@Override
	protected final synchronized void setPendingEncodings(int[] encodings)
	{
		//
		// Send the encodings right away once the connection is ready, otherwise keep them pending
		//
		if (this.ready)
		{
			this.sendEncodings(encodings);
		}
		else
		{
			this.pendingEncodings = encodings;
		}
	}
	
	@Override
	protected final synchronized void setPendingPixelFormat(PixelFormat pixelFormat)
	{
		//
		// Send the pixel format right away once the connection is ready, otherwise keep it pending
		//
		if (this.ready)
		{
			this.sendPixelFormat(pixelFormat);
			// The current format changes only once it has actually been sent; a pending format is
			// adopted later in flushPending.
			this.currentPixelFormat = pixelFormat;
		}
		else
		{
			this.pendingPixelFormat = pixelFormat;
		}
	}
	
	@Override
	protected final synchronized void requestUpdate(int x, int y, int width, int height, boolean incremental)
	{
		// With incremental set, the server may send only changed areas; flushPending and
		// requestFlush pass false to get the whole display area.
		this.updateRequestWriter.send(this.output, x, y, width, height, incremental);
	}
	
    @Override
    protected final void onFrameEnd(int frame)
    {
    }
    
    @Override
    protected final void readUpdateHeader() throws IOException
    {
    	// The update header is one padding byte and a 16-bit rectangle count, which is copied into
    	// the base class field rectangleCount.
    	this.input.skipByte();
    	this.sessionInfo.rectangleCount = this.input.readUInt16();
    	
    	this.rectangleCount = this.sessionInfo.rectangleCount;
    }
   
    @Override
    protected final void readRectangleHeader() throws IOException
    {
    	// Each rectangle header is four unsigned 16-bit values followed by a signed 32-bit
    	// encoding. Negative pseudo-encodings such as -223 and -224 therefore keep their sign, and
    	// readFrameUpdate can compare them directly.
    	this.rectangleHeader.x = this.channel.readUInt16();
    	this.rectangleHeader.y = this.channel.readUInt16();
    	this.rectangleHeader.width = this.channel.readUInt16();
    	this.rectangleHeader.height = this.channel.readUInt16();
    	this.rectangleHeader.encoding = this.channel.readInt32();
    	
    	this.rectX = this.rectangleHeader.x;
    	this.rectY = this.rectangleHeader.y;
    	this.rectWidth = this.rectangleHeader.width;
    	this.rectHeight = this.rectangleHeader.height;
    	this.rectEncoding = this.rectangleHeader.encoding;
    }
    
    @Override
    protected final synchronized void sendPointerOrScroll(boolean wheelScroll, int xPos, int yPos, int repeatCount, int mask)
    {
    	//
    	// Wheel scrolling is sent as button clicks at the last mouse position
    	// 
        if (wheelScroll && repeatCount != 0)
        {
            // A positive repeat count scrolls with mask 16 and a negative one with mask 8. Each
            // step is a press followed by a release at the last pointer position, so a count of -3
            // sends three pairs with mask 8. A count of 0 sends no wheel events.
            int clickMask = 16;
            if (repeatCount < 0)
            {
                // Scroll up
                clickMask = 8;
                repeatCount = -repeatCount;
            }
            
            for (int i = repeatCount; i > 0; i--)
            {
            	this.pointerEventWriter.send(this.output, this.pointerX, this.pointerY, clickMask);
            	this.pointerEventWriter.send(this.output, this.pointerX, this.pointerY, 0);
            }
        }
        
        // Send any events
        if (!wheelScroll)
        {
        	// Only plain pointer events move the stored position, so wheel clicks always reuse the
        	// last position sent here.
        	this.pointerX = xPos;
        	this.pointerY = yPos;
        	
        	this.pointerEventWriter.send(this.output, xPos, yPos, mask);
        }
    }

    @Override
	protected final synchronized void sendKeyEvent(int keySym, boolean released)
    {
    	// Builds an RFB KeyEvent: message type 4, a down flag that is 1 for press and 0 for
    	// release, two padding bytes, then the 32-bit keysym. The whole message is written at
    	// once.
    	this.keyEventWriter.write(4);
    	this.keyEventWriter.write(released ? 0 : 1);
    	this.keyEventWriter.write(0);
    	this.keyEventWriter.write(0);
    	this.keyEventWriter.writeUInt32(keySym);
    	
    	this.output.writeWith(this.keyEventWriter);
    }
    
    @Override
    public final boolean supportsDesktopResize()
    {
		return false;
    }
    
    //////////////////////////////////////////////////////////////////////////////////
    // Overrides
    //////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected final boolean usesTrueColor()
    {
    	// Only the bit with value 4 of serverFlags is tested.
    	return (this.serverFlags & 4) != 0;
    }
    
    @Override
    protected final boolean supportsPseudoCursor()
    {
    	return false;
    }
    
    @Override
    protected final boolean supportsLastRect()
    {
    	return false;
    }
    
    @Override
    protected final int getRectDecoderType()
    {
    	// Only the low 8 bits of the encoding choose the decoder, so 0x105 and 0x05 select the
    	// same one.
    	return this.rectEncoding & 0xFF;
    }
    
    @Override
    protected final int getRectQualityLevel()
    {
    	return UiUtils.getEncodingBytesPerPixel(this.rectEncoding);
    }
    
    //////////////////////////////////////////////////////////////////////////////////
    // Handshaking
    //////////////////////////////////////////////////////////////////////////////////
    
    private void throwServerReason() throws IOException, RfbServerException
    {
        // The reason is a 32-bit length followed by that many bytes, decoded with the platform
        // default charset. This method never returns normally: it always ends in
        // RfbServerException or IOException, and callers rely on that.
        int length = input.readInt32();

        byte[] reasonBuffer = readLengthPrefixed(length);

        String reason = new String(reasonBuffer);
        throw new RfbServerException(reason);
    }

    // Reads a server-announced number of bytes, growing the buffer only as data arrives
    private byte[] readLengthPrefixed(long length) throws IOException
    {
        // A negative length, such as a 32-bit value with its top bit set read as signed, fails
        // here before anything is allocated.
        if (length < 0 || length > Integer.MAX_VALUE)
            throw new IOException("Invalid length " + length);

        // Memory grows with the bytes actually read. A length of 10000 is read as 4096, 4096 and
        // 1808 bytes, and a length of 0 skips the loop and returns an empty array.
        int chunkSize = (int) Math.min(length, 4096);
        ByteArrayOutputStream data = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        long remaining = length;
        while (remaining > 0)
        {
            int count = (int) Math.min(remaining, chunk.length);
            input.readBytes(chunk, 0, count);
            data.write(chunk, 0, count);
            remaining -= count;
        }
        return data.toByteArray();
    }

    private void checkSecurityResult(String authType) throws IOException, RfbServerException
    {
        // The security result is a 32-bit word. 0 returns normally and any other value throws; the
        // server's own reason text is read only for a failure under protocol 3.8.
        int result = input.readInt32();
        switch (result)
        {
            case 0: // OK
                break;

            case 1: // failed
                if (versionMinor >= 8)
                    throwServerReason();
                throw new RfbServerException(authType + ": failed");

            case 2: // failed, too many tries
                throw new RfbServerException(authType + ": failed, too many tries");

            default: // unknown
                throw new RfbServerException(authType + ": unknown result " + result);
        }
    }

    private void negotiateSecurity() throws IOException, RfbServerException
    {
        // Negotiate security

        int authType = 0;
        // From protocol 3.7 the server sends a one-byte count and a list of types, and the client
        // answers with its choice. A 3.3 server instead dictates a single 32-bit type.
        if (versionMinor >= 7)
        {
            int numAuthTypes = input.read();
            // A negative result from read ends the handshake with an RfbServerException.
            if (numAuthTypes < 0)
                throw new RfbServerException(0x1002000D, null);

            if (numAuthTypes == 0)
            {
                // Server cannot support the security protocol we wish to use
                throwServerReason();
            }
            else
            {
                // Server has sent list of security types to us
                byte[] typeBuffer = new byte[numAuthTypes];
                input.readBytes(typeBuffer);

                // Types are tried in the server's order, so a list of 5, 2, 1 selects 2.
                for (int i = 0; i < numAuthTypes; i++)
                {
                    if (typeBuffer[i] == 1 || typeBuffer[i] == 2)
                    {
                        // Take the first supported type (None or VNC authentication)
                        authType = typeBuffer[i];
                        break;
                    }
                }

                if (authType == 0)
                {
                    throw new RfbServerException("Server did not offer supported security type");
                }

                // The chosen type is echoed as one byte before any authentication data is
                // exchanged.
                output.write(authType);
            }
        }
        else
        {
            // Server uses the old 3.3 version of the protocol for security type
            authType = input.readInt32();
            // Values other than 0, 1 and 2 are rejected, so the switch below only sees 1 or 2.
            if (authType == 0)
            {
                // Server cannot support the security protocol we wish to use
                throwServerReason();
            }
            else if (authType != 1 && authType != 2)
            {
                throw new RfbServerException("Invalid security type");
            }
        }

        switch (authType)
        {
            case 1: // None
                // Protocol 3.8 sends a security result even without authentication
                if (versionMinor >= 8)
                    checkSecurityResult("No authentication");
                break;

            case 2: // VNC
            
            	// Ask for the password if none is known yet
            	if (this.password == null || this.password.isEmpty())
            	{
            		this.password = this.clientSettings.credentials.getPassword();
            	}
            
                // If the credentials also give no password, the handshake stops before the 16-byte
                // challenge is read.
                if (password == null || password.isEmpty())
                    throw new RfbServerException("No password given");
            	
                String pw = password;

                byte[] challenge = new byte[16];
                input.readBytes(challenge);

                // Only the first 8 characters count, and a NUL character cuts the password
                // shorter, so "abcdefghij" is used as "abcdefgh".
                if (pw.length() > 8)
                    pw = pw.substring(0, 8);            // Truncate to 8 chars

                // Truncate the password on the first zero byte
                int firstZero = pw.indexOf(0);
                if (firstZero != -1)
                    pw = pw.substring(0, firstZero);

                byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0 };
                // The password bytes are copied into the start of the 8-byte DES key.
                System.arraycopy(pw.getBytes(), 0, key, 0, pw.length());

                // The 16-byte challenge is encrypted in place as two independent 8-byte blocks and
                // sent back; the server's security result then decides success.
                VncDesCipher des = new VncDesCipher(key);
                des.encrypt(challenge, 0, challenge, 0);  // encrypt first block
                des.encrypt(challenge, 8, challenge, 8);  // encrypt second block

                output.write(challenge);

                checkSecurityResult("VNC authentication");
                break;

            default:
                throw new RfbServerException("Unknown authentication scheme " + authType);
        }
    }
    
	//////////////////////////////////////////////////////////////////////////////////
	// Update requests and server messages
	//////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected final synchronized void flushPending()
	{
		if (this.pendingPixelFormat == null && this.pendingEncodings == null && !this.pendingFlush)
		{
			//
			// Just update framebuffer when no pending requests
			//
			this.requestUpdate(0, 0, this.displayWidth, this.displayHeight, true);
			return;
		}
		
		//
		// Otherwise, send encodings and pixel format update
		//
		if (this.pendingEncodings != null)
		{
			// Encodings go out before the pixel format, and both go out before the full update
			// request below.
			this.sendEncodings(this.pendingEncodings);
		}

		if (this.pendingPixelFormat != null)
		{
			this.sendPixelFormat(this.pendingPixelFormat);
			this.currentPixelFormat = this.pendingPixelFormat;
		}
		
		// pendingFlush needs no message of its own, because the full update request below serves
		// it.
		this.pendingEncodings = null;
		this.pendingPixelFormat = null;
		this.pendingFlush = false;
		
		//
		// And request a full update
		//
		this.requestUpdate(0, 0, this.displayWidth, this.displayHeight, false);
	}

	@Override
	protected final synchronized void requestFlush()
	{
		// Before the connection is ready the request is only remembered; flushPending later turns
		// it into one full update.
		if (this.ready)
		{
			this.requestUpdate(0, 0, this.displayWidth, this.displayHeight, false);
		}
		else
		{
			this.pendingFlush = true;
		}
	}
	
	@Override
	protected final int readMessageType() throws IOException
	{
		// Reads wait at most 200 ms, so pending requests go out even when the server is quiet. The
		// finally block sets the timeout back to 0 whether a byte, a timeout or another exception
		// ends the read.
		this.connection.setReadTimeout(200);
		
		try
		{
			// Read the next message type
			return this.input.readUInt8();
		}
		catch (SocketTimeoutException ignored)
		{
			//
			// No message arrived in time: send any pending requests
			//
			if (this.pendingPixelFormat == null && this.pendingEncodings == null && !this.pendingFlush)
			{
				// A timeout yields -1 whether or not anything was flushed.
				return -1;
			}
			
			this.flushPending();
			
			return -1;
		}
		finally
		{
			this.connection.setReadTimeout(0);
		}
	}
	
	@Override
	protected final Rectangle readFrameUpdate() throws IOException, ConsoleException
	{
        readRectangleHeader();

        // Pseudo-encodings carry no pixels, so both return null and no area is reported.
        // DesktopSize also reallocates the framebuffer to the rectangle's width and height.
        if (this.rectEncoding == -224)
        {
            // LastRect pseudo-encoding
            return null;
        }
        else if (this.rectEncoding == -223)
        {
            // DesktopSize pseudo-encoding
            this.displayWidth = this.rectWidth;
            this.displayHeight = this.rectHeight;
            this.allocateFramebuffer();
            return null;
        }
        else
        {
            return this.readRectangle();
        }
	}
	
	@Override
	protected final void readClipboardText() throws IOException
	{
		// Three padding bytes come first, then an unsigned 32-bit length. Values above
		// Integer.MAX_VALUE make readLengthPrefixed throw, and the text is decoded with the
		// Localization charset.
		this.input.readBytes(new byte[3]);
		
		long length = this.input.readUInt32();
		byte[] nameBuffer = this.readLengthPrefixed(length);
		
		this.desktopNameHolder.name = new String(nameBuffer, Localization.getCharset());
	}
	
	@Override
	protected final void performHandshake()
	{
		try
		{
	        // Exchange protocol versions: read "RFB xxx.yyy\n" from the server
	        byte[] versionBuffer = new byte[12];
	        this.input.readBytes(versionBuffer);
	        
	        String versionText = new String(versionBuffer);
	        // Accepts only "RFB ", three digits, a dot, three digits and a newline. Anything else
	        // is reported as a protocol error before the client sends a byte.
	        if (!(versionText.substring(0, 4).equals("RFB xxx.xxx\n".substring(0, 4))
	        		&& versionBuffer[4] >= '0' && versionBuffer[4] <= '9'
	        		&& versionBuffer[5] >= '0' && versionBuffer[5] <= '9'
	        		&& versionBuffer[6] >= '0' && versionBuffer[6] <= '9'
	        		&& versionBuffer[7] == '.'
	        		&& versionBuffer[8] >= '0' && versionBuffer[8] <= '9'
	        		&& versionBuffer[9] >= '0' && versionBuffer[9] <= '9'
	        		&& versionBuffer[10] >= '0' && versionBuffer[10] <= '9'
	        		&& versionBuffer[11] == '\n'))
	        {
	        	throw new ConsoleException(Localization.translate("Device hasn't a valid server version (protocol error)"));
	        }
	        
	        // Digits are combined by place value, so "RFB 003.008" gives major 3 and minor 8.
	        this.protocolVersion.major = (versionBuffer[4] - '0') * 100 + (versionBuffer[5] - '0') * 10 + (versionBuffer[6] - '0');
	        this.protocolVersion.minor = (versionBuffer[8] - '0') * 100 + (versionBuffer[9] - '0') * 10 + (versionBuffer[10] - '0');
	
	        this.versionMajor = this.protocolVersion.major;
	        this.versionMinor = this.protocolVersion.minor;
	        
	        this.logger.log(Level.INFO, "VNC Server supports RFB protocol " + this.versionMajor + "." + this.versionMinor + ".");
	        
	        // Choose the appropriate protocol version
	        if (this.versionMajor < 3 || (this.versionMajor == 3 && this.versionMinor < 3))
	        {
	            this.logger.log(Level.SEVERE, "Unsupported RFB protocol version " + this.versionMajor + "." + this.versionMinor + " detected!");
	            
	            throw new UnsupportedVersionException("RFB server does not support protocol version 3.3 or above");
	        }
	        else if (this.versionMajor > 3)
	        {
	            this.versionMajor = 3;
	            this.versionMinor = 8;
	        }
	        else if (this.versionMinor < 7)
	        {
	            this.versionMinor = 3;
	        }
	        else if (this.versionMinor > 8)
	        {
	            this.versionMinor = 8;
	        }
	
	        // Version reply, security, client init and server init must happen in this order,
	        // since each step reads what the previous one caused the server to send.
	        this.sendProtocolVersion();
	        
	        this.negotiateSecurity();
	        
	        //
	        // Apply the client settings available with VNC
	        //
	        this.clientSettings.videoSettings.setCompressionEnabled(true);
	        // Settings the VNC path does not offer are switched off, and the compression and
	        // quality ranges come from the pixel encoder.
	        this.clientSettings.videoSettings.setQualityEnabled(false);
	        this.clientSettings.videoSettings.setScalingEnabled(false);
	        this.clientSettings.videoSettings.setAutoAdjustEnabled(false);
	        this.clientSettings.videoSettings.setMinCompression(this.pixelEncoder.getMinCompression());
	        this.clientSettings.videoSettings.setMaxCompression(this.pixelEncoder.getMaxCompression());
	        this.clientSettings.videoSettings.setMinQuality(this.pixelEncoder.getMinQuality());
	        this.clientSettings.videoSettings.setMaxQuality(this.pixelEncoder.getMaxQuality());
	        
	        this.clientSettings.inputSettings.setMouseSyncEnabled(false);
	        this.clientSettings.inputSettings.setKeyboardSyncEnabled(false);
	
	        this.clientSettings.mediaSettings.setEnabled(false);
	        
	        // Send client init and get initialization response from server
	        this.sendClientInit(null);
	            
	        // ServerInit is a 16-bit width and height, a 16-byte pixel format, then a 32-bit name
	        // length and the name.
	        this.serverInit.width = this.input.readUInt16();
	        this.serverInit.height = this.input.readUInt16();
	        
	        // Skip the server's pixel format
	        this.input.read();
	        this.input.read();
	        this.input.read();
	        this.input.read();
	        this.input.readUInt16();
	        this.input.readUInt16();
	        this.input.readUInt16();
	        this.input.read();
	        this.input.read();
	        this.input.read();
	        this.input.readBytes(new byte[3]);
	        
	        int nameLength = this.input.readInt32();
	        byte[] nameBuffer = this.readLengthPrefixed(nameLength);
	        this.serverInit.name = new String(nameBuffer);
	
	        this.displayWidth = this.serverInit.width;
	        this.displayHeight = this.serverInit.height;
	        // The framebuffer is sized from the server's dimensions before the initial update
	        // requests are sent.
	        this.allocateFramebuffer();
	        
	        this.clientSettings.sessionState.setDesktopName(this.serverInit.name);
	        
	        // The pixel encoder's format becomes current before initCapabilities and the initial
	        // requests run.
	        this.currentPixelFormat = this.pixelEncoder.getPixelFormat();
	        
	        this.initCapabilities();
	        
	        this.sendInitialRequests();
	        
	        //
	        // Initial server information events
	        //
	        this.clientSettings.eventQueue.post(new ProtocolEvent(0, 0x1202000B));
			this.eventLog.add("", 0, false);
			
		    super.performHandshake();
		}
		catch (Throwable thrown)
		{
			// Every failure, including ConsoleException and IOException, leaves as its own type
			// even though the method declares no checked exceptions; nothing is wrapped.
			throw sneakyThrow(thrown);
		}
	}
	
	@Override
	protected final void onBellReceived(int mask)
	{
	}
	
	// Rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
