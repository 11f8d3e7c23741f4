package obmevex.impl.rfb;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.loader.CountingDataInputStream;
import nn.pp.loader.CountingDataOutputStream;
import nn.pp.loader.SocketConnection;
import nn.pp.obmevex.ColorMode;
import nn.pp.obmevex.ColorModeImpl;
import nn.pp.obmevex.ConsoleException;
import nn.pp.obmevex.ConsoleStatus;
import nn.pp.obmevex.DeviceImpl;
import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.DeviceController.Subsampling;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.DeviceController.Mode;
import nn.pp.obmevex.EventSink;
import nn.pp.obmevex.IsoMount;
import nn.pp.obmevex.MonitorInfo;
import nn.pp.obmevex.MonitorLayout;
import nn.pp.obmevex.Session;
import nn.pp.obmevex.Settings;
import nn.pp.obmevex.UsbProfile;
import nn.pp.obmevex.ViewerListener;
import nn.pp.obmevex.UnsupportedVersionException;
import nn.pp.obmevex.impl.rfb.V01_32.RfbHandlerV01_32;
import nn.pp.obmevex.impl.rfb.V01_33.RfbHandlerV01_33;
import nn.pp.obmevex.impl.rfb.img.ImageDecoder;
import nn.pp.obmevex.impl.rfb.img.encoding2.HextileDecoder;
import nn.pp.obmevex.impl.rfb.img.encoding2.RawDecoder;
import nn.pp.obmevex.impl.rfb.vnc.VncKeyMap;
import nn.pp.obmevex.impl.rfb.vnc.VncPixelEncoder;
import nn.pp.text.ErrorInfo;
import nn.pp.text.Localization;
import nn.pp.util.DesktopInfo;
import obmevex.impl.rfb.V01_22.RfbCodecV01_22;
import obmevex.impl.rfb.V01_27.SessionHandler;
import obmevex.impl.rfb.img.hive.ImageDecoderLBE;
import remote.obmevex.impl.DispatcherHub;
import remote.obmevex.impl.FrameRate;
import remote.obmevex.impl.ImmutablePair;
import remote.obmevex.impl.RenderView;

/**
 * A remote-framebuffer session with a device: the connection's streams, the session state, the
 * frame buffer and the message loop. Subclasses speak one protocol: the device protocol (versions
 * 01.32 and 01.33, through small reader and writer objects) or standard RFB (VNC). Every hook has
 * a default here, so that each subclass overrides only its own.
 *
 * <p>Device protocol, after the version handshake: the device asks for the login (7), the client
 * sends its login properties and session id, the device answers with the login result (8) and,
 * on success, the server init (128). From then on the device sends the messages below at any time,
 * and the client sends its input and requests.
 */
public abstract class RfbHandler {

  /** Device to client message types; 0 to 3 are those of standard RFB. */
  public static final int MSG_FRAMEBUFFER_UPDATE = 0;
  public static final int MSG_COLOUR_MAP = 1;
  public static final int MSG_BELL = 2;
  public static final int MSG_CLIPBOARD = 3;
  /** A device event or error: s32 code (negative: error), utf message. */
  public static final int MSG_STATUS = 4;
  /** The target's desktop changed size: u16 width, u16 height. */
  public static final int MSG_DESKTOP_SIZE = 5;
  /** The target's pointer moved: u16 x, u16 y. */
  public static final int MSG_CURSOR_POSITION = 6;
  public static final int MSG_LOGIN = 7;
  /** s32 code (0: success), then on failure a utf message. */
  public static final int MSG_LOGIN_RESULT = 8;
  /** Named device options: u16 count, count times (utf name, utf value "true"/"false"). */
  public static final int MSG_PROPERTIES = 9;
  /** Users of the port: u16 count, count times (utf name, utf address). */
  public static final int MSG_USERS = 10;
  /** The device's virtual-media mounts: u16 count, count times (u8 slot, utf label, utf path, u8 state). */
  public static final int MSG_MOUNTS = 11;
  /** The target's monitors: u16 count, count times (utf name, s16 x, s16 y, u16 width, u16 height). */
  public static final int MSG_MONITORS = 12;
  /** The USB slot configuration: s32 code, utf message, u16 count, count times u32 slot flags. */
  public static final int MSG_SLOTS = 14;
  /** A screenshot: u8 format (0 RGB24, 1 YCbCr 4:2:0), u16 width, u16 height, u32 length, data. */
  public static final int MSG_SCREENSHOT = 15;
  /** A record this client skips: u16 length, data. */
  public static final int MSG_SKIP = 16;
  /**
   * The analog video settings: u8 count, count times (u8 supported, s32 min, s32 max, s32 value)
   * in Session's slider order; u8 auto-sense supported, u8 selected; u8 colour calibration
   * supported, u8 selected; u16 width, u16 height, u16 refresh rate of the video mode; s32
   * compression level (-1 unknown); u8 noise filter supported, s32 filter, s32 minimum, s32 maximum.
   */
  public static final int MSG_VIDEO_SETTINGS = 19;
  /** USB profiles: u16 count, count times (s32 id, utf name, u8 preferred), s32 active id. */
  public static final int MSG_USB_PROFILES = 20;
  /**
   * Audio of the port: u8 playback connected, utf format, u8 capture connected, utf format, u8
   * HDMI audio, utf HDMI format.
   */
  public static final int MSG_AUDIO_STATE = 21;
  /** Region and mode of the updates the device wants: u8 mode, u16 x, y, width, height. */
  public static final int MSG_UPDATE_REGION = 32;
  /** Update mode only: u8 mode. */
  public static final int MSG_UPDATE_MODE = 33;
  public static final int MSG_SERVER_INIT = 128;
  /** External device (LED) state: u8 enabled, u8 mode, u8 interval. */
  public static final int MSG_LED_STATE = 171;

  /** Message states of a device session; a session runs once the server init is read. */
  public static final int STATE_LOGIN = 0;
  public static final int STATE_INIT = 1;
  public static final int STATE_RUNNING = 2;

  protected Logger logger;
  protected DispatcherHub hub;
  protected RenderView renderView;
  protected SocketConnection connection;
  protected RfbClientFactory clientFactory;
  protected PixelFormatBase client;
  protected RfbCodecV01_22 encodingHandler;
  protected SessionHandler sessionHandler;
  protected VncPixelEncoder pixelEncoder;
  /** Turns the view's key codes into keysyms for standard RFB; the device takes the key codes. */
  protected VncKeyMap keySymMap;
  protected final ClientSettings clientSettings = new ClientSettings();
  protected final EventLog eventLog = new EventLog();

  /** The connection's streams, under the names each protocol's code uses. */
  protected CountingDataInputStream inputStream;
  protected CountingDataInputStream input;
  protected CountingDataOutputStream outputStream;
  protected CountingDataOutputStream output;
  protected DataChannel dataChannel;
  protected DataChannel channel;
  protected DataChannel chunkChannel;

  protected int majorVersion;
  protected int minorVersion;
  protected int versionMajor;
  protected int versionMinor;
  protected int messageState = STATE_LOGIN;
  protected int nextMessage;
  protected int frameX, frameY, frameWidth, frameHeight;
  protected int capabilityFlags, capabilityValue, capabilityMask;
  protected int desktopWidth, desktopHeight;
  protected int cursorX, cursorY;
  protected int screenWidth, screenHeight;
  protected int serverFlags;
  protected int rectangleCount;
  protected int chunkX, chunkY, chunkWidth, chunkHeight;
  protected int rectX, rectY, rectWidth, rectHeight, rectEncoding;
  protected int encoding;
  protected int dataLength;
  protected int framebufferWidth, framebufferHeight;
  protected int displayWidth, displayHeight;
  protected int deviceFieldFirst, deviceFieldSecond, deviceFieldThird;
  protected String sessionId;
  protected String password;
  protected ConsoleStatus status;
  protected EventSink renderer;
  protected boolean grabbed;
  protected volatile boolean ready;
  protected PixelFormat currentPixelFormat = PixelFormat.FORMAT_32BPP;
  private final FrameRate decodedFrames = new FrameRate();

  private final Map<Object, String> properties = new LinkedHashMap<Object, String>();
  private Map<DeviceController.Key, String> mappings = new LinkedHashMap<DeviceController.Key, String>();
  private volatile boolean running;
  private Thread reader;
  private Integer qualityLevel;
  private int compressionLevel;
  private int compression;
  private Desktop desktop;
  private Encoding currentEncoding;
  private Subsampling cursor;
  private Mode mode = PixelFormatBase.DEFAULT_MODE;
  private int buttons;

  // ---------------------------------------------------------------------------------------------
  // Opening a session

  /**
   * Runs the device's version handshake on the connection and returns the handler for the
   * version the device offers (01.32 or 01.33).
   */
  public static RfbHandler create(SocketConnection connection, Logger logger, DispatcherHub hub, RenderView view,
      RfbClientFactory factory) throws IOException, ConsoleException {
    RfbVersionNegotiator negotiator = new RfbVersionNegotiator();
    negotiator.init(connection, logger, hub, view, factory);
    RfbHandler handler;
    if (negotiator.majorVersion != 1 || negotiator.minorVersion < 32) {
      throw new UnsupportedVersionException(Localization.translate("Device protocol version not supported: ")
          + negotiator.majorVersion + "." + negotiator.minorVersion);
    } else if (negotiator.minorVersion >= 33) {
      handler = new RfbHandlerV01_33();
    } else {
      handler = new RfbHandlerV01_32();
    }
    handler.majorVersion = negotiator.majorVersion;
    handler.minorVersion = negotiator.minorVersion;
    handler.init(connection, logger, hub, view, factory);
    return handler;
  }

  public void init(SocketConnection connection, Logger logger, DispatcherHub hub, RenderView renderView,
      RfbClientFactory clientFactory) {
    this.connection = connection;
    this.logger = logger;
    this.hub = hub;
    this.renderView = renderView;
    this.clientFactory = clientFactory;
    this.inputStream = this.input = connection.getInput();
    this.outputStream = this.output = connection.getOutput();
    // Standard RFB reads its rectangles from the plain stream; the device's server init sets its own
    this.channel = createDataChannel(this.input);
    initHandlers();
    initMessages();
    if (this.majorVersion == 0 && !isChunked()) {
      performNegotiation();
      initEncodings();
    }
  }

  /**
   * Logs in with the port id and one of: user and password, session id, or RDM session id; for
   * VNC only the password is given. Returns once the session runs; a refused login throws.
   */
  public final void login(String portId, String user, String password, String sessionId, String rdmSessionId)
      throws IOException, ConsoleException {
    this.sessionId = sessionId;
    this.password = password;
    this.properties.clear();
    this.properties.putAll(this.mappings);
    putProperty("PORT_ID", portId);
    putProperty("USERNAME", user);
    putProperty("PASSWORD", password);
    putProperty("RDM_SESSION_ID", rdmSessionId);
    if (this.majorVersion > 0) {
      while (this.messageState != STATE_RUNNING) {
        processMessage(readMessageType());
      }
    }
    performHandshake();
    this.hub.viewDispatcher.add(this);
    this.running = true;
    this.reader = new Thread(new Runnable() {
      @Override
      public void run() {
        readLoop();
      }
    }, "RFB reader");
    this.reader.setDaemon(false);
    this.reader.start();
  }

  private void putProperty(String key, String value) {
    if (value != null) {
      this.properties.put(key, value);
    }
  }

  /**
   * The login properties: the mappings and the credentials, sent when the device asks for the
   * login.
   */
  protected final Map getProperties() {
    return this.properties;
  }

  private void readLoop() {
    try {
      while (this.running) {
        int type = readMessageType();
        if (type >= 0) {
          processMessage(type);
        }
      }
    } catch (Throwable e) {
      if (this.running) {
        this.running = false;
        this.logger.log(Level.SEVERE, "Connection to the device lost", e);
        this.hub.serviceDispatcher.reportError(e instanceof Exception ? (Exception) e : new ConsoleException(e));
      }
    }
  }

  /**
   * Reads and handles one message of the given type; an unknown type ends the session, since its
   * length is not known.
   */
  protected final void processMessage(int type) throws IOException, ConsoleException {
    switch (type) {
      case MSG_FRAMEBUFFER_UPDATE:
        readUpdateHeader();
        int rectangles = this.rectangleCount;
        for (int i = 0; i < rectangles; i++) {
          Rectangle r = readFrameUpdate();
          if (r == null && supportsLastRect()) {
            break;
          }
        }
        onFrameEnd(rectangles);
        this.decodedFrames.count();
        flushPending();
        break;
      case MSG_COLOUR_MAP:
        readColourMapRequest();
        break;
      case MSG_BELL:
        onBellReceived(0);
        break;
      case MSG_CLIPBOARD:
        readClipboardText();
        break;
      case MSG_STATUS:
        ConsoleStatus s = readStatus();
        publish(new ProtocolEvent(0, s.getCode(), false, s.getMessage()));
        break;
      case MSG_DESKTOP_SIZE:
        readDesktopSize();
        this.displayWidth = this.framebufferWidth = this.desktopWidth;
        this.displayHeight = this.framebufferHeight = this.desktopHeight;
        allocateFramebuffer();
        break;
      case MSG_CURSOR_POSITION:
        readCursorPos();
        break;
      case MSG_LOGIN:
        handleMessage(MSG_LOGIN);
        break;
      case MSG_LOGIN_RESULT:
        int code = readAuthResult();
        if (code != 0) {
          String message = readLoginError();
          this.logger.log(Level.SEVERE, "Login refused by the device: " + message);
          throw new nn.pp.obmevex.RfbServerException(code, message);
        }
        this.messageState = STATE_INIT;
        break;
      case MSG_PROPERTIES:
        readServerSettings();
        break;
      case MSG_USERS:
        int users = this.inputStream.readUnsignedShort();
        List<DeviceImpl> list = new ArrayList<DeviceImpl>();
        for (int i = 0; i < users; i++) {
          list.add(readUser());
        }
        this.hub.serviceDispatcher.setUsers(list);
        this.hub.serviceDispatcher.setConnectedUsers(users);
        break;
      case MSG_MOUNTS:
        this.hub.coreDispatcher.setIsoMounts(toMounts(readIsoMounts()));
        break;
      case MSG_MONITORS:
        this.monitors = readMonitorList();
        break;
      case MSG_SLOTS:
        EventSink slots = readUsbSlots();
        this.hub.serviceDispatcher.setUsbSessionId(slots.getCode());
        this.hub.coreDispatcher.setUsbSlots(slots);
        break;
      case MSG_SCREENSHOT:
        this.screenshot = readScreenshot();
        break;
      case MSG_SKIP:
        readEventSkip();
        break;
      case MSG_UPDATE_REGION:
        readUpdateRegionMode();
        this.frameX = this.inputStream.readUnsignedShort();
        this.frameY = this.inputStream.readUnsignedShort();
        this.frameWidth = this.inputStream.readUnsignedShort();
        this.frameHeight = this.inputStream.readUnsignedShort();
        handleMessage(MSG_UPDATE_REGION);
        break;
      case MSG_UPDATE_MODE:
        readUpdateMode();
        handleMessage(MSG_UPDATE_MODE);
        break;
      case MSG_SERVER_INIT:
        handleMessage(MSG_SERVER_INIT);
        break;
      case MSG_VIDEO_SETTINGS:
        this.hub.screenDispatcher.sendScreenConfig(readVideoSettings());
        break;
      case MSG_USB_PROFILES:
        int profiles = this.inputStream.readUnsignedShort();
        List<UsbProfile> profileList = new ArrayList<UsbProfile>();
        for (int i = 0; i < profiles; i++) {
          profileList.add(new UsbProfile(this.inputStream.readInt(), this.inputStream.readUtf(),
              this.inputStream.readBoolean()));
        }
        this.hub.coreDispatcher.setUsbProfiles(new Settings(profileList, this.inputStream.readInt()));
        break;
      case MSG_AUDIO_STATE:
        ViewerListener.ViewerState playback = new ViewerListener.ViewerState(this.inputStream.readBoolean(),
            this.inputStream.readUtf());
        ViewerListener.ViewerState capture = new ViewerListener.ViewerState(this.inputStream.readBoolean(),
            this.inputStream.readUtf());
        this.hub.profileDispatcher.setStates(playback, capture);
        this.hub.profileDispatcher.setHdmiAudio(this.inputStream.readBoolean());
        this.hub.profileDispatcher.setHdmiAudioFormat(this.inputStream.readUtf());
        break;
      case MSG_LED_STATE:
        this.hub.versionDispatcher.dispatch(readLedState());
        break;
      default:
        throw new ConsoleException(Localization.translate("Invalid message from server") + " (" + type + ")");
    }
  }

  private Session readVideoSettings() throws IOException {
    Session.Slider[] sliders = new Session.Slider[this.inputStream.readUnsignedByte()];
    for (int i = 0; i < sliders.length; i++) {
      sliders[i] = new Session.Slider(this.inputStream.readBoolean(), this.inputStream.readInt(),
          this.inputStream.readInt(), this.inputStream.readInt());
    }
    Session.Toggle autoSense = new Session.Toggle(this.inputStream.readBoolean(), this.inputStream.readBoolean());
    Session.Toggle calibration = new Session.Toggle(this.inputStream.readBoolean(), this.inputStream.readBoolean());
    Session.VideoMode mode = new Session.VideoMode(this.inputStream.readUnsignedShort(),
        this.inputStream.readUnsignedShort(), this.inputStream.readUnsignedShort());
    Session.CompressionInfo compression = new Session.CompressionInfo(this.inputStream.readInt());
    Session.NoiseSettings noise = new Session.NoiseSettings(this.inputStream.readBoolean(), this.inputStream.readInt(),
        this.inputStream.readInt(), this.inputStream.readInt());
    return new Session(sliders, autoSense, calibration, mode, compression, noise);
  }

  private List<nn.pp.obmevex.BufferedRenderer> toMounts(List<IsoMount> entries) {
    List<nn.pp.obmevex.BufferedRenderer> mounts = new ArrayList<nn.pp.obmevex.BufferedRenderer>();
    for (IsoMount m : entries) {
      mounts.add(new nn.pp.obmevex.BufferedRenderer(m));
    }
    return mounts;
  }

  private List<MonitorInfo> monitors;
  private RawImageDecoder screenshot;
  private final Map<Integer, ImageDecoder> decoders = new HashMap<Integer, ImageDecoder>();

  private void publish(ErrorInfo event) {
    this.hub.eventDispatcher.sendEvent(event);
  }

  protected final void setMessageState(int state) {
    this.messageState = state;
  }

  /**
   * The server init's first part: the screen, the device's name, its pixel format and its
   * capabilities.
   */
  protected final void readServerInitData() {
    try {
      doReadServerInitData();
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private void doReadServerInitData() throws IOException {
    readScreen();
    this.displayWidth = this.framebufferWidth = this.screenWidth;
    this.displayHeight = this.framebufferHeight = this.screenHeight;
    this.dataChannel = this.channel = createDataChannel(this.inputStream);
    String name = readDeviceName();
    this.currentPixelFormat = readPixelFormat();
    readCapabilities();
    allocateFramebuffer();
    this.hub.serviceDispatcher.setDeviceName(name);
    this.hub.screenDispatcher.setInputEnabled(true);
  }

  /**
   * The server init's last part, the device's named options; then the session starts its
   * updates.
   */
  protected final void readServerSettings() {
    List<ImmutablePair<String, String>> options;
    try {
      options = readPropertyList();
    } catch (Throwable e) {
      throw rethrow(e);
    }
    for (ImmutablePair<String, String> option : options) {
      boolean on = "true".equalsIgnoreCase(option.getSecond());
      this.hub.serviceDispatcher.setOption(option.getFirst(), on);
      if ("audio".equals(option.getFirst())) {
        this.hub.versionDispatcher.setSoundEnabled(on);
      } else if ("shared".equals(option.getFirst())) {
        this.hub.screenDispatcher.setSharedSession(on);
      }
    }
    if (!this.ready && this.messageState == STATE_RUNNING) {
      initCapabilities();
      sendInitialRequests();
    }
    for (ImmutablePair<String, String> option : options) {
      boolean on = "true".equalsIgnoreCase(option.getSecond());
      if ("compression_settings".equals(option.getFirst())) {
        this.hub.screenDispatcher.setCompressionSettings(on);
      } else if ("quality_settings".equals(option.getFirst())) {
        this.hub.screenDispatcher.setQualitySettings(on);
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Frame buffer

  /**
   * Sizes the frame buffer and the view to the display size and tells the listeners.
   */
  protected final void allocateFramebuffer() {
    if (this.client == null) {
      this.client = this.clientFactory.create(this.renderView, this.logger);
    }
    this.client.setSize(this.displayWidth, this.displayHeight);
    this.renderView.setScreenshotProvider(this.client::toBufferedImage);
    this.renderView.setSize(new Dimension(this.displayWidth, this.displayHeight));
    this.hub.screenDispatcher.sendDimension(new Dimension(this.displayWidth, this.displayHeight));
  }

  protected DataChannel createDataChannel(CountingDataInputStream inputStream) {
    return new InputStreamAdapter(this, inputStream);
  }

  /**
   * Reads one rectangle of a frame update (its header first) and decodes it into the frame
   * buffer.
   */
  protected Rectangle readRectangle() throws IOException, ConsoleException {
    readRectHeader();
    this.chunkChannel = this.dataChannel != null ? this.dataChannel : this.channel;
    return readChunkRectangleData();
  }

  /**
   * Decodes the rectangle whose header was read (chunkX .. chunkHeight, encoding) from the chunk
   * channel into the frame buffer, skips its padding and shows it.
   */
  protected final Rectangle readChunkRectangleData() throws IOException, ConsoleException {
    ImageDecoder decoder = getDecoder(getDecoderType());
    int stride = (this.displayWidth + 15) / 16 * 16;
    int rows = (this.displayHeight + 15) / 16 * 16;
    ReadWriteLock lock = this.renderView.getLock();
    Rectangle r;
    if (lock != null) {
      lock.writeLock().lock();
    }
    try {
      r = decoder.decodeTile(this.chunkChannel, this.client.getPixels(), stride, rows, stride, rows, 16,
          getQualityLevel(), this.chunkX, this.chunkY, this.chunkWidth, this.chunkHeight, this.currentPixelFormat);
      r = this.client.updateDirtyRect(r != null ? r : new Rectangle(this.chunkX, this.chunkY, this.chunkWidth, this.chunkHeight));
    } finally {
      if (lock != null) {
        lock.writeLock().unlock();
      }
    }
    skipPadding();
    this.client.fillRect(r.x, r.y, r.width, r.height);
    return r;
  }

  /**
   * The session's decoder for an encoding (its low byte), created on first use: 0 raw, 5
   * hextile, 131 to 133 ICT 4:2:0, 4:2:2, 4:4:4, 134 to 136 LBE colour and 137 LBE grey.
   */
  private ImageDecoder getDecoder(int type) throws ConsoleException {
    ImageDecoder decoder = this.decoders.get(type);
    if (decoder == null) {
      switch (type) {
        case 0:
          decoder = new RawDecoder(this.logger, this);
          break;
        case 5:
          decoder = new HextileDecoder(this.logger, this);
          break;
        case 131:
          decoder = obmevex.impl.rfb.img.hive.ImageDecoder.create420Decoder(this.logger, this);
          break;
        case 132:
          decoder = obmevex.impl.rfb.img.hive.ImageDecoder.create422Decoder(this.logger, this);
          break;
        case 133:
          decoder = obmevex.impl.rfb.img.hive.ImageDecoder.create444Decoder(this.logger, this);
          break;
        case 134:
          decoder = ImageDecoderLBE.createDecoder420(this.logger, this);
          break;
        case 135:
          decoder = ImageDecoderLBE.createDecoder422(this.logger, this);
          break;
        case 136:
          decoder = ImageDecoderLBE.createDecoder444(this.logger, this);
          break;
        case 137:
          decoder = ImageDecoderLBE.createDecoder(this.logger, this);
          break;
        default:
          throw new ConsoleException(Localization.translate("Unknown encoding") + " " + type);
      }
      this.decoders.put(type, decoder);
    }
    return decoder;
  }

  /** The decoder variant: 1 for protocol 01.32, 2 for 01.33, 0 for others. */
  public final int getDecoderVariant() {
    return getVersion();
  }

  /** True where rectangles carry no data length, as in standard RFB. */
  public final boolean isUnboundedStream() {
    return this.majorVersion == 0;
  }

  /** The data length of the current rectangle. */
  public final long getDataLength() {
    return this.dataLength & 0xFFFFFFFFL;
  }

  /** Decoder threads to use; null lets the decoders choose. */
  public final Integer getDecoderThreadCount() {
    return null;
  }

  public final int available() {
    try {
      return this.inputStream.available();
    } catch (IOException e) {
      return 0;
    }
  }

  public PixelFormatBase getFrameSink() {
    return this.client;
  }

  // ---------------------------------------------------------------------------------------------
  // Input

  /**
   * A key of the view went down or up; the key code is the device's (see mapKey). Standard RFB
   * sends its keysym instead, and nothing for a key that has none.
   */
  public final void sendKeyInput(int keyCode, boolean pressed) {
    if (this.ready) {
      int key = this.keySymMap != null ? this.keySymMap.toKeySym(keyCode, pressed) : keyCode;
      if (key != 0 || this.keySymMap == null) {
        sendKeyEvent(key, !pressed);
      }
    }
  }

  public final void sendPointerInput(int x, int y, int buttons) {
    if (this.ready) {
      this.buttons = buttons;
      sendPointerOrScroll(false, x, y, 0, buttons);
    }
  }

  /** Scrolls by the given wheel steps (negative: up) at the last pointer position. */
  public final void setWheel(int delta) {
    if (this.ready) {
      sendPointerOrScroll(true, this.cursorX, this.cursorY, delta, this.buttons);
    }
  }

  /** Sends a key as pressed and released. */
  public final void sendKey(int key) {
    sendKeyInput(key, true);
    sendKeyInput(key, false);
  }

  /** Clicks the pointer button with this index (1 left, 2 middle, 3 right) where the pointer is. */
  public final void sendPointer(int index) {
    int mask = 1 << (index - 1);
    sendPointerInput(this.cursorX, this.cursorY, mask);
    sendPointerInput(this.cursorX, this.cursorY, 0);
  }

  /**
   * Device protocol key event: the key code, with bit 31 set for a release.
   */
  protected void sendKeyEvent(int key, boolean released) {
    sendKeyCode(released ? key | 0x80000000 : key);
  }

  /**
   * Device protocol pointer event; the wheel is sent as clicks of buttons 4 (up) and 5 (down).
   */
  protected void sendPointerOrScroll(boolean wheelScroll, int x, int y, int repeatCount, int mask) {
    if (wheelScroll) {
      int click = repeatCount < 0 ? 8 : 16;
      for (int i = Math.abs(repeatCount); i > 0; i--) {
        sendPointerEvent(new int[] {x, y, mask | click});
        sendPointerEvent(new int[] {x, y, mask});
      }
    } else {
      this.cursorX = x;
      this.cursorY = y;
      sendPointerEvent(new int[] {x, y, mask});
    }
  }

  public final void sendMessage(int type, String message) throws IOException {
    if (type == 0) {
      sendCutText(message);
    } else {
      command(message, type);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Session settings

  /**
   * Sends a device command by name with its value (e.g. "usb_profile" and the profile's id).
   */
  private void command(String name, int value) {
    try {
      sendCommand(name, value, 0);
    } catch (UnsupportedEncodingException e) {
      this.logger.log(Level.WARNING, "Could not send " + name, e);
    }
  }

  /**
   * Asks for an update of a region, e.g. the one the device asked for.
   */
  public final void requestRegion(int x, int y, int width, int height, boolean incremental) {
    if (this.ready) {
      requestUpdate(x, y, width, height, incremental);
    }
  }

  public final void setQualityLevel(Integer quality) {
    this.qualityLevel = quality;
    if (this.ready && quality != null) {
      command("quality", quality.intValue());
    }
  }

  public final void setMappings(Map<DeviceController.Key, String> mappings) {
    this.mappings = new LinkedHashMap<DeviceController.Key, String>(mappings);
  }

  public final void setDebugMode(boolean debug) {
  }

  public final void setStrictMode(boolean strict) {
  }

  public final void setScaled(boolean scaled) {
  }

  /**
   * True lets the device pick the video settings for the bandwidth it sees (auto bandwidth);
   * the explicit video settings switch it off.
   */
  public final void setAutoBandwidth(boolean paused) {
    if (this.ready) {
      command("auto_bandwidth", paused ? 1 : 0);
    }
  }

  /** What the video mostly shows, so that the device tunes its encoder (0 unspecified, 1 text, 2 video). */
  public final void setUsage(DeviceController.PixelFormat usage) {
    if (this.ready && usage != null) {
      command("usage", usage.ordinal());
    }
  }

  public final void setBenchmarkMode(boolean benchmark) {
  }

  public final void setKeyMap(LinkedHashMap keyMap) {
  }

  public final void setFlags(int flags) {
    sendSetting(flags, true);
  }

  public final Desktop adjustDesktop(Desktop desktop) {
    this.desktop = desktop;
    return null;
  }

  public final Encoding adjustEncoding(Encoding encoding) {
    this.currentEncoding = encoding;
    return null;
  }

  public final Subsampling adjustCursor(Subsampling cursor) {
    this.cursor = cursor;
    return null;
  }

  public final Mode adjustMode(Mode mode) {
    this.mode = mode;
    return null;
  }

  public void setCompressionLevel(int level) {
    this.compressionLevel = level;
  }

  public final void setCompression(int compression) {
    this.compression = compression;
    if (this.ready) {
      command("compression", compression);
    }
  }

  public final int getCompression() {
    return this.compression;
  }

  public final void setDesktop(Desktop desktop, boolean fit) {
    this.desktop = desktop;
    sendVideoEncoding();
  }

  public final void setCurrentEncoding(Encoding encoding, boolean fit) {
    this.currentEncoding = encoding;
    sendVideoEncoding();
  }

  public final void setCursor(Subsampling cursor, boolean visible) {
    this.cursor = cursor;
    sendVideoEncoding();
  }

  /**
   * Asks the device for the encoding the chosen compression, colour depth and subsampling give; a
   * VNC server gets the encodings and the pixel format of the chosen speed and colour depth (the
   * frames that follow are read in that format).
   */
  private void sendVideoEncoding() {
    if (!this.ready || this.currentEncoding == null || this.desktop == null) {
      return;
    }
    if (this.encodingHandler != null) {
      int value = this.encodingHandler.getEncodingValue(this.currentEncoding, this.desktop,
          this.cursor != null ? this.cursor : Subsampling.UNSPECIFIED);
      if (value >= 0) {
        sendEncodingHint(value);
        requestUpdate(0, 0, this.framebufferWidth, this.framebufferHeight, false);
      }
    } else if (this.pixelEncoder != null) {
      setPendingEncodings(this.pixelEncoder.getEncodings(this.currentEncoding));
      setPendingPixelFormat(this.currentPixelFormat = this.pixelEncoder.getPixelFormat(this.desktop));
      requestFlush();
    }
  }

  /** The frame updates read in the last second. */
  public final int getDecodedFrameRate() {
    return this.decodedFrames.perSecond();
  }

  /** The colour depths the device, or the VNC client, offers with an encoding. */
  public final List<Desktop> getRelatedDesktops(Encoding encoding) {
    if (this.encodingHandler == null) {
      return this.pixelEncoder != null ? this.pixelEncoder.getColorDepths() : new ArrayList<Desktop>();
    }
    return this.encodingHandler.getColorFormatsFor(encoding);
  }

  /** The video settings' sliders and their two toggles (auto sense, colour calibration on connection). */
  public final void setSession(Session session) {
    if (this.ready) {
      Session.Slider[] sliders = session.getSliders();
      for (int i = 0; i < sliders.length; i++) {
        if (sliders[i].isSupported()) {
          command("video_setting_" + i, sliders[i].getValue());
        }
      }
      if (session.getAutoSenseMode().isSupported()) {
        command("video_auto_sense", session.getAutoSenseMode().isSelected() ? 1 : 0);
      }
      if (session.getAutoColorCalibration().isSupported()) {
        command("video_auto_calibration", session.getAutoColorCalibration().isSelected() ? 1 : 0);
      }
    }
  }

  public final void setColorMode(ColorMode colorMode) {
    if (this.ready) {
      sendLedState(colorMode);
    }
  }

  public final void requestSettings() {
    if (this.ready) {
      sendSettingsRequest();
    }
  }

  public final void commitPending() {
    command("video", 1);
  }

  public final void discardPending() {
    command("video", 2);
  }

  public final void autoSenseVideo() {
    command("video", 3);
  }

  public final void calibrateColor() {
    command("video", 4);
  }

  public final void clearVideoCache() {
    command("video", 5);
  }

  public final void setNoiseFilter(int filter) {
    command("noise_filter", filter);
  }

  public final void commitNoiseFilter() {
    command("noise_filter", -1);
  }

  public final void applyPendingChanges() {
    sendVideoEncoding();
  }

  public final void selectUsbProfile(int id) {
    command("usb_profile", id);
  }

  public final void updateIsoMount(IsoMount mount) throws UnsupportedEncodingException {
    sendProperty("iso_mount", mount.getSlot() + ":" + mount.getState());
  }

  public final void sendMediaItem(DeviceController.MediaItem item) {
  }

  public final void refreshPortList() throws ConsoleException {
    sendSettingsRequest();
  }

  /**
   * Asks for an update of the whole screen; with incremental false the full screen is sent again.
   */
  public final void requestRefresh(boolean incremental) {
    if (this.ready) {
      requestUpdate(0, 0, this.framebufferWidth, this.framebufferHeight, incremental);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Closing

  public final void disconnect() {
    this.running = false;
    if (this.ready && this.majorVersion > 0) {
      try {
        closeConnection();
      } catch (Exception e) {
        this.logger.log(Level.FINE, "Could not send the close message", e);
      }
    }
  }

  public final void stop() {
    this.running = false;
    this.ready = false;
    if (this.hub != null) {
      this.hub.viewDispatcher.remove(this);
    }
  }

  public void release() {
    releaseResources();
  }

  public void releaseResources() {
  }

  // ---------------------------------------------------------------------------------------------
  // Hooks of the device protocol (RfbHandlerV01_32)

  protected void initHandlers() {
  }

  protected void initEncodings() {
  }

  protected void handleMessage(int message) {
  }

  public int getVersion() {
    return 0;
  }

  protected int readRectangleCount() throws IOException {
    this.inputStream.readUnsignedByte();
    return this.inputStream.readUnsignedShort();
  }

  protected void readUpdateRegionMode() throws IOException {
  }

  protected void readUpdateMode() throws IOException {
  }

  /** Skips an RFB colour map: pad, u16 first, u16 count, count times 3 u16. */
  protected void readColourMapRequest() throws IOException {
    this.inputStream.readUnsignedByte();
    this.inputStream.readUnsignedShort();
    int n = this.inputStream.readUnsignedShort();
    this.inputStream.readFully(new byte[6 * n]);
  }

  protected DesktopInfo readDesktopInfo() throws IOException {
    return null;
  }

  protected String readDeviceName() throws IOException {
    return null;
  }

  protected List<ImmutablePair<String, String>> readPropertyList() throws IOException {
    return new ArrayList<ImmutablePair<String, String>>();
  }

  protected String readClipboard() throws IOException {
    return null;
  }

  protected void readCapabilities() throws IOException {
  }

  protected String readLoginError() throws IOException {
    return null;
  }

  protected void readDesktopSize() throws IOException {
  }

  protected void readCursorPos() throws IOException {
  }

  protected int readAuthResult() throws IOException {
    return 0;
  }

  protected int readSecurityType() throws IOException {
    return 0;
  }

  protected PixelFormat readPixelFormat() throws IOException {
    return PixelFormat.FORMAT_32BPP;
  }

  protected void readEventSkip() throws IOException {
  }

  protected void readScreen() throws IOException {
  }

  /** Takes the header of a standard RFB rectangle, read by readRectangleHeader. */
  protected void readRectHeader() throws IOException {
    this.chunkX = this.rectX;
    this.chunkY = this.rectY;
    this.chunkWidth = this.rectWidth;
    this.chunkHeight = this.rectHeight;
    this.encoding = this.rectEncoding;
  }

  protected void readMultiMonitorRectHeader() throws IOException {
  }

  protected DeviceImpl readUser() throws IOException {
    return null;
  }

  protected List<IsoMount> readIsoMounts() throws IOException {
    return new ArrayList<IsoMount>();
  }

  protected List<IsoMount> readIsoMountsAlt() throws IOException {
    return readIsoMounts();
  }

  protected List<MonitorInfo> readMonitorList() throws IOException {
    return new ArrayList<MonitorInfo>();
  }

  protected MonitorInfo readMonitor() throws IOException {
    return null;
  }

  protected ConsoleStatus readStatus() throws IOException, ConsoleException {
    return null;
  }

  protected EventSink readUsbSlots() throws IOException, ConsoleException {
    return null;
  }

  protected RawImageDecoder readScreenshot() throws IOException {
    return null;
  }

  protected ColorModeImpl readLedState() throws IOException {
    return null;
  }

  public void sendCommand(String text, int value, int unusedValue) throws UnsupportedEncodingException {
  }

  public void sendCutText(String text) throws UnsupportedEncodingException {
  }

  protected void sendLoginProperties(String session) {
  }

  protected void sendSessionId(int type, String session) {
  }

  protected void sendVideoSetting(int param) {
  }

  protected void sendScaleFactor(int factor) {
  }

  protected void sendEncodingHint(int encoding) {
  }

  protected void sendPointerEvent(int[] coords) {
  }

  protected void sendPixelFormat(PixelFormat pixelFormat) {
  }

  protected void sendRect(int x, int y, int width, int height, boolean flag) {
  }

  protected void sendUpdate(boolean incremental, int x, int y, int width, int height) {
  }

  protected void sendKeyCode(int key) {
  }

  protected void sendSetting(int param, boolean b) {
  }

  public void sendCursorScale(int scale) {
  }

  public void sendScale(int width, int height) {
  }

  protected void sendSettingsRequest() {
  }

  protected void sendMonitorLayout(MonitorLayout layout) throws UnsupportedEncodingException {
  }

  protected void sendProperty(String name, String value) {
  }

  protected void sendKeyboardLayout(int layout) {
  }

  protected void sendAssociationId(String session) {
  }

  protected void sendPing(int param) {
  }

  protected void closeConnection() {
  }

  public void sendLedState(ColorMode colorMode) {
  }

  protected boolean isCompatible(String vendor, String version) {
    return true;
  }

  protected boolean isCompatibleAlt(String vendor, String version) {
    return true;
  }

  public boolean isMultiMonitorEnabled() {
    return false;
  }

  protected boolean hasBoolFlagFour() {
    return false;
  }

  protected boolean hasFrameBufferFlags() {
    return false;
  }

  protected boolean hasExtendedFlag() {
    return false;
  }

  /** The decoder type of the current rectangle (the encoding's low byte). */
  protected int getDecoderType() {
    return getRectDecoderType();
  }

  /** The quality level of the current rectangle (bits 12 to 15 of the encoding). */
  protected int getQualityLevel() {
    return getRectQualityLevel();
  }

  protected int readPadding() throws IOException {
    return 0;
  }

  protected void skipPadding() throws IOException {
  }

  public void setGrabbed(boolean grabbed) {
    this.grabbed = grabbed;
  }

  // ---------------------------------------------------------------------------------------------
  // Hooks of the version negotiation (RfbVersionNegotiator)

  protected boolean isChunked() {
    return false;
  }

  protected int getMajorVersion() {
    return this.majorVersion;
  }

  protected int getMinorVersion() {
    return this.minorVersion;
  }

  protected void handleStep(int step) {
  }

  public boolean isEncrypted() {
    return false;
  }

  protected boolean isAuthRequired() {
    return true;
  }

  protected boolean isReversed() {
    return false;
  }

  protected void performNegotiation() {
  }

  // ---------------------------------------------------------------------------------------------
  // Hooks of standard RFB (RfbHandlerVnc)

  protected void initMessages() {
  }

  protected String getProtocolName() {
    return "e-RIC RFB " + this.majorVersion + "." + this.minorVersion;
  }

  protected boolean supportsClientCursor() {
    return true;
  }

  protected void sendClientInit(String sharedDesktop) {
  }

  protected void onReady() {
  }

  protected void setPendingEncodings(int[] encodings) {
    if (encodings.length > 0) {
      sendEncodingHint(encodings[0]);
    }
  }

  protected void setPendingPixelFormat(PixelFormat pixelFormat) {
    sendPixelFormat(pixelFormat);
  }

  protected void requestUpdate(int x, int y, int width, int height, boolean incremental) {
    sendUpdate(incremental, x, y, width, height);
  }

  protected void onFrameEnd(int frame) {
  }

  /** Reads the rectangle count of a frame update. */
  protected void readUpdateHeader() throws IOException {
    this.rectangleCount = readRectangleCount();
  }

  protected void readRectangleHeader() throws IOException {
  }

  public boolean supportsDesktopResize() {
    return true;
  }

  protected boolean usesTrueColor() {
    return true;
  }

  protected boolean supportsPseudoCursor() {
    return false;
  }

  protected boolean supportsLastRect() {
    return false;
  }

  protected int getRectDecoderType() {
    return this.encoding & 0xFF;
  }

  protected int getRectQualityLevel() {
    return (this.encoding >> 12) & 0xF;
  }

  /** After a frame update: asks for the next one. */
  protected void flushPending() {
    requestUpdate(0, 0, this.framebufferWidth, this.framebufferHeight, true);
  }

  protected void requestFlush() {
    requestUpdate(0, 0, this.framebufferWidth, this.framebufferHeight, false);
  }

  protected int readMessageType() throws IOException {
    return this.inputStream.readUnsignedByte();
  }

  protected Rectangle readFrameUpdate() throws IOException, ConsoleException {
    return readRectangle();
  }

  /** Text the target put on its clipboard. */
  protected void readClipboardText() throws IOException {
    this.hub.queryDispatcher.queryText();
    String text = readClipboard();
    if (text != null) {
      this.hub.eventDispatcher.sendMessage(text);
    }
  }

  /** The session runs from here on. */
  protected void performHandshake() {
    this.ready = true;
    onReady();
  }

  protected void onBellReceived(int mask) {
  }

  /** Tells the listeners what the session offers (a VNC session: its speeds, and those it starts with). */
  protected final void initCapabilities() {
    if (this.encodingHandler != null) {
      this.encodingHandler.publish();
    } else if (this.pixelEncoder != null) {
      this.hub.screenDispatcher.setEncodings(this.pixelEncoder.getSpeeds());
      this.hub.screenDispatcher.setEncoding(VncPixelEncoder.START_SPEED);
      this.hub.screenDispatcher.setDesktop(VncPixelEncoder.START_DEPTH);
    }
  }

  /**
   * The client's pixel format, the encoding it asks for and a first full update request, which
   * goes after them (a handler that keeps them pending until it is ready sends all three then).
   */
  protected final void sendInitialRequests() {
    setPendingPixelFormat(this.currentPixelFormat);
    if (this.pixelEncoder != null) {
      setPendingEncodings(this.pixelEncoder.getEncodings());
    }
    requestFlush();
  }

  /**
   * Settings a standard RFB session publishes about itself.
   */
  protected final class ClientSettings {
    public final VideoSettings videoSettings = new VideoSettings();
    public final Credentials credentials = new Credentials();
    public final InputSettings inputSettings = new InputSettings();
    public final MediaSettings mediaSettings = new MediaSettings();
    public final SessionState sessionState = new SessionState();
    public final EventQueue eventQueue = new EventQueue();
  }

  /** Which video settings the session offers, and their ranges. */
  public final class VideoSettings {
    private int minCompression, maxCompression, minQuality, maxQuality;

    public void setCompressionEnabled(boolean enabled) {
      hub.screenDispatcher.setCompressionSettings(enabled);
    }

    public void setQualityEnabled(boolean enabled) {
      hub.screenDispatcher.setQualitySettings(enabled);
    }

    public void setScalingEnabled(boolean enabled) {
      hub.screenDispatcher.sendNamedFlag("scaling", enabled);
    }

    public void setAutoAdjustEnabled(boolean enabled) {
      hub.screenDispatcher.setAutoBandwidth(enabled);
    }

    public void setMinCompression(int value) {
      this.minCompression = value;
    }

    public void setMaxCompression(int value) {
      this.maxCompression = value;
    }

    public void setMinQuality(int value) {
      this.minQuality = value;
    }

    public void setMaxQuality(int value) {
      this.maxQuality = value;
    }
  }

  /** Credentials asked for during the handshake; none are known beyond those of the login. */
  public final class Credentials {
    public String getPassword() {
      return password;
    }
  }

  public final class InputSettings {
    public void setMouseSyncEnabled(boolean enabled) {
      hub.serviceDispatcher.setOption("mouse_sync", enabled);
    }

    public void setKeyboardSyncEnabled(boolean enabled) {
      hub.serviceDispatcher.setOption("keyboard_sync", enabled);
    }
  }

  public final class MediaSettings {
    public void setEnabled(boolean enabled) {
      hub.serviceDispatcher.setOption("media", enabled);
    }
  }

  public final class SessionState {
    public void setDesktopName(String name) {
      hub.serviceDispatcher.setDeviceName(name);
    }
  }

  public final class EventQueue {
    public void post(ProtocolEvent event) {
      publish(event);
    }
  }

  /** Status texts of the session. */
  protected final class EventLog {
    public void add(String text, int code, boolean error) {
      hub.eventDispatcher.sendMessage(text);
    }
  }

  /** Passes a checked exception on without declaring it, from hooks that declare none. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
