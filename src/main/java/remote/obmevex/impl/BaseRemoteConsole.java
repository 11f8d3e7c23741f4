/*
 * Abstract base for a remote console that caches the client's view of one session's settings and
 * forwards changes to a protocol handler while a connection is open. The constructor registers the
 * instance with its own DispatcherHub under each listener kind it implements, so events the hub
 * dispatches come back into the setters here and update the cached fields. A connect method opens
 * a SocketConnection, builds an RfbHandler, pushes cached and requested settings into it and logs
 * in; disconnect tears both down and restores the defaults. Most setters store a value and also
 * forward it when rfbHandler is non-null. Subclasses supply startSession, which start calls, and
 * the protected display, which the connect methods and several view methods dereference without a
 * null check.
 */
package remote.obmevex.impl;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import nn.pp.text.Localization;
import nn.pp.text.Listener2;
import nn.pp.loader.ListenerRegistry;
import nn.pp.loader.SocketConnection;
import nn.pp.obmevex.BufferedRenderer;
import nn.pp.obmevex.ColorMode;
import nn.pp.obmevex.ColorModeImpl;
import nn.pp.obmevex.Command;
import nn.pp.obmevex.ConnectionListener;
import nn.pp.obmevex.ConsoleEventListener;
import nn.pp.obmevex.ConsoleException;
import nn.pp.obmevex.DeviceImpl;
import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.DeviceStateListenerAdapter;
import nn.pp.obmevex.ErrorListener;
import nn.pp.obmevex.EventSink;
import nn.pp.obmevex.FilterConfig;
import nn.pp.obmevex.InputListener;
import nn.pp.obmevex.ListenerSet;
import nn.pp.obmevex.IsoMount;
import nn.pp.obmevex.ServerEventListener;
import nn.pp.obmevex.Session;
import nn.pp.obmevex.Settings;
import nn.pp.obmevex.StateListener;
import nn.pp.obmevex.ViewerListener;
import nn.pp.obmevex.impl.controls.ViewerControls;
import nn.pp.obmevex.impl.input.ViewerInput;
import obmevex.impl.rfb.DefaultRfbClient;
import obmevex.impl.rfb.PixelFormatBase;
import obmevex.impl.rfb.RfbClientFactory;
import obmevex.impl.rfb.RfbHandler;
import nn.pp.obmevex.impl.rfb.vnc.RfbHandlerVnc;

public abstract class BaseRemoteConsole implements ServerEventListener, ConnectionListener,
        ViewerListener, InputListener, StateListener, ErrorListener, DeviceController, ConsoleEventListener {

    /**
     * Never null after construction, because the constructor substitutes a console logger when
     * given none.
     */
    protected Logger logger;
    /**
     * View that frames are drawn into; optional features are reached only when it also implements
     * ControllerHost, ViewHost or CursorView. dispose sets it to null.
     */
    protected RenderView display;
    private boolean paused = false;
    /**
     * Passed to the handler's setScaled on every connection.
     */
    private boolean scaled = true;
    /**
     * Chooses in doConnect between a TrafficReporter, which also reports frame rates, and a plain
     * SocketConnection.
     */
    private boolean reportTraffic = true;
    /**
     * Owns every dispatcher; dispose sets it to null, which turns all add and remove listener
     * calls into no-ops.
     */
    protected DispatcherHub hub;
    private DeviceController.PixelFormat usage;
    /**
     * Boxed so that "not set" is distinguishable: getNoiseFilterLimit reports 0 while null, and
     * doConnect passes the current value, null included, to the new handler.
     */
    private Integer qualityLevel;
    private boolean inputEnabled;
    private boolean readOnly;
    private List<DeviceController.Encoding> encodings;
    private List<DeviceController.Subsampling> cursors;
    private boolean compressionSettings;
    private boolean qualitySettings;
    private boolean autoBandwidth;
    private DeviceController.Desktop desktop;
    /**
     * Confirmed subsampling mode, set by setSubsamplingMode or setSubsampling.
     */
    private DeviceController.Encoding currentEncoding;
    private DeviceController.Subsampling cursor;
    /**
     * A selection made through selectSubsampling, reported by getSubsampling in preference to
     * cursor until disconnect clears it.
     */
    private DeviceController.Subsampling pendingCursor;
    private boolean clipboardEnabled;
    private boolean bellEnabled;
    private boolean fileTransferEnabled;
    /**
     * Session options received from the device; getSession exposes them only once
     * settingsRequested is also true.
     */
    private Session consoleOptions;
    private boolean settingsRequested;
    /**
     * Starts and resets at 1024 by 768 until the device reports its real size.
     */
    private Dimension desktopSize;
    private boolean sharedSession;
    private ViewerListener.ViewerState playbackState;
    private ViewerListener.ViewerState captureState;
    private boolean hdmiAudio;
    private String hdmiAudioFormat;
    private boolean serverStarted;
    private boolean localInput;
    private List<IsoMount> isoMounts;
    private Settings settings;
    private List<DeviceImpl> users;
    /**
     * Holds -1 until a session id is supplied, and again after disconnect.
     */
    private int usbSessionId;
    private int connectedUsers;
    /**
     * When true at connect time, doConnect asks the new handler for a refresh right after login.
     */
    private boolean refreshRequested;
    private String deviceName;
    private int bytesIn;
    private int bytesOut;
    private int decodedFps;
    private boolean cropped;
    private ColorMode colorMode;
    private boolean soundEnabled;
    /**
     * Value given to the handler on connect and returned by getCompression while no handler
     * exists.
     */
    private int compression;
    private boolean unused;
    private boolean portListEnabled;
    /**
     * Null means no options have been received, in which case hasFeature answers true for every
     * key; keys are stored lower-cased.
     */
    private Map<String, Boolean> options;
    private boolean tracking;
    private SocketConnection socketConnection;
    /**
     * Non-null only between a successful doConnect and disconnect; most forwarding methods read it
     * once into a local before using it.
     */
    private RfbHandler rfbHandler;
    /**
     * Set through setSslOptions and used to configure each new SocketConnection that is not
     * already configured.
     */
    private SSLSocketFactory sslFactory;
    private boolean sslVerify;
    /**
     * Stored by connectWithRdmSession and read by doConnect to send a proxy connection id and pick
     * SSL or plaintext.
     */
    private String proxyConnectionId;
    private String proxyUseSsl;
    private LinkedHashMap<String, String> headers;
    private boolean ready;
    /**
     * When true, doConnect turns auto bandwidth off instead of adjusting the requested desktop,
     * encoding and subsampling; setPendingState resets it to false.
     */
    private boolean keepDesktop;
    /**
     * Requested settings held for the next connection; doConnect lets the handler replace each one
     * with an adjusted value when it returns a non-null result.
     */
    private DeviceController.Encoding requestedEncoding;
    private DeviceController.Desktop requestedDesktop;
    private DeviceController.Subsampling requestedCursor;
    private DeviceController.Mode requestedMode;
    /**
     * Read-only view handed to each new handler during connect; starts as an empty map.
     */
    private Map<DeviceController.Key, String> mappings;
    private String deviceLabel;
    private int timeout;

    protected abstract void startSession();

    /**
     * Puts every field in its disconnected state, supplies a severe-only console logger when none
     * is given, and registers this instance with its own hub for each listener kind it implements.
     */
    public BaseRemoteConsole(Logger logger) {
        // The hub must exist before the registrations at the end, because each add method does
        // nothing while hub is null.
        this.hub = new DispatcherHub();
        this.usage = null;
        this.qualityLevel = null;
        this.inputEnabled = false;
        this.readOnly = false;
        this.encodings = new Vector<DeviceController.Encoding>();
        this.cursors = new Vector<DeviceController.Subsampling>();
        this.compressionSettings = false;
        this.qualitySettings = false;
        this.autoBandwidth = false;
        this.desktop = null;
        this.currentEncoding = null;
        this.cursor = null;
        this.pendingCursor = null;
        this.clipboardEnabled = false;
        this.bellEnabled = false;
        this.fileTransferEnabled = false;
        this.consoleOptions = null;
        this.settingsRequested = false;
        this.desktopSize = new Dimension(1024, 768);
        this.sharedSession = false;
        this.playbackState = new ViewerListener.ViewerState(false, null);
        this.captureState = new ViewerListener.ViewerState(false, null);
        this.hdmiAudio = false;
        this.hdmiAudioFormat = null;
        this.serverStarted = false;
        this.localInput = false;
        this.isoMounts = new Vector<IsoMount>();
        this.settings = null;
        this.users = new Vector<DeviceImpl>();
        this.usbSessionId = -1;
        this.connectedUsers = 0;
        this.refreshRequested = false;
        // Localized placeholder shown until the device reports its name; disconnect restores it.
        this.deviceName = Localization.translate("Device");
        this.bytesIn = 0;
        this.bytesOut = 0;
        this.decodedFps = 0;
        this.cropped = false;
        // Default color mode is disabled, type OFF, with 1 as its third argument.
        this.colorMode = new ColorModeImpl(false, ColorMode.ColorModeType.OFF, 1);
        this.soundEnabled = false;
        this.compression = 0;
        this.unused = false;
        this.portListEnabled = false;
        this.tracking = false;
        this.sslVerify = false;
        this.headers = null;
        this.ready = false;
        this.keepDesktop = false;
        this.requestedEncoding = null;
        this.requestedDesktop = null;
        this.requestedMode = null;
        this.mappings = Collections.emptyMap();
        this.deviceLabel = Localization.translate("None");
        this.timeout = 0;
        // Without a logger, report only severe messages to the console.
        if (logger == null) {
            logger = Logger.getLogger("Remote Console");
            logger.setUseParentHandlers(false);
            logger.addHandler(new ConsoleHandler());
            logger.setLevel(Level.SEVERE);
        }
        this.logger = logger;
        // Each registration passes a flag mask to the dispatcher's addFlagged; addListener reuses
        // the same masks when registering an external adapter.
        addServerEventListener(this, 1023);
        addViewerListener(this);
        addErrorListener(this, 7);
        addStateListener(this, 23);
        addConnectionListener(this, 7);
        addInputListener(this, 131071);
        if (this.hub != null) {
            // Also registered as a plain object on objectDispatcher, which has no matching removal
            // in dispose.
            this.hub.objectDispatcher.add(this);
        }
        addConsoleEventListener(this);
    }

    /**
     * Final entry point, so every subclass starts through the same path into its own startSession.
     */
    public final void start() {
        startSession();
    }

    @Override
    public final void setUsage(DeviceController.PixelFormat usage) {
        this.usage = usage;
        // Reading the field once means the null check and the forwarded call see the same handler
        // even if disconnect clears the field in between.
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.setUsage(usage);
        }
    }

    @Override
    public final DeviceController.PixelFormat getUsage() {
        return this.usage;
    }

    @Override
    public final void setQuality(int quality) {
        // The value is kept even without a handler, and doConnect applies it to each handler it
        // creates.
        this.qualityLevel = quality;
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.setQualityLevel(this.qualityLevel);
        }
    }

    @Override
    public final void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
    }

    @Override
    public final boolean isInputEnabled() {
        return this.inputEnabled;
    }

    @Override
    public final void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public final boolean isReadOnly() {
        return this.readOnly;
    }

    @Override
    public final void setOptions(List<DeviceController.Option> options) {
        new Vector(options);
    }

    @Override
    public final void setDesktops(List<DeviceController.Desktop> desktops) {
        new Vector(desktops);
    }

    @Override
    public final void setEncodings(List<DeviceController.Encoding> encodings) {
        // The caller's list is copied into a new Vector, so later changes to the argument do not
        // reach the stored list; getSupportedEncodings returns the stored Vector itself.
        this.encodings = new Vector<DeviceController.Encoding>(encodings);
    }

    @Override
    public final List<DeviceController.Encoding> getSupportedEncodings() {
        return this.encodings;
    }

    @Override
    public final List<DeviceController.Subsampling> getSupportedSubsamplings() {
        return this.cursors;
    }

    @Override
    public final void setSubsamplings(List<DeviceController.Subsampling> cursors) {
        this.cursors = new Vector<DeviceController.Subsampling>(cursors);
    }

    @Override
    public final void setCompressionSettings(boolean enabled) {
        this.compressionSettings = enabled;
    }

    @Override
    public final boolean hasCompressionSettings() {
        return this.compressionSettings;
    }

    @Override
    public final void setQualitySettings(boolean enabled) {
        this.qualitySettings = enabled;
    }

    @Override
    public final boolean hasQualitySettings() {
        return this.qualitySettings;
    }

    @Override
    public final void setAutoBandwidth(boolean enabled) {
        this.autoBandwidth = enabled;
    }

    @Override
    public final boolean isAutoBandwidthEnabled() {
        return this.autoBandwidth;
    }

    @Override
    public final void setDesktop(DeviceController.Desktop desktop) {
        this.desktop = desktop;
    }

    @Override
    public final DeviceController.Desktop getColorDepth() {
        return this.desktop;
    }

    @Override
    public final void setEncoding(DeviceController.Encoding encoding) {
        this.currentEncoding = encoding;
    }

    @Override
    public final DeviceController.Encoding getEncoding() {
        return this.currentEncoding;
    }

    @Override
    public final DeviceController.Subsampling getSubsamplingMode() {
        return this.cursor;
    }

    @Override
    public final void setSubsamplingMode(DeviceController.Subsampling cursor) {
        this.cursor = cursor;
    }

    /**
     * Example: after setSubsamplingMode(A) and selectSubsampling(B) this returns B; it returns A
     * again only once disconnect clears the pending selection.
     */
    @Override
    public final DeviceController.Subsampling getSubsampling() {
        DeviceController.Subsampling pendingCursor = this.pendingCursor;
        if (pendingCursor != null) {
            return pendingCursor;
        }
        return this.cursor;
    }

    @Override
    public final void selectSubsampling(DeviceController.Subsampling selection) {
        this.pendingCursor = selection;
    }

    @Override
    public final void setClipboardEnabled(boolean enabled) {
        this.clipboardEnabled = enabled;
    }

    @Override
    public final boolean isClipboardEnabled() {
        return this.clipboardEnabled;
    }

    @Override
    public final void setBellEnabled(boolean enabled) {
        this.bellEnabled = enabled;
    }

    @Override
    public final boolean isBellEnabled() {
        return this.bellEnabled;
    }

    @Override
    public final void setFileTransferEnabled(boolean enabled) {
        this.fileTransferEnabled = enabled;
    }

    @Override
    public final boolean isFileTransferEnabled() {
        return this.fileTransferEnabled;
    }

    @Override
    public final void setConsoleOptions(Session session) {
        // Stores a Session newly constructed from the argument rather than the caller's object.
        this.consoleOptions = new Session(session);
    }

    @Override
    public final void setDimension(Dimension size) {
        // Stores its own Dimension, so the caller can reuse its object without changing the stored
        // resolution.
        this.desktopSize = new Dimension(size);
    }

    @Override
    public final Dimension getResolution() {
        return this.desktopSize;
    }

    @Override
    public final void setNamedFlag(String key, boolean value) {
    }

    @Override
    public final boolean isSharedSession() {
        return this.sharedSession;
    }

    @Override
    public final void setSharedSession(boolean shared) {
        this.sharedSession = shared;
    }

    @Override
    public final void setStates(ViewerListener.ViewerState playback, ViewerListener.ViewerState capture) {
        this.playbackState = playback;
        this.captureState = capture;
    }

    @Override
    public final ViewerListener.ViewerState getPlaybackState() {
        return this.playbackState;
    }

    @Override
    public final ViewerListener.ViewerState getCaptureState() {
        return this.captureState;
    }

    @Override
    public final boolean isHdmiAudio() {
        return this.hdmiAudio;
    }

    @Override
    public final void setHdmiAudio(boolean hdmiAudio) {
        this.hdmiAudio = hdmiAudio;
    }

    @Override
    public final String getHdmiAudioFormat() {
        return this.hdmiAudioFormat;
    }

    @Override
    public final void setHdmiAudioFormat(String hdmiAudioFormat) {
        this.hdmiAudioFormat = hdmiAudioFormat;
    }

    @Override
    public final void setServerStarted(boolean state) {
        this.serverStarted = state;
    }

    @Override
    public final boolean isServerStarted() {
        return this.serverStarted;
    }

    @Override
    public final void setMediaItems(List<DeviceController.MediaItem> items) {
        new Vector(items);
    }

    @Override
    public final void setMediaItem(DeviceController.MediaItem item) {
    }

    @Override
    public final void setMediaEnabled(boolean enabled) {
    }

    @Override
    public final void setLocalInput(boolean localInput) {
        this.localInput = localInput;
    }

    @Override
    public final boolean isLocalInput() {
        return this.localInput;
    }

    @Override
    public final void setCommandsEnabled(boolean enabled) {
    }

    @Override
    public final void setCommands(List<Command> commands) {
        List list = new Vector(commands.size());
        for (Command command : commands) {
            list.add(new Command(command));
        }
    }

    @Override
    public final void setLocale(Locale locale) {
        new Locale(locale.getLanguage(), locale.getCountry(), locale.getVariant());
    }

    @Override
    public final void setFallbackLocale(Locale locale) {
        new Locale(locale.getLanguage(), locale.getCountry(), locale.getVariant());
    }

    @Override
    public final void setRegions(List<DeviceController.Region> regions) {
        new Vector(regions);
    }

    @Override
    public final void setPanelShown(boolean allowed) {
    }

    /**
     * Each mount is wrapped in a new BufferedRenderer and the whole list is replaced, keeping the
     * input order.
     */
    @Override
    public final void setIsoMounts(List<? extends IsoMount> monitors) {
        List list = new Vector();
        for (IsoMount monitor : monitors) {
            list.add(new BufferedRenderer(monitor));
        }
        this.isoMounts = list;
    }

    @Override
    public final List<IsoMount> getIsoMounts() {
        return this.isoMounts;
    }

    @Override
    public final void setIsoMount(IsoMount monitor) {
    }

    @Override
    public final void setUsbSlots(EventSink eventSink) {
    }

    @Override
    public final void setUsbProfiles(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final Settings getUsbProfiles() {
        return this.settings;
    }

    @Override
    public final void setWheel(int delta) {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.setWheel(delta);
        }
    }

    @Override
    public final void onError(Exception exception) {
    }

    @Override
    public final void onUpdate() {
    }

    /**
     * Rebuilds the user list with a new DeviceImpl per entry and always returns null.
     */
    @Override
    public final String setUsers(List<DeviceImpl> infos) {
        List list = new Vector();
        for (DeviceImpl info : infos) {
            list.add(new DeviceImpl(info));
        }
        this.users = list;
        return null;
    }

    @Override
    public final List<DeviceImpl> getUsers() {
        return this.users;
    }

    @Override
    public final void setUsbSessionId(int usbSessionId) {
        this.usbSessionId = usbSessionId;
    }

    @Override
    public final int getSessionId() {
        return this.usbSessionId;
    }

    @Override
    public final void connectWithPassword(String password) {
    }

    @Override
    public final void setConnectedUsers(int connectedUsers) {
        this.connectedUsers = connectedUsers;
    }

    @Override
    public final int getConnectedUsers() {
        return this.connectedUsers;
    }

    @Override
    public final void setRefreshRequested(boolean enabled) {
        this.refreshRequested = enabled;
    }

    @Override
    public final void setSessionName(String text) {
        new String(text);
    }

    @Override
    public final void setDeviceName(String name) {
        // new String throws NullPointerException for a null name, so the stored name is never
        // null.
        this.deviceName = new String(name);
    }

    @Override
    public final String getDeviceName() {
        return this.deviceName;
    }

    @Override
    public final void setBytesIn(int bytesIn) {
        this.bytesIn = bytesIn;
    }

    @Override
    public final int getBytesIn() {
        return this.bytesIn;
    }

    @Override
    public final void setBytesOut(int bytesOut) {
        this.bytesOut = bytesOut;
    }

    @Override
    public final int getBytesOut() {
        return this.bytesOut;
    }

    @Override
    public final void setDecodedFps(int decodedFps) {
        this.decodedFps = decodedFps;
    }

    @Override
    public final int getDecodedFps() {
        return this.decodedFps;
    }

    @Override
    public final boolean isCropped() {
        return this.cropped;
    }

    @Override
    public final void setCropped(boolean cropped) {
        this.cropped = cropped;
    }

    /**
     * Returns a new ColorModeImpl built from the stored mode, while stateChanged and setColorMode
     * store the object they are given.
     */
    @Override
    public final ColorMode getColorMode() {
        return new ColorModeImpl(this.colorMode);
    }

    @Override
    public final void stateChanged(ColorMode colorMode) {
        this.colorMode = colorMode;
    }

    @Override
    public final JComponent getViewer() {
        return this.display.getComponent();
    }

    @Override
    public final BufferedImage getImage() {
        return this.display.getImage();
    }

    @Override
    public final void configureInput(boolean localInput, boolean allowed, Dimension maxSize) {
        this.display.configureInput(localInput, allowed, maxSize);
    }

    /**
     * A ViewHost display takes the pointer index directly; otherwise the call goes to rfbHandler
     * without a null check, so that path needs an open connection.
     */
    @Override
    public final void sendPointer(int index) {
        ViewerInput viewerInput = inputOf(this.display);
        if (viewerInput != null) {
            viewerInput.sendPointer(index);
            return;
        }
        this.rfbHandler.sendPointer(index);
    }

    /**
     * Locks the display and records the flag, so canRequestRefresh sees the same state.
     */
    @Override
    public final void applyLocalInput(boolean localInput) {
        this.display.setLocked(localInput);
        this.localInput = localInput;
    }

    @Override
    public final void sendRefresh() {
        ViewerInput viewerInput = inputOf(this.display);
        if (viewerInput != null) {
            viewerInput.sendRefresh();
        }
    }

    /**
     * Example: a ViewHost display with localInput true and an input that is not read-only gives
     * true; a plain view, localInput false or read-only input each give false.
     */
    @Override
    public final boolean canRequestRefresh() {
        ViewerInput viewerInput = inputOf(this.display);
        if (viewerInput == null) {
            return false;
        }
        return this.localInput && !viewerInput.isReadOnly();
    }

    @Override
    public final void setRestricted(boolean restrict) {
        // Restricting hides the view and lifting the restriction shows it again.
        this.display.setShown(!restrict);
    }

    /**
     * Displays that are not ControllerHost ignore the key map, as does a null display.
     */
    @Override
    public final void setHotkeys(Map<Integer, KeyStroke> keyMap) {
        ViewerControls controller = null;
        if (this.display != null) {
            controller = controlsOf(this.display);
        }
        if (controller != null) {
            controller.setKeyMap(keyMap);
        }
    }

    @Override
    public final void applyLocale(Locale locale) {
        ViewerControls controller = controlsOf(this.display);
        if (controller != null) {
            controller.setLocale(locale);
        }
    }

    @Override
    public final void sendCommand(Command command, boolean enabled) {
        ViewerControls controller;
        if (this.display != null && (controller = controlsOf(this.display)) != null) {
            controller.setCommand(command, enabled);
        }
    }

    @Override
    public final void showMessage(String text, int duration, boolean visible) {
        if (this.display != null) {
            this.display.showMessage(text, duration, visible);
        }
    }

    @Override
    public final void setCursorShape(Cursor cursor) {
        // Only CursorView displays accept a custom cursor; others keep their own.
        if (this.display instanceof CursorView) {
            ((CursorView) this.display).setCursor(cursor);
        }
    }

    @Override
    public final void enableRefresh(boolean enabled) {
        this.refreshRequested = true;
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.requestRefresh(true);
        }
    }

    /**
     * While connected the mode comes live from the handler's frame sink; otherwise the
     * PixelFormatBase default is reported.
     */
    @Override
    public final DeviceController.Mode getSmoothing() {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            return rfbHandler.getFrameSink().getMode();
        }
        return PixelFormatBase.DEFAULT_MODE;
    }

    /**
     * Without a handler the requested mode is not stored anywhere, so only setPendingState carries
     * a mode into the next connection.
     */
    @Override
    public final void setSmoothing(DeviceController.Mode request) {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.getFrameSink().setMode(request);
        }
    }

    /**
     * The handler is told first and the local flag follows, so isAutoBandwidthEnabled reports true
     * even when no handler exists.
     */
    @Override
    public final void enableAutoBandwidth() {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.setAutoBandwidth(true);
        }
        this.autoBandwidth = true;
    }

    /**
     * Choosing a desktop explicitly clears the local auto bandwidth flag, as do explicit encoding
     * and subsampling choices, and the choice is cached whether or not a handler exists.
     */
    @Override
    public final void setColorDepth(DeviceController.Desktop desktop, boolean fit) throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.setDesktop(desktop, fit);
        }
        this.autoBandwidth = false;
        this.desktop = desktop;
    }

    @Override
    public final void setEncoding(DeviceController.Encoding encoding, boolean underline) throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.setCurrentEncoding(encoding, false);
        }
        this.autoBandwidth = false;
        this.currentEncoding = encoding;
    }

    @Override
    public final void setSubsampling(DeviceController.Subsampling cursor, boolean visible) throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.setCursor(cursor, visible);
        }
        this.autoBandwidth = false;
        this.cursor = cursor;
    }

    @Override
    public final void sendMessage(int type, String message) throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.sendMessage(type, message);
        }
    }

    /**
     * Marks the settings as requested even when there is no handler, which is what lets getSession
     * return options received later.
     */
    @Override
    public final void requestSettings() throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.requestSettings();
        }
        this.settingsRequested = true;
    }

    @Override
    public final void setVideoSettings(Session session) throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.setSession(session);
        }
    }

    @Override
    public final void sendKey(int key) {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.sendKey(key);
        }
    }

    @Override
    public final void commitPending() throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.commitPending();
        }
    }

    @Override
    public final void discardPending() throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.discardPending();
        }
    }

    @Override
    public final void autoSenseVideo() throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.autoSenseVideo();
        }
    }

    @Override
    public final void calibrateColor() throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.calibrateColor();
        }
    }

    @Override
    public final boolean hasNativeAudio() {
        return this.soundEnabled;
    }

    @Override
    public final void clearVideoCache() throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.clearVideoCache();
        }
    }

    @Override
    public final void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    @Override
    public final void updateIsoMount(IsoMount monitor) throws ConsoleException, IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.updateIsoMount(monitor);
        }
    }

    @Override
    public final void sendMediaItem(DeviceController.MediaItem item) {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.sendMediaItem(item);
        }
    }

    /**
     * Returns null rather than an empty list while no handler exists.
     */
    @Override
    public final List<DeviceController.Desktop> getColorDepths(DeviceController.Encoding encoding) {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            return rfbHandler.getRelatedDesktops(encoding);
        }
        return null;
    }

    @Override
    public final void setCompressionLevel(int compression) {
        this.compression = compression;
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.setCompression(compression);
        }
    }

    /**
     * Prefers the handler's live value; example: after setCompressionLevel(3) with no connection
     * this returns 3.
     */
    @Override
    public final int getCompression() {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            return rfbHandler.getCompression();
        }
        return this.compression;
    }

    @Override
    public final boolean isPortListEnabled() {
        return this.portListEnabled;
    }

    @Override
    public final void setPortListEnabled(boolean enabled) {
        this.portListEnabled = enabled;
    }

    /**
     * The enabled flag is checked before the handler, so a disabled port list throws even when
     * disconnected, while an enabled one without a handler does nothing.
     */
    @Override
    public final void refreshPortList() throws ConsoleException {
        if (!this.portListEnabled) {
            throw new ConsoleException(Localization.translate("Port List Refresh not supported"));
        }
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.refreshPortList();
        }
    }

    @Override
    public final void setColorMode(ColorMode colorMode) {
        // Marks the caller's object enabled before storing and forwarding it, so the caller sees
        // the change too.
        colorMode.setEnabled(true);
        this.colorMode = colorMode;
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.setColorMode(colorMode);
        }
    }

    /**
     * Example: before any setOption every key answers true; after setOption("Gigabit", true) only
     * keys set true answer true, so "gigabit" gives true and "auto_bandwidth" gives false. Both
     * sides lower-case with the default locale.
     */
    @Override
    public final boolean hasFeature(String key) {
        Map<String, Boolean> map = this.options;
        if (map == null) {
            return true;
        }
        Boolean value = map.get(key.toLowerCase());
        if (value != null) {
            return value.booleanValue();
        }
        return false;
    }

    @Override
    public final void setOption(String key, boolean flag) {
        // The map is created on first use, which also ends the answer-true-for-everything state of
        // hasFeature.
        if (this.options == null) {
            this.options = new HashMap<String, Boolean>();
        }
        this.options.put(key.toLowerCase(), flag);
    }

    @Override
    public final boolean isTracking() {
        return this.tracking;
    }

    @Override
    public final void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    @Override
    public final void setFlags(int flags) {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.setFlags(flags);
        }
    }

    @Override
    public final void setFilters(boolean enabled, List<FilterConfig.Filter> filters) {
        new ArrayList<FilterConfig.Filter>(filters);
    }

    /**
     * Overridable hook; the factory it returns is passed into each new handler, and the default
     * one builds a DefaultRfbClient for the given view and logger.
     */
    protected RfbClientFactory createRfbClientFactory() {
        return new RfbClientFactory() {
            @Override
            public final PixelFormatBase create(RenderView renderView, Logger logger) {
                return new DefaultRfbClient(renderView, logger);
            }
        };
    }

    @Override
    public final void connectWithRdmSession(String host, int port, boolean isSsl, String portId, String rdmSessionId, String proxyConnectionId, String proxyUseSsl) throws IOException, ConsoleException {
        // Each connect variant hides the display before connecting and differs only in the
        // arguments it gives doConnect.
        this.display.hide();
        // Stored in fields rather than passed along because doConnect reads them when deciding on
        // the proxy steps.
        this.proxyConnectionId = proxyConnectionId;
        this.proxyUseSsl = proxyUseSsl;
        doConnect(host, port, isSsl, false, portId, null, null, null, rdmSessionId);
    }

    @Override
    public final void connectWithCredentials(String host, int port, boolean isSsl, String portId, String user, String password) throws IOException, ConsoleException {
        this.display.hide();
        doConnect(host, port, isSsl, false, portId, user, password, null, null);
    }

    @Override
    public final void connectWithSessionId(String host, int port, boolean isSsl, String portId, String sessionId) throws IOException, ConsoleException {
        this.display.hide();
        doConnect(host, port, isSsl, false, portId, null, null, sessionId, null);
    }

    @Override
    public final void connectVnc(String host, int port, String password) throws IOException, ConsoleException {
        this.display.hide();
        // The VNC path never uses SSL, a port id or a user name; only the password is passed on.
        doConnect(host, port, false, true, null, null, password, null, null);
    }

    /**
     * Announces the attempt, opens the socket, builds and configures a handler, then logs in; any
     * failure after the socket is open closes it before the exception leaves.
     */
    private void doConnect(String host, int port, boolean isSsl, boolean vnc, String portId, String user, String password, String sessionId, String rdmSessionId) throws IOException, ConsoleException {
        // Sent through eventDispatcher, the dispatcher that addTextListener feeds.
        this.hub.eventDispatcher.sendMessage(MessageFormat.format(Localization.translate("Connecting to {0}..."), host));
        if (this.reportTraffic) {
            // The lambda reads rfbHandler each time it is called, so it reports the decoded rate
            // of the handler created later in this method, and 0 while none exists.
            this.socketConnection = new TrafficReporter(this.logger, this.hub, () -> {
                RfbHandler handler = this.rfbHandler;
                return handler != null ? handler.getDecodedFrameRate() : 0;
            }, this::getRenderedFrequency);
        } else {
            this.socketConnection = new SocketConnection(this.logger);
        }
        // A connection that is already configured keeps its settings; otherwise it gets the
        // factory and verify flag from setSslOptions.
        if (!this.socketConnection.isConfigured()) {
            this.socketConnection.configure(this.sslFactory, this.sslVerify);
        }
        this.socketConnection.open(host, port, isSsl);
        // The proxy id is sent only when one was stored and the socket has an endpoint.
        if (this.proxyConnectionId != null && this.socketConnection.getEndpoint() != null) {
            this.socketConnection.sendProxyConnectionId(this.proxyConnectionId);
        }
        // With an outer plain connection in proxy mode, the value "yes" switches the socket to SSL
        // through openSsl; any other non-null value leaves it plaintext.
        if (!isSsl && this.proxyConnectionId != null && this.proxyUseSsl != null) {
            if (this.proxyUseSsl.equals("yes")) {
                System.out.println("CC-Proxy[KVM] mode: SSL enabled .. \n");
                this.socketConnection.openSsl(host, port);
            } else {
                System.out.println("CC-Proxy[KVM] mode: plaintext .. \n");
            }
        }
        try {
            // The VNC handler is constructed and then initialized separately; other connections
            // get a handler from RfbHandler.create with the same arguments.
            if (vnc) {
                this.rfbHandler = new RfbHandlerVnc();
                this.rfbHandler.init(this.socketConnection, this.logger, this.hub, this.display, createRfbClientFactory());
            } else {
                this.rfbHandler = RfbHandler.create(this.socketConnection, this.logger, this.hub, this.display, createRfbClientFactory());
            }
            ViewerControls controls = controlsOf(this.display);
            if (controls != null) {
                controls.setVncMode(vnc);
            }
            // All configuration is applied before login, which is the last step apart from an
            // optional refresh request.
            this.rfbHandler.setQualityLevel(this.qualityLevel);
            this.rfbHandler.setMappings(this.mappings);
            this.rfbHandler.setDebugMode(false);
            this.rfbHandler.setStrictMode(false);
            this.rfbHandler.setScaled(this.scaled);
            // With keepDesktop set, auto bandwidth is switched off and the requested desktop,
            // encoding and subsampling are left as they are; otherwise each non-null request may
            // be replaced by the handler's adjusted value.
            if (this.keepDesktop) {
                this.rfbHandler.setAutoBandwidth(false);
            } else {
                if (this.requestedDesktop != null) {
                    DeviceController.Desktop desktop = this.rfbHandler.adjustDesktop(this.requestedDesktop);
                    if (desktop != null) {
                        this.requestedDesktop = desktop;
                    }
                }
                if (this.requestedEncoding != null) {
                    DeviceController.Encoding encoding = this.rfbHandler.adjustEncoding(this.requestedEncoding);
                    if (encoding != null) {
                        this.requestedEncoding = encoding;
                    }
                }
                if (this.requestedCursor != null) {
                    DeviceController.Subsampling cursor2 = this.rfbHandler.adjustCursor(this.requestedCursor);
                    if (cursor2 != null) {
                        this.requestedCursor = cursor2;
                    }
                }
            }
            // The requested mode is adjusted in both branches; a null result from adjustMode keeps
            // the original request.
            if (this.requestedMode != null) {
                DeviceController.Mode mode = this.rfbHandler.adjustMode(this.requestedMode);
                if (mode != null) {
                    this.requestedMode = mode;
                }
            }
            this.rfbHandler.setKeyMap(null);
            this.rfbHandler.setCompression(this.compression);
            this.rfbHandler.setBenchmarkMode(false);
            // Only the credentials relevant to the calling connect variant are non-null here.
            this.rfbHandler.login(portId, user, password, sessionId, rdmSessionId);
            if (this.refreshRequested) {
                this.rfbHandler.requestRefresh(true);
            }
        } catch (IOException e1) {
            if (this.socketConnection != null) {
                this.socketConnection.close();
            }
            throw e1;
        } catch (ConsoleException e2) {
            if (this.socketConnection != null) {
                this.socketConnection.close();
            }
            throw e2;
        } catch (Throwable e3) {
            if (this.socketConnection != null) {
                this.socketConnection.close();
            }
            throw new ConsoleException(e3);
        }
    }

    /**
     * Tears down in a fixed order: dispose the controls, let the handler disconnect, close the
     * socket, then stop and release the handler before the references are cleared.
     */
    @Override
    public final void disconnect() {
        ViewerControls controller = controlsOf(this.display);
        if (controller != null) {
            controller.dispose();
        }
        if (this.rfbHandler != null) {
            this.rfbHandler.disconnect();
        }
        if (this.socketConnection != null) {
            this.socketConnection.close();
        }
        if (this.rfbHandler != null) {
            this.rfbHandler.stop();
            this.rfbHandler.release();
        }
        // From here on the cached session state returns to its constructor defaults; qualityLevel,
        // mappings, requested settings, keepDesktop, localInput, SSL and proxy fields, deviceLabel
        // and the display are kept for a later connection.
        this.rfbHandler = null;
        this.socketConnection = null;
        this.usage = null;
        this.inputEnabled = false;
        this.readOnly = false;
        this.encodings = new Vector<DeviceController.Encoding>();
        this.compressionSettings = false;
        this.autoBandwidth = false;
        this.desktop = null;
        this.currentEncoding = null;
        this.clipboardEnabled = false;
        this.bellEnabled = false;
        this.fileTransferEnabled = false;
        this.consoleOptions = null;
        this.settingsRequested = false;
        this.desktopSize = new Dimension(1024, 768);
        this.sharedSession = false;
        this.serverStarted = false;
        this.isoMounts = new Vector<IsoMount>();
        this.settings = null;
        this.users = new Vector<DeviceImpl>();
        this.usbSessionId = -1;
        this.connectedUsers = 0;
        this.refreshRequested = false;
        this.deviceName = Localization.translate("Device");
        this.bytesIn = 0;
        this.bytesOut = 0;
        this.decodedFps = 0;
        this.compression = 0;
        this.unused = false;
        this.hdmiAudioFormat = null;
        this.hdmiAudio = false;
        this.pendingCursor = null;
        this.cropped = false;
        this.colorMode = new ColorModeImpl(false, ColorMode.ColorModeType.OFF, 1);
        this.qualitySettings = false;
        this.cursors = new Vector<DeviceController.Subsampling>();
        this.cursor = null;
        this.playbackState = new ViewerListener.ViewerState(false, null);
        this.captureState = new ViewerListener.ViewerState(false, null);
        this.soundEnabled = false;
        this.portListEnabled = false;
        this.options = null;
        this.tracking = false;
        this.timeout = 0;
        this.desktopSize = new Dimension(1024, 768);
    }

    /**
     * Removes the server event, viewer, error, state and connection registrations, then disposes
     * the display and drops the hub; connection teardown is left to disconnect.
     */
    @Override
    public final void dispose() {
        removeServerEventListener(this);
        removeViewerListener(this);
        removeErrorListener(this);
        removeStateListener(this);
        removeConnectionListener(this);
        if (this.display != null) {
            this.display.dispose();
        }
        this.display = null;
        this.socketConnection = null;
        // With hub null every later add or remove listener call does nothing.
        this.hub = null;
        this.encodings = null;
        this.desktop = null;
        this.currentEncoding = null;
        this.consoleOptions = null;
        this.isoMounts = null;
        this.settings = null;
        this.users = null;
        this.headers = null;
    }

    @Override
    public final void addServerEventListener(ServerEventListener serverEventListener, int mask) {
        if (this.hub != null) {
            this.hub.screenDispatcher.addFlagged(serverEventListener, mask);
        }
    }

    @Override
    public final void removeServerEventListener(ServerEventListener serverEventListener) {
        if (this.hub != null) {
            this.hub.screenDispatcher.remove(serverEventListener);
        }
    }

    @Override
    public final void addTextListener(Listener2 listener) {
        if (this.hub != null) {
            this.hub.eventDispatcher.add(listener);
        }
    }

    @Override
    public final void removeTextListener(Listener2 listener) {
        if (this.hub != null) {
            this.hub.eventDispatcher.remove(listener);
        }
    }

    @Override
    public final void addInputListener(InputListener inputListener, int mask) {
        if (this.hub != null) {
            this.hub.serviceDispatcher.addFlagged(inputListener, mask);
        }
    }

    @Override
    public final void removeInputListener(InputListener inputListener) {
        if (this.hub != null) {
            this.hub.serviceDispatcher.remove(inputListener);
        }
    }

    @Override
    public final void addViewerListener(ViewerListener viewerListener) {
        if (this.hub != null) {
            this.hub.profileDispatcher.add(viewerListener);
        }
    }

    @Override
    public final void removeViewerListener(ViewerListener viewerListener) {
        if (this.hub != null) {
            this.hub.profileDispatcher.remove(viewerListener);
        }
    }

    @Override
    public final void addErrorListener(ErrorListener errorListener, int mask) {
        if (this.hub != null) {
            this.hub.stateDispatcher.addFlagged(errorListener, mask);
        }
    }

    @Override
    public final void removeErrorListener(ErrorListener errorListener) {
        if (this.hub != null) {
            this.hub.stateDispatcher.remove(errorListener);
        }
    }

    @Override
    public final void addStateListener(StateListener stateListener, int mask) {
        if (this.hub != null) {
            this.hub.settingsDispatcher.addFlagged(stateListener, mask);
        }
    }

    @Override
    public final void removeStateListener(StateListener stateListener) {
        if (this.hub != null) {
            this.hub.settingsDispatcher.remove(stateListener);
        }
    }

    @Override
    public final void addConnectionListener(ConnectionListener connectionListener, int mask) {
        if (this.hub != null) {
            this.hub.coreDispatcher.addFlagged(connectionListener, mask);
        }
    }

    @Override
    public final void removeConnectionListener(ConnectionListener connectionListener) {
        if (this.hub != null) {
            this.hub.coreDispatcher.remove(connectionListener);
        }
    }

    @Override
    public final void addListenerSet(ListenerSet listenerSet) {
        if (this.hub != null) {
            this.hub.nodeDispatcher.add(listenerSet);
        }
    }

    @Override
    public final void removeListenerSet(ListenerSet listenerSet) {
        if (this.hub != null) {
            this.hub.nodeDispatcher.remove(listenerSet);
        }
    }

    @Override
    public final void addConsoleEventListener(ConsoleEventListener consoleEventListener) {
        if (this.hub != null) {
            this.hub.versionDispatcher.add(consoleEventListener);
        }
    }

    @Override
    public final void removeConsoleEventListener(ConsoleEventListener consoleEventListener) {
        if (this.hub != null) {
            this.hub.versionDispatcher.remove(consoleEventListener);
        }
    }

    @Override
    public final void addQueryListener(nn.pp.obmevex.QueryListener queryListener) {
        if (this.hub != null) {
            this.hub.queryDispatcher.add(queryListener);
        }
    }

    @Override
    public final void removeQueryListener(nn.pp.obmevex.QueryListener queryListener) {
        if (this.hub != null) {
            this.hub.queryDispatcher.remove(queryListener);
        }
    }

    /**
     * Translates a Java key event through the viewer controls; -1 is returned when the display has
     * no controls.
     */
    @Override
    public final int mapKey(int javaKey, char keyChar, int scanCode, int modifiers) {
        ViewerControls controller = controlsOf(this.display);
        if (controller != null) {
            return controller.handleKey(javaKey, keyChar, scanCode, modifiers);
        }
        return -1;
    }

    /**
     * Stores the requested settings for the next doConnect and clears keepDesktop, so that
     * connection takes the adjusting branch.
     */
    @Override
    public final void setPendingState(boolean update, DeviceController.Encoding encoding, DeviceController.Desktop desktop, DeviceController.Subsampling selection, DeviceController.Mode request) {
        this.keepDesktop = false;
        this.requestedEncoding = encoding;
        this.requestedDesktop = desktop;
        this.requestedCursor = selection;
        this.requestedMode = request;
    }

    @Override
    public final void setViewSize(Dimension size) {
        this.display.setMaxSize(size);
    }

    @Override
    public final void setMappings(Map<DeviceController.Key, String> mappings) {
        // The stored map is an unmodifiable view, so later changes to the caller's map still show
        // through it.
        this.mappings = Collections.unmodifiableMap(mappings);
    }

    /**
     * Returns null for a null view or one that is not a ControllerHost, which callers treat as "no
     * controls".
     */
    private static ViewerControls controlsOf(RenderView renderView) {
        if (renderView instanceof ControllerHost) {
            return ((ControllerHost) renderView).getViewerControls();
        }
        return null;
    }

    /**
     * Returns null for a null view or one that is not a ViewHost; sendPointer then falls back to
     * the handler.
     */
    private static ViewerInput inputOf(RenderView renderView) {
        if (renderView instanceof ViewHost) {
            return ((ViewHost) renderView).getViewerInput();
        }
        return null;
    }

    @Override
    public final void setUpdatesAllowed(boolean allowed) {
        if (this.display != null) {
            // Suspending is the inverse of allowing updates.
            this.display.setSuspended(!allowed);
        }
    }

    @Override
    public final void setBackgroundColor(Color color) {
        if (this.display != null) {
            this.display.setBackground(color);
        }
    }

    @Override
    public final void setTextColor(Color color) {
        if (this.display != null) {
            this.display.setForeground(color);
        }
    }

    @Override
    public final void setFont(Font font) {
        if (this.display != null) {
            this.display.setTextFont(font);
        }
    }

    @Override
    public final void setAlignment(DeviceController.Alignment alignment) {
        if (this.display != null) {
            this.display.setTextAlignment(alignment);
        }
    }

    @Override
    public final void setTextPadding(int offsetX) {
        if (this.display != null) {
            this.display.setTextPadding(offsetX);
        }
    }

    @Override
    public final SSLSocketFactory getSslSocketFactory() {
        // Always the JVM's default SSL factory, independent of setSslOptions.
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    @Override
    public final SSLSocketFactory getSessionSocketFactory() {
        // A factory given to setSslOptions takes precedence; otherwise one is built from
        // ListenerRegistry according to the sslVerify flag.
        if (this.sslFactory != null) {
            return this.sslFactory;
        }
        return this.sslVerify ? ListenerRegistry.createTlsSocketFactory() : ListenerRegistry.createTrustAllSocketFactory();
    }

    @Override
    public final void setSslOptions(SSLSocketFactory sslFactory, boolean sslVerify) {
        this.sslFactory = sslFactory;
        this.sslVerify = sslVerify;
    }

    @Override
    public final void setDeviceLabel(String deviceLabel) {
        this.deviceLabel = deviceLabel;
    }

    @Override
    public final String getDeviceLabel() {
        return this.deviceLabel;
    }

    @Override
    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public final int getTimeout() {
        return this.timeout;
    }

    @Override
    public final Session getSession() {
        // Returns a new Session only after requestSettings has run and options have arrived;
        // otherwise null.
        if (this.settingsRequested && this.consoleOptions != null) {
            return new Session(this.consoleOptions);
        }
        return null;
    }

    /**
     * Registers one adapter on five dispatchers, using the same masks the constructor uses for
     * this console.
     */
    @Override
    public final void addListener(DeviceStateListenerAdapter listener) {
        addServerEventListener(listener, 1023);
        addInputListener(listener, 131071);
        addConnectionListener(listener, 7);
        addConsoleEventListener(listener);
        addTextListener(listener);
    }

    @Override
    public final String getRenderedLabel() {
        return this.display != null ? this.display.getRendererName() : null;
    }

    @Override
    public final int getRenderedFrequency() {
        // Also supplies TrafficReporter's rendered rate; 0 once dispose has cleared the display.
        return this.display != null ? this.display.getFrameRate() : 0;
    }

    @Override
    public final boolean isAutoBandwidthSupported() {
        // Like the other feature checks, this goes through hasFeature, so it answers true until
        // the first option is received.
        return hasFeature("auto_bandwidth");
    }

    @Override
    public final boolean isGigabitSupported() {
        return hasFeature("gigabit");
    }

    @Override
    public final int getNoiseFilterLimit() {
        // The quality level doubles as the noise filter limit, with 0 while no quality has been
        // set.
        return this.qualityLevel != null ? this.qualityLevel.intValue() : 0;
    }

    @Override
    public final boolean isNoiseFilterSupported() {
        // False until the device's session options arrive through setConsoleOptions, as are the
        // other capability checks based on consoleOptions.
        return this.consoleOptions != null && this.consoleOptions.getNoiseSettings().isSupported();
    }

    @Override
    public final void setNoiseFilter(int filter) throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.setNoiseFilter(filter);
        }
    }

    @Override
    public final void commitNoiseFilter() throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.commitNoiseFilter();
        }
    }

    @Override
    public final void refreshNoiseSettings() throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            // Sends the same request as requestSettings but does not set settingsRequested, so it
            // alone does not make getSession return options.
            rfbHandler.requestSettings();
        }
    }

    @Override
    public final void applyPendingChanges() throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.applyPendingChanges();
        }
    }

    @Override
    public final boolean isAutoSenseAvailable() {
        return this.consoleOptions != null && this.consoleOptions.getAutoSenseMode().isSupported();
    }

    @Override
    public final boolean isColorCalibrationAvailable() {
        return this.consoleOptions != null && this.consoleOptions.getAutoColorCalibration().isSupported();
    }

    @Override
    public final boolean isResetAvailable() {
        return hasFeature("reset_cache");
    }

    @Override
    public final boolean supportsSettings() {
        // True exactly while a handler exists, that is between a successful connect and
        // disconnect.
        return this.rfbHandler != null;
    }

    @Override
    public final boolean supportsExternalDevices() {
        return hasFeature("external_device");
    }

    @Override
    public final void selectUsbProfile(int id) throws IOException {
        RfbHandler rfbHandler = this.rfbHandler;
        if (rfbHandler != null) {
            rfbHandler.selectUsbProfile(id);
        }
    }

    @Override
    public final boolean hasReservedSlot() {
        // Mirrors serverStarted, which disconnect resets to false.
        return this.serverStarted;
    }

    @Override
    public final int getAccessMode() {
        // Example: a shared session gives 0 and an exclusive one gives 1.
        return this.sharedSession ? 0 : 1;
    }
}
