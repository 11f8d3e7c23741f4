/*
 * Drives one revision of a remote framebuffer protocol client by filling in the hooks of
 * RfbHandler. Each read hook runs a dedicated reader against the shared input stream, or against
 * the data channel for rectangle headers, then returns the reader's result or copies it into
 * inherited fields. Each send hook hands the shared output stream to a dedicated writer.
 * initHandlers must build those helpers first, initEncodings then performs the auth and version
 * exchange, and handleMessage reacts to message codes using values that earlier reads left in the
 * helpers. Bits of serverFlags, set by readScreen, switch multi-monitor mode, which selects the
 * data channel type, the rectangle header reader and the padding rule. Most senders are
 * synchronized on the handler, so two of them never write at the same time.
 */
package nn.pp.obmevex.impl.rfb.V01_32;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.cydavik.kxusgui.app.layout.UiUtils;
import nn.pp.util.DesktopInfo;
import nn.pp.text.Localization;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.loader.SocketConnection;
import nn.pp.obmevex.ColorMode;
import nn.pp.obmevex.ColorModeImpl;
import nn.pp.obmevex.ConsoleException;
import nn.pp.obmevex.ConsoleStatus;
import nn.pp.obmevex.DeviceImpl;
import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.EventSink;
import nn.pp.obmevex.IsoMount;
import nn.pp.obmevex.MonitorInfo;
import nn.pp.obmevex.MonitorLayout;
import obmevex.impl.rfb.V01_22.ColourMapWriter;
import obmevex.impl.rfb.V01_22.ClientCutWriter;
import obmevex.impl.rfb.V01_22.SecurityReader;
import obmevex.impl.rfb.V01_22.ServerNameReader;
import obmevex.impl.rfb.V01_22.RequestWriter;
import obmevex.impl.rfb.V01_22.ScaleWriter;
import obmevex.impl.rfb.V01_22.RefreshWriter;
import obmevex.impl.rfb.V01_22.FramebufferUpdater;
import obmevex.impl.rfb.V01_22.KeyEventWriter;
import obmevex.impl.rfb.V01_22.TextListReader;
import obmevex.impl.rfb.V01_22.RectWriter;
import obmevex.impl.rfb.V01_22.ErrorReader;
import obmevex.impl.rfb.V01_22.PointerEventWriter;
import obmevex.impl.rfb.V01_22.KeyWriter;
import obmevex.impl.rfb.V01_22.ByteReader;
import obmevex.impl.rfb.V01_22.IntReader;
import obmevex.impl.rfb.V01_22.UpdateWriter;
import obmevex.impl.rfb.V01_22.CursorPosReader;
import obmevex.impl.rfb.V01_22.CutTextHandler;
import obmevex.impl.rfb.V01_22.BellHandler;
import obmevex.impl.rfb.V01_22.SetColourMapHandler;
import obmevex.impl.rfb.V01_22.EncodingReader;
import obmevex.impl.rfb.V01_22.EventSkipper;
import obmevex.impl.rfb.V01_22.FieldWriter;
import obmevex.impl.rfb.V01_27.PixelFormatReader;
import obmevex.impl.rfb.V01_27.RectangleSizeReader;
import obmevex.impl.rfb.V01_27.StringReader;
import obmevex.impl.rfb.V01_27.PropertyWriter;
import obmevex.impl.rfb.V01_27.DesktopNameReader;
import obmevex.impl.rfb.V01_27.MonitorReader;
import obmevex.impl.rfb.V01_27.FramebufferReader;
import obmevex.impl.rfb.V01_27.ScreenReader;
import obmevex.impl.rfb.V01_27.ServerInitReader;
import obmevex.impl.rfb.V01_27.PixelFormatWriter;
import obmevex.impl.rfb.V01_27.RectHeaderReader;
import obmevex.impl.rfb.V01_27.TextWriter;
import obmevex.impl.rfb.V01_27.MonitorListReader;
import obmevex.impl.rfb.V01_27.KeyboardWriter;
import obmevex.impl.rfb.V01_27.SessionHandler;
import obmevex.impl.rfb.V01_26.CursorWriter;
import obmevex.impl.rfb.V01_26.StatusReader;
import obmevex.impl.rfb.V01_26.PowerReader;
import obmevex.impl.rfb.V01_29.ClipboardWriter;
import obmevex.impl.rfb.V01_29.LaunchWriter;
import obmevex.impl.rfb.V01_30.CursorInitReader;
import obmevex.impl.rfb.V01_30.DataChannelV01_30;
import obmevex.impl.rfb.V01_31.PingWriter;
import obmevex.impl.rfb.V01_31.PowerWriter;
import obmevex.impl.rfb.V01_31.SessionReader;
import obmevex.impl.rfb.V01_31.UserListReader;
import obmevex.impl.rfb.V01_31.CloseWriter;
import nn.pp.obmevex.impl.rfb.handshake.AuthHandshake;
import nn.pp.obmevex.impl.rfb.handshake.VersionHandshake;
import obmevex.impl.rfb.DataChannel;
import obmevex.impl.rfb.PixelFormat;
import obmevex.impl.rfb.ProtocolEvent;
import obmevex.impl.rfb.RawImageDecoder;
import obmevex.impl.rfb.RfbClientFactory;
import obmevex.impl.rfb.RfbHandler;
import remote.obmevex.impl.DispatcherHub;
import remote.obmevex.impl.ImmutablePair;
import remote.obmevex.impl.RenderView;

/**
 * Keeps one helper object per message kind for the life of a connection. The readers hold their
 * last decoded result in public fields such as value, width or flags, which the read hooks copy
 * right after calling read, so a result is only meaningful until that helper's next read.
 */
public class RfbHandlerV01_32 extends RfbHandler {
   private FramebufferUpdater framebufferUpdater;
   /**
    * Handshake helper whose sendAuth call starts initEncodings, before anything is read from the
    * server.
    */
   private AuthHandshake encodingsWriter;
   /**
    * Handshake helper that reads the server's version numbers into its majorVersion and
    * minorVersion fields and later writes a version reply.
    */
   private VersionHandshake inputWriter;
   /**
    * Its value, stored by readUpdateRegionMode, is the first argument handleMessage passes to
    * framebufferUpdater for an update-region message.
    */
   private BellHandler bellHandler;
   private PointerEventWriter pointerEventWriter;
   /**
    * Its value, stored by readUpdateMode, is what handleMessage passes to framebufferUpdater for
    * an update-mode message.
    */
   private CutTextHandler cutTextHandler;
   private KeyEventWriter keyEventWriter;
   private SetColourMapHandler setColourMapHandler;
   private DesktopNameReader desktopNameReader;
   private ServerNameReader serverNameReader;
   private TextListReader textListReader;
   private StringReader stringReader;
   private PixelFormatReader pixelFormatReader;
   private ClipboardWriter clipboardWriter;
   private FramebufferReader framebufferReader;
   private ErrorReader errorReader;
   private RectangleSizeReader rectangleSizeReader;
   private CursorPosReader cursorPosReader;
   /**
    * Serves both directions: readAuthResult reads an int through it and sendVideoSetting writes
    * one through it.
    */
   private IntReader intReader;
   /**
    * Also serves both directions: readSecurityType reads through it and sendScaleFactor writes
    * through it.
    */
   private ByteReader byteReader;
   private EncodingReader encodingReader;
   private EventSkipper eventSkipper;
   private FieldWriter fieldWriter;
   private ColourMapWriter colourMapWriter;
   private ClientCutWriter clientCutWriter;
   private RectWriter rectWriter;
   private ScreenReader screenReader;
   /**
    * Used by readRectHeader to read rectangle geometry, encoding and dataLength from the data
    * channel.
    */
   private ServerInitReader serverInitReader;
   /**
    * Used by readMultiMonitorRectHeader to read rectangle geometry and encoding from the data
    * channel in multi-monitor mode.
    */
   private CursorInitReader cursorInitReader;
   private UpdateWriter updateWriter;
   private KeyWriter keyWriter;
   private PixelFormatWriter pixelFormatWriter;
   private SecurityReader securityReader;
   private ScaleWriter scaleWriter;
   private RefreshWriter refreshWriter;
   private RequestWriter requestWriter;
   private RectHeaderReader rectHeaderReader;
   private TextWriter textWriter;
   private MonitorListReader monitorListReader;
   private MonitorReader monitorReader;
   private KeyboardWriter keyboardWriter;
   private PropertyWriter propertyWriter;
   private CursorWriter cursorWriter;
   private StatusReader statusReader;
   private PowerReader powerReader;
   private LaunchWriter launchWriter;
   private PingWriter pingWriter;
   private PowerWriter powerWriter;
   private SessionReader sessionReader;
   private UserListReader userListReader;
   private CloseWriter closeWriter;
   /**
    * Holds the ColorModeImpl last built by readLedState, which returns this same stored object.
    */
   private RfbSettingsV01_32 ledStateHolder;
   /**
    * Buffer that sendLedState fills one value at a time before passing it to the output stream in
    * a single writeWith call.
    */
   private RfbOptionsV01_32 ledStateWriter;

   /**
    * Creates every helper this handler delegates to. Reads and sends use these fields, so this
    * must run before them.
    */
   @Override
   protected final void initHandlers() {
      // Built before every other helper, with the logger and the hub's screen dispatcher.
      // handleMessage, readUser and skipPadding all query it for message states, colour mode and
      // extended mode.
      this.encodingHandler = new RfbCodecV01_32(this.logger, this.hub.screenDispatcher);
      this.sessionHandler = new SessionHandler(this);
      // The updater gets this handler and the logger. handleMessage later feeds it frame geometry
      // and modes.
      this.framebufferUpdater = new FramebufferUpdater(this, this.logger);
      this.encodingsWriter = new AuthHandshake();
      this.inputWriter = new VersionHandshake();
      this.bellHandler = new BellHandler();
      this.pointerEventWriter = new PointerEventWriter();
      this.cutTextHandler = new CutTextHandler();
      this.keyEventWriter = new KeyEventWriter();
      this.setColourMapHandler = new SetColourMapHandler();
      this.desktopNameReader = new DesktopNameReader();
      this.serverNameReader = new ServerNameReader();
      this.textListReader = new TextListReader();
      this.stringReader = new StringReader();
      this.pixelFormatReader = new PixelFormatReader();
      this.clipboardWriter = new ClipboardWriter();
      this.framebufferReader = new FramebufferReader();
      this.errorReader = new ErrorReader();
      this.rectangleSizeReader = new RectangleSizeReader();
      this.cursorPosReader = new CursorPosReader();
      this.intReader = new IntReader();
      this.byteReader = new ByteReader();
      this.encodingReader = new EncodingReader();
      this.eventSkipper = new EventSkipper();
      this.fieldWriter = new FieldWriter();
      this.colourMapWriter = new ColourMapWriter();
      this.clientCutWriter = new ClientCutWriter();
      this.rectWriter = new RectWriter();
      this.screenReader = new ScreenReader();
      this.serverInitReader = new ServerInitReader();
      this.cursorInitReader = new CursorInitReader();
      this.updateWriter = new UpdateWriter();
      this.keyWriter = new KeyWriter();
      this.pixelFormatWriter = new PixelFormatWriter();
      this.securityReader = new SecurityReader();
      this.scaleWriter = new ScaleWriter();
      this.refreshWriter = new RefreshWriter();
      this.requestWriter = new RequestWriter();
      this.rectHeaderReader = new RectHeaderReader();
      this.textWriter = new TextWriter();
      this.monitorListReader = new MonitorListReader();
      this.monitorReader = new MonitorReader();
      this.keyboardWriter = new KeyboardWriter();
      this.propertyWriter = new PropertyWriter();
      this.cursorWriter = new CursorWriter();
      this.statusReader = new StatusReader();
      this.powerReader = new PowerReader();
      this.launchWriter = new LaunchWriter();
      this.pingWriter = new PingWriter();
      this.powerWriter = new PowerWriter();
      this.sessionReader = new SessionReader();
      this.userListReader = new UserListReader();
      this.closeWriter = new CloseWriter();
      // The LED holder and the LED writing buffer are created here, so readLedState and
      // sendLedState cannot run before initHandlers.
      this.ledStateHolder = new RfbSettingsV01_32();
      this.ledStateWriter = new RfbOptionsV01_32();
   }

   @Override
   public final void init(SocketConnection connection, Logger logger, DispatcherHub hub, RenderView renderView, RfbClientFactory clientFactory) {
      // The superclass set-up runs first. If it throws, the service dispatcher is never marked
      // initialized.
      super.init(connection, logger, hub, renderView, clientFactory);
      hub.serviceDispatcher.setInitialized(true);
   }

   @Override
   protected final void initEncodings() {
      // The auth step is written before the server version is read, so the output stream has to be
      // ready when initEncodings starts.
      this.encodingsWriter.sendAuth(this.outputStream);
      this.inputWriter.readVersion(this.inputStream);
      // readVersion leaves the numbers on the handshake object. These copies are what the rest of
      // the handler sees as the negotiated version.
      this.majorVersion = this.inputWriter.majorVersion;
      this.minorVersion = this.inputWriter.minorVersion;
      // The reply echoes the numbers just read, so the client answers with exactly the server's
      // version.
      this.inputWriter.writeVersion(this.outputStream, this.majorVersion, this.minorVersion);
   }

   /**
    * Message 7 sends the login properties, then the multi-monitor association id only when one is
    * set, then the session id with type 0. Message 32 pushes the frame geometry to framebufferUpdater and
    * sends an update. Message 33 only updates it. All other codes are ignored.
    */
   @Override
   protected final void handleMessage(int message) {
      switch (message) {
         case MSG_LOGIN:
            this.sendLoginProperties(this.sessionId);
            if (this.getProperties().containsKey(DeviceController.Key.MULTI_MONITOR_ASSOCIATION_ID)) {
               this.sendAssociationId((String)this.getProperties().get(DeviceController.Key.MULTI_MONITOR_ASSOCIATION_ID));
            }

            this.sendSessionId(0, this.sessionId);
            break;
         case MSG_UPDATE_REGION:
            // Combines the value the most recent readUpdateRegionMode stored in bellHandler with
            // the inherited frame origin and size, then asks the updater to send the resulting
            // update.
            this.framebufferUpdater.update(this.bellHandler.value, this.frameX, this.frameY, this.frameWidth, this.frameHeight);
            this.framebufferUpdater.sendUpdate();
            break;
         case MSG_UPDATE_MODE:
            // Passes only the value the most recent readUpdateMode stored in cutTextHandler. No
            // update is sent for this message.
            this.framebufferUpdater.update(this.cutTextHandler.value);
            break;
         // The message state is set twice, first to the server init state and then to the running state.
         // After that, the server init data and then the settings are read, in that order.
         case MSG_SERVER_INIT:
            this.setMessageState(this.encodingHandler.getServerInitState());
            // The running state is also kept in the inherited nextMessage field before it is
            // applied.
            this.nextMessage = this.encodingHandler.getRunningState();
            this.setMessageState(this.nextMessage);
            this.readServerInitData();
            this.readServerSettings();
            break;
         default:
            break;
      }
   }

   @Override
   public int getVersion() {
      // Always returns 1, independent of the majorVersion and minorVersion read in initEncodings.
      return 1;
   }

   @Override
   protected final int readRectangleCount() throws IOException {
      // The count returned is whatever framebufferReader.value holds after the read. No range
      // check happens here.
      this.framebufferReader.read(this.inputStream, true);
      return this.framebufferReader.value;
   }

   @Override
   protected final void readUpdateRegionMode() throws IOException {
      this.bellHandler.read(this.inputStream, true);
   }

   @Override
   protected final void readUpdateMode() throws IOException {
      this.cutTextHandler.read(this.inputStream, true);
   }

   @Override
   protected final void readColourMapRequest() throws IOException {
      this.setColourMapHandler.read(this.inputStream, true);
   }

   @Override
   protected final DesktopInfo readDesktopInfo() throws IOException {
      this.desktopNameReader.read(this.inputStream, true);
      return this.desktopNameReader.value;
   }

   @Override
   protected final String readDeviceName() throws IOException {
      this.serverNameReader.read(this.inputStream, true);
      return this.serverNameReader.value;
   }

   @Override
   protected final List<ImmutablePair<String, String>> readPropertyList() throws IOException {
      this.textListReader.read(this.inputStream, true);
      return this.textListReader.value;
   }

   @Override
   protected final String readClipboard() throws IOException {
      this.stringReader.read(this.inputStream, true);
      return this.stringReader.value;
   }

   @Override
   protected final void readCapabilities() throws IOException {
      this.pixelFormatReader.read(this.inputStream, true);
      // The flags, value and mask all come from the same read, so the three capability fields
      // always change together.
      this.capabilityFlags = this.pixelFormatReader.flags;
      this.capabilityValue = this.pixelFormatReader.value;
      this.capabilityMask = this.pixelFormatReader.mask;
   }

   @Override
   protected final String readLoginError() throws IOException {
      this.errorReader.read(this.inputStream, true);
      return this.errorReader.value;
   }

   @Override
   protected final void readDesktopSize() throws IOException {
      this.rectangleSizeReader.read(this.inputStream, true);
      // Desktop width and height are overwritten together on every call.
      this.desktopWidth = this.rectangleSizeReader.width;
      this.desktopHeight = this.rectangleSizeReader.height;
   }

   @Override
   protected final void readCursorPos() throws IOException {
      this.cursorPosReader.read(this.inputStream, true);
      this.cursorX = this.cursorPosReader.x;
      this.cursorY = this.cursorPosReader.y;
   }

   @Override
   protected final int readAuthResult() throws IOException {
      this.intReader.read(this.inputStream, true);
      return this.intReader.value;
   }

   @Override
   protected final int readSecurityType() throws IOException {
      this.byteReader.read(this.inputStream, true);
      return this.byteReader.value;
   }

   @Override
   protected final PixelFormat readPixelFormat() throws IOException {
      this.encodingReader.read(this.inputStream, true);
      return this.encodingReader.value;
   }

   @Override
   protected final void readEventSkip() throws IOException {
      // EventSkipper.read is invoked on the class, so it is a static method and the event is
      // skipped without touching any instance state.
      EventSkipper.read(this.inputStream, true);
   }

   @Override
   protected final void readScreen() throws IOException {
      this.screenReader.read(this.inputStream, true);
      // serverFlags is set here, so isMultiMonitorEnabled and hasBoolFlagFour report the flags
      // from the last screen message read.
      this.screenWidth = this.screenReader.width;
      this.screenHeight = this.screenReader.height;
      this.serverFlags = this.screenReader.flags;
   }

   /**
    * Reads from the data channel, not the input stream. The reader's fields are copied into the
    * chunk geometry in the order shown. Its padding becomes dataLength, which skipPadding uses
    * when multi-monitor is off.
    */
   @Override
   protected final void readRectHeader() throws IOException {
      // The header comes from dataChannel rather than inputStream, so createDataChannel must have
      // produced the channel before a rectangle is read.
      this.serverInitReader.read(this.dataChannel);
      this.chunkX = this.serverInitReader.x;
      this.chunkY = this.serverInitReader.y;
      this.chunkWidth = this.serverInitReader.width;
      this.chunkHeight = this.serverInitReader.height;
      this.encoding = this.serverInitReader.encoding;
      this.dataLength = this.serverInitReader.dataLength;
   }

   /**
    * Also reads from the data channel, and readRectangle calls it in multi-monitor mode. It leaves
    * dataLength as it was.
    */
   @Override
   protected final void readMultiMonitorRectHeader() throws IOException {
      this.cursorInitReader.read(this.dataChannel);
      this.chunkX = this.cursorInitReader.x;
      this.chunkY = this.cursorInitReader.y;
      this.chunkWidth = this.cursorInitReader.width;
      this.chunkHeight = this.cursorInitReader.height;
      this.encoding = this.cursorInitReader.encoding;
   }

   @Override
   protected final DeviceImpl readUser() throws IOException {
      // The last two arguments depend on the colour mode: true colour passes 4 and 127, otherwise
      // 7 and 255. The three device fields come from inherited state and go to the reader
      // unchanged.
      this.rectHeaderReader.read(this.inputStream, true, this.deviceFieldFirst, this.deviceFieldSecond, this.deviceFieldThird, this.encodingHandler.isTrueColour() ? 4 : 7, this.encodingHandler.isTrueColour() ? 127 : 255);
      return this.rectHeaderReader.value;
   }

   @Override
   protected final List<IsoMount> readIsoMounts() throws IOException {
      // Reads the list with userListReader and returns its mounts field, exactly as
      // readIsoMountsAlt does.
      this.userListReader.read(this.inputStream, true);
      return this.userListReader.mounts;
   }

   @Override
   protected final List<IsoMount> readIsoMountsAlt() throws IOException {
      this.userListReader.read(this.inputStream, true);
      return this.userListReader.mounts;
   }

   @Override
   protected final List<MonitorInfo> readMonitorList() throws IOException {
      this.monitorListReader.read(this.inputStream, true);
      return this.monitorListReader.value;
   }

   @Override
   protected final MonitorInfo readMonitor() throws IOException {
      this.monitorReader.read(this.inputStream, true);
      return this.monitorReader.value;
   }

   @Override
   protected final ConsoleStatus readStatus() throws IOException, ConsoleException {
      this.statusReader.read(this.inputStream, true);
      // The status is stored in the inherited field before the check, so a failing status stays
      // visible there after the exception.
      this.status = this.statusReader.getResult();
      // Any negative code, for example -1, becomes a ConsoleException carrying the status message.
      // Zero and positive codes are returned.
      if (this.status.getCode() < 0) {
         throw new ConsoleException(this.status.getMessage());
      } else {
         return this.status;
      }
   }

   @Override
   protected final EventSink readUsbSlots() throws IOException, ConsoleException {
      this.powerReader.read(this.inputStream, true);
      // As in readStatus, the result is kept in the inherited renderer field before its code is
      // checked.
      this.renderer = this.powerReader.getResult();
      if (this.renderer.getCode() < 0) {
         // On a negative code, a ProtocolEvent with the reader's message is sent to the event
         // dispatcher first. Then a ConsoleException with the same message is thrown, so listeners
         // hear about the failure even if the caller catches the exception.
         ProtocolEvent event = new ProtocolEvent(1, 10001, true, this.renderer.getMessage());
         this.hub.eventDispatcher.sendEvent(event);
         throw new ConsoleException(this.renderer.getMessage());
      } else {
         return this.renderer;
      }
   }

   @Override
   protected final RawImageDecoder readScreenshot() throws IOException {
      this.sessionReader.read(this.inputStream, true);
      return this.sessionReader.value;
   }

   /**
    * Reads a boolean, a mode byte and an interval byte, and keeps the result in ledStateHolder. Each
    * call replaces the previous state.
    */
   @Override
   protected final ColorModeImpl readLedState() throws IOException {
      CountingDataInputStream in = this.inputStream;
      // wire order: enabled flag, mode byte, interval byte
      boolean enabled = in.readBoolean();
      ColorMode.ColorModeType mode;
      // Mode bytes 3 to 255 are taken as OFF rather than rejected. The interval byte is still read
      // after them, so the stream stays in step.
      switch (in.readUnsignedByte()) {
         case 0:
            mode = ColorMode.ColorModeType.OFF;
            break;
         case 1:
            mode = ColorMode.ColorModeType.ON;
            break;
         case 2:
            mode = ColorMode.ColorModeType.BLINK;
            break;
         default:
            mode = ColorMode.ColorModeType.OFF;
            break;
      }

      // readUnsignedByte gives 0 to 255, so the interval is never negative. Example: bytes 1, 2,
      // 50 produce an enabled BLINK state with interval 50. readBoolean treats any nonzero first
      // byte as true.
      int interval = in.readUnsignedByte();
      this.ledStateHolder.ledState = new ColorModeImpl(enabled, mode, interval);
      return this.ledStateHolder.ledState;
   }

   @Override
   public final synchronized void sendCommand(String text, int value, int unusedValue) throws UnsupportedEncodingException {
      // The writer receives the text, the value and a fixed 0 as its last argument.
      this.pointerEventWriter.write(this.outputStream, text, value, 0);
   }

   @Override
   public final synchronized void sendCutText(String text) throws UnsupportedEncodingException {
      this.keyEventWriter.write(this.outputStream, text);
   }

   @Override
   protected final synchronized void sendLoginProperties(String session) {
      // The writer is given the current properties map before each write, so the login message
      // reflects the properties as they are at that moment.
      this.clipboardWriter.setProperties(this.getProperties());
      this.clipboardWriter.write(this.outputStream);
   }

   @Override
   protected final synchronized void sendSessionId(int type, String session) {
      this.textWriter.write(this.outputStream, session);
   }

   @Override
   protected final synchronized void sendVideoSetting(int param) {
      // Writes param through intReader, the same object readAuthResult reads with.
      this.intReader.write(this.outputStream, param);
   }

   @Override
   protected final synchronized void sendScaleFactor(int factor) {
      // Writes factor through byteReader, which readSecurityType also uses for reading.
      this.byteReader.write(this.outputStream, factor);
   }

   @Override
   protected final synchronized void sendEncodingHint(int encoding) {
      this.fieldWriter.write(this.outputStream, encoding);
   }

   @Override
   protected final synchronized void sendPointerEvent(int[] coords) {
      // The coordinate array goes to colourMapWriter unchanged. This handler makes no check on its
      // length.
      this.colourMapWriter.write(this.outputStream, coords);
   }

   @Override
   protected final synchronized void sendPixelFormat(PixelFormat pixelFormat) {
      this.clientCutWriter.write(this.outputStream, pixelFormat);
   }

   @Override
   protected final synchronized void sendRect(int x, int y, int width, int height, boolean flag) {
      this.rectWriter.write(this.outputStream, x, y, width, height, flag);
   }

   @Override
   protected final synchronized void sendUpdate(boolean incremental, int x, int y, int width, int height) {
      this.updateWriter.write(this.outputStream, incremental, x, y, width, height);
   }

   @Override
   protected final synchronized void sendKeyCode(int key) {
      this.keyWriter.write(this.outputStream, key);
   }

   @Override
   protected final synchronized void sendSetting(int param, boolean b) {
      this.pixelFormatWriter.write(this.outputStream, param, b);
   }

   @Override
   public final synchronized void sendCursorScale(int scale) {
      // sendCursorScale goes through refreshWriter, while sendScale below goes through
      // scaleWriter.
      this.refreshWriter.write(this.outputStream, scale);
   }

   @Override
   public final synchronized void sendScale(int width, int height) {
      this.scaleWriter.write(this.outputStream, width, height);
   }

   @Override
   protected final synchronized void sendSettingsRequest() {
      this.requestWriter.write(this.outputStream);
   }

   @Override
   protected final synchronized void sendMonitorLayout(MonitorLayout layout) throws UnsupportedEncodingException {
      // keyboardWriter writes the monitor layout. Its UnsupportedEncodingException passes straight
      // to the caller.
      this.keyboardWriter.write(this.outputStream, layout);
   }

   @Override
   protected final synchronized void sendProperty(String name, String value) {
      this.propertyWriter.write(this.outputStream, name, value);
   }

   @Override
   protected final synchronized void sendKeyboardLayout(int layout) {
      // cursorWriter carries the keyboard layout number.
      this.cursorWriter.write(this.outputStream, layout);
   }

   @Override
   protected final void sendAssociationId(String session) {
      // Not synchronized, unlike most senders. In handleMessage it is written between the login
      // properties and the session id.
      this.launchWriter.write(this.outputStream, session);
   }

   @Override
   protected final void sendPing(int param) {
      // Also not synchronized. It sends param through pingWriter.
      this.pingWriter.write(this.outputStream, param);
   }

   @Override
   protected final void closeConnection() {
      // No stream is closed here. Only closeWriter's message is written.
      this.closeWriter.write(this.outputStream);
   }

   /**
    * Builds the whole message in ledStateWriter and hands it to the output stream in one write:
    * the byte 171, then the mode byte, then the interval.
    */
   @Override
   public final synchronized void sendLedState(ColorMode colorMode) {
      RfbOptionsV01_32 writer = this.ledStateWriter;
      // The message code goes first, before the mode byte.
      writer.write(MSG_LED_STATE);
      // Maps the mode type to the byte values readLedState decodes: BLINK 2, ON 1, OFF 0. Example:
      // ON with interval 20 is sent as MSG_LED_STATE, 1, 20.
      switch (colorMode.getType()) {
         case BLINK:
            writer.write(2);
            break;
         case ON:
            writer.write(1);
            break;
         case OFF:
            writer.write(0);
            break;
         // Any other type is sent as 0, which readLedState decodes as OFF.
         default:
            writer.write(0);
      }

      writer.write(colorMode.getInterval());
      // Nothing reaches the stream until this call, so the code, mode and interval go out as one
      // write.
      this.outputStream.writeWith(writer);
   }

   @Override
   protected final DataChannel createDataChannel(CountingDataInputStream inputStream) {
      // The choice uses serverFlags at the moment the channel is made. When the bit valued 8 is
      // set, a DataChannelV01_30 is built over inputStream; otherwise the superclass supplies its
      // channel.
      return this.isMultiMonitorEnabled() ? new DataChannelV01_30(inputStream, this.logger) : super.createDataChannel(inputStream);
   }

   /**
    * In multi-monitor mode the rectangle header is read from the data channel by readMultiMonitorRectHeader.
    * It must fit inside the framebuffer before its data is read. Otherwise the superclass path
    * handles the rectangle.
    */
   @Override
   protected final Rectangle readRectangle() throws IOException, ConsoleException {
      if (this.isMultiMonitorEnabled()) {
         this.readMultiMonitorRectHeader();
         // A rectangle that ends exactly on the edge is accepted. Example with a 1024 by 768
         // framebuffer: chunkX 992 and width 32 gives 1024, which passes. chunkX 1000 and width 32
         // gives 1032 and throws before any pixel data is read.
         if (this.chunkX + this.chunkWidth > this.framebufferWidth || this.chunkY + this.chunkHeight > this.framebufferHeight) {
            throw new ConsoleException(MessageFormat.format(Localization.translate("Framebuffer update rectangle too large: {0}x{1} at ({2},{3}"), this.chunkWidth, this.chunkHeight, this.chunkX, this.chunkY));
         }

         // The encoding is logged in hex; for example, 263 appears as 0x107.
         this.logger.log(Level.FINE, "Processing chunk wise framebuffer update rectangle at (" + this.chunkX + ", " + this.chunkY + "), size (" + this.chunkWidth + ", " + this.chunkHeight + ") - encoding: " + "0x" + Integer.toHexString(this.encoding));
         // chunkChannel is pointed at the channel the header was just read from before
         // readChunkRectangleData runs.
         this.chunkChannel = this.dataChannel;
         return this.readChunkRectangleData();
      } else {
         return super.readRectangle();
      }
   }

   @Override
   protected final boolean isCompatible(String vendor, String version) {
      return super.isCompatible(vendor, version);
   }

   @Override
   protected final boolean isCompatibleAlt(String vendor, String version) {
      return super.isCompatibleAlt(vendor, version);
   }

   @Override
   public final boolean isMultiMonitorEnabled() {
      // Tests the bit valued 8 in serverFlags. Example: serverFlags 12 gives 12 & 8 = 8, so
      // multi-monitor is on, and 12 & 4 = 4 makes hasBoolFlagFour true as well. serverFlags 4
      // turns only the latter on.
      return (this.serverFlags & 8) != 0;
   }

   @Override
   protected final boolean hasBoolFlagFour() {
      return (this.serverFlags & 4) != 0;
   }

   @Override
   protected final boolean hasFrameBufferFlags() {
      // 3840 is 0x0F00, so this is true when any of bits 8 to 11 of the encoding word is set.
      // Encoding 0x0107 gives 0x0100 and so true; 0x0007 gives false.
      return (this.encoding & 3840) != 0;
   }

   @Override
   protected final boolean hasExtendedFlag() {
      // 131072 is 0x20000, which is bit 17 of the encoding word.
      return (this.encoding & 131072) != 0;
   }

   @Override
   protected final int getDecoderType() {
      // Keeps only the low byte of the encoding word, so 0x0107 gives decoder type 7 and the flag
      // bits tested above are dropped.
      return this.encoding & 255;
   }

   @Override
   protected final int getQualityLevel() {
      // Passes the whole encoding word, flag bits included, to UiUtils.getEncodingBytesPerPixel.
      return UiUtils.getEncodingBytesPerPixel(this.encoding);
   }

   @Override
   protected final int readPadding() throws IOException {
      // Asks the data channel, not the input stream, for the padding count.
      return this.dataChannel.readPaddingCount();
   }

   /**
    * Aligns the data channel to a boundary of 8 bytes in extended mode and 4 otherwise. With
    * multi-monitor on, the count comes from the channel's remainder. With it off, the count comes
    * from dataLength, which readRectHeader sets.
    */
   @Override
   protected final void skipPadding() throws IOException {
      int padding = this.encodingHandler.isExtendedMode() ? 8 : 4;
      int skip;
      // number of bytes to skip up to the next padding boundary
      if (this.isMultiMonitorEnabled()) {
         // Example with padding 4: a remainder of 6 gives 6 % 4 = 2 units to skip. A remainder
         // that is already a multiple of the padding gives 0, so nothing is skipped.
         skip = this.dataChannel.remainder() % padding;
      } else if (this.dataLength % padding == 0) {
         return;
      } else {
         // Example with padding 4: dataLength 10 gives 10 % 4 = 2, so 4 - 2 = 2 bytes are
         // skipped, reaching 12. With padding 8 the same value skips 6.
         skip = padding - this.dataLength % padding;
      }

      // Calls dataChannel.skip once per unit counted above. A count of 0 leaves the channel
      // untouched.
      for(int i = 0; i < skip; ++i) {
         this.dataChannel.skip();
      }

   }

   @Override
   public final void setGrabbed(boolean grabbed) {
      // Only records the flag in the inherited field. Nothing is sent to the server here.
      this.grabbed = grabbed;
   }

   @Override
   public final void releaseResources() {
      // Each helper reference cleared below makes the read and send hooks that use it fail with a
      // NullPointerException until initHandlers runs again.
      if (this.framebufferUpdater != null) {
         this.framebufferUpdater = null;
      }

      if (this.encodingsWriter != null) {
         this.encodingsWriter = null;
      }

      if (this.inputWriter != null) {
         this.inputWriter = null;
      }

      if (this.bellHandler != null) {
         this.bellHandler = null;
      }

      if (this.pointerEventWriter != null) {
         this.pointerEventWriter = null;
      }

      if (this.cutTextHandler != null) {
         this.cutTextHandler = null;
      }

      if (this.keyEventWriter != null) {
         this.keyEventWriter = null;
      }

      if (this.setColourMapHandler != null) {
         this.setColourMapHandler = null;
      }

      if (this.desktopNameReader != null) {
         this.desktopNameReader = null;
      }

      if (this.serverNameReader != null) {
         this.serverNameReader = null;
      }

      if (this.textListReader != null) {
         this.textListReader = null;
      }

      if (this.stringReader != null) {
         this.stringReader = null;
      }

      if (this.pixelFormatReader != null) {
         this.pixelFormatReader = null;
      }

      if (this.clipboardWriter != null) {
         this.clipboardWriter = null;
      }

      if (this.framebufferReader != null) {
         this.framebufferReader = null;
      }

      if (this.errorReader != null) {
         this.errorReader = null;
      }

      if (this.rectangleSizeReader != null) {
         this.rectangleSizeReader = null;
      }

      if (this.cursorPosReader != null) {
         this.cursorPosReader = null;
      }

      if (this.intReader != null) {
         this.intReader = null;
      }

      if (this.byteReader != null) {
         this.byteReader = null;
      }

      if (this.encodingReader != null) {
         this.encodingReader = null;
      }

      if (this.eventSkipper != null) {
         this.eventSkipper = null;
      }

      if (this.fieldWriter != null) {
         this.fieldWriter = null;
      }

      if (this.colourMapWriter != null) {
         this.colourMapWriter = null;
      }

      if (this.clientCutWriter != null) {
         this.clientCutWriter = null;
      }

      if (this.rectWriter != null) {
         this.rectWriter = null;
      }

      if (this.screenReader != null) {
         this.screenReader = null;
      }

      if (this.serverInitReader != null) {
         this.serverInitReader = null;
      }

      if (this.updateWriter != null) {
         this.updateWriter = null;
      }

      if (this.keyWriter != null) {
         this.keyWriter = null;
      }

      if (this.securityReader != null) {
         this.securityReader = null;
      }

      if (this.scaleWriter != null) {
         this.scaleWriter = null;
      }

      if (this.refreshWriter != null) {
         this.refreshWriter = null;
      }

      if (this.requestWriter != null) {
         this.requestWriter = null;
      }

      if (this.rectHeaderReader != null) {
         this.rectHeaderReader = null;
      }

      if (this.textWriter != null) {
         this.textWriter = null;
      }

      if (this.monitorListReader != null) {
         this.monitorListReader = null;
      }

      if (this.monitorReader != null) {
         this.monitorReader = null;
      }

      if (this.keyboardWriter != null) {
         this.keyboardWriter = null;
      }

      if (this.propertyWriter != null) {
         this.propertyWriter = null;
      }

      if (this.cursorWriter != null) {
         this.cursorWriter = null;
      }

      if (this.statusReader != null) {
         this.statusReader = null;
      }

      if (this.powerReader != null) {
         this.powerReader = null;
      }

      if (this.launchWriter != null) {
         this.launchWriter = null;
      }

      if (this.pingWriter != null) {
         this.pingWriter = null;
      }

      if (this.powerWriter != null) {
         this.powerWriter = null;
      }

      if (this.sessionReader != null) {
         this.sessionReader = null;
      }

      if (this.ledStateHolder != null) {
         this.ledStateHolder = null;
      }

      if (this.ledStateWriter != null) {
         this.ledStateWriter = null;
      }

      // Superclass cleanup runs last, after this class's helpers are dropped.
      super.releaseResources();
   }
}
