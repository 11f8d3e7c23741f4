/*
 * Declares what a client does with one remote console session: four connect methods that differ in
 * how the user is identified, getters and setters for the video settings built from the nested
 * enums, calls that drive the viewer component and its input, and add/remove pairs for each
 * listener type that reports the session's state. Many calls declare IOException; the connect
 * methods, updateIsoMount and refreshPortList also declare ConsoleException, whose error code is
 * the device's or -1.
 */
package nn.pp.obmevex;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import nn.pp.text.Listener2;

/**
 * A remote console session with a KVM port: connecting, the viewer and its input, the video
 * settings, the device's state and the session's listeners.
 */
public interface DeviceController {

    /** Compression (the device's video "encoding"): the JPEG levels, lossless levels and LBE. */
    public enum Encoding {
        /**
         * UNCOMPRESSED and LEVEL_1 to LEVEL_9 come first, then JPEG_LOSSLESS and the JPEG
         * constants in falling order of their name numbers, from JPEG_93_75 to JPEG_6_25, then the
         * two mode constants.
         */
        UNCOMPRESSED, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6, LEVEL_7, LEVEL_8, LEVEL_9, JPEG_LOSSLESS,
        JPEG_93_75, JPEG_92_5, JPEG_90, JPEG_87_5, JPEG_85, JPEG_80, JPEG_75, JPEG_70, JPEG_65, JPEG_60, JPEG_50,
        JPEG_42, JPEG_36, JPEG_31, JPEG_25, JPEG_18, JPEG_12_5, JPEG_9, JPEG_6_25, LOW_BANDWIDTH_MODE, VIDEO_OPTIMIZED
    }

    /** Colour depth: true colour, YCbCr with bits per component, grey levels. */
    public enum Desktop {
        /**
         * The true colour constants run from 32 bits down to 4, and the grey constants from 8 bits
         * down to 2, ending with one-bit black and white.
         */
        COLOR_32_BIT, COLOR_24_BIT, COLOR_16_BIT, COLOR_8_BIT, COLOR_4_BIT, SUB_YCBCR_655, SUB_YCBCR_644,
        SUB_YCBCR_555, SUB_YCBCR_544, SUB_YCBCR_444, SUB_YCBCR_433, SUB_YCBCR_344, SUB_YCBCR_333, SUB_YCBCR_244,
        SUB_YCBCR_233, GREY_8_BIT, GREY_6_BIT, GREY_5_BIT, GREY_4_BIT, GREY_3_BIT, GREY_2_BIT, BW_1_BIT
    }

    /** Chroma subsampling. */
    public enum Subsampling {
        SUB_420, SUB_422, SUB_444, UNSPECIFIED
    }

    /** Line speed profile. */
    public enum Option {
        VIDEO, LAN_HICOLOR, LAN, DSL, UMTS, ISDN, MODEM, MODEM_4BIT, GPRS, GSM
    }

    /** Smoothing. */
    public enum Mode {
        NONE, LOW, HIGH
    }

    /** What the video mostly shows (the device tunes its encoder for it). */
    public enum PixelFormat {
        UNSPECIFIED, TEXT, VIDEO
    }

    /** Login property keys besides the credentials. */
    public enum Key {
        /**
         * The only key; setMappings takes a map from these keys to their string values.
         */
        MULTI_MONITOR_ASSOCIATION_ID
    }

    /** Alignment of the view's message text. */
    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    /** A media item the device offers. */
    public static final class MediaItem {
    }

    /** A keyboard region of the target locale. */
    public static final class Region {
    }

    public void setUsage(PixelFormat usage);

    public PixelFormat getUsage();

    public void setQuality(int quality);

    public boolean isInputEnabled();

    public boolean isReadOnly();

    /**
     * getSupportedEncodings and getSupportedSubsamplings list the nested enum values the session
     * offers.
     */
    public List<Encoding> getSupportedEncodings();

    public List<Subsampling> getSupportedSubsamplings();

    public boolean hasCompressionSettings();

    public boolean hasQualitySettings();

    public boolean isAutoBandwidthEnabled();

    public Desktop getColorDepth();

    public Encoding getEncoding();

    public Subsampling getSubsamplingMode();

    public Subsampling getSubsampling();

    public boolean isClipboardEnabled();

    public boolean isBellEnabled();

    public boolean isFileTransferEnabled();

    public Dimension getResolution();

    public boolean isSharedSession();

    /**
     * Playback and capture states share the ViewerListener.ViewerState type.
     */
    public ViewerListener.ViewerState getPlaybackState();

    public ViewerListener.ViewerState getCaptureState();

    public boolean isHdmiAudio();

    public String getHdmiAudioFormat();

    public boolean isServerStarted();

    public boolean isLocalInput();

    /**
     * IsoMount's only mutable field is its state; updateIsoMount takes a single mount and declares
     * ConsoleException besides IOException.
     */
    public List<IsoMount> getIsoMounts();

    public Settings getUsbProfiles();

    public void setWheel(int delta);

    /**
     * Each user is a DeviceImpl whose name and address are fixed at construction.
     */
    public List<DeviceImpl> getUsers();

    public int getSessionId();

    public void connectWithPassword(String password);

    public int getConnectedUsers();

    public String getDeviceName();

    public int getBytesIn();

    public int getBytesOut();

    public int getDecodedFps();

    public boolean isCropped();

    /**
     * ColorModeImpl's copy constructor gives a caller an editable copy of the returned mode, which
     * it can change and pass to setColorMode without altering the original object.
     */
    public ColorMode getColorMode();

    public JComponent getViewer();

    public BufferedImage getImage();

    public void configureInput(boolean localInput, boolean allowed, Dimension maxSize);

    public void sendPointer(int index);

    public void applyLocalInput(boolean localInput);

    public void sendRefresh();

    public boolean canRequestRefresh();

    public void setRestricted(boolean restrict);

    public void setHotkeys(Map<Integer, KeyStroke> keyMap);

    public void applyLocale(Locale locale);

    /**
     * Command copies its entry list when built, so changing the caller's list afterwards leaves
     * this command unchanged.
     */
    public void sendCommand(Command command, boolean enabled);

    public void showMessage(String text, int duration, boolean visible);

    public void setCursorShape(Cursor cursor);

    public void enableRefresh(boolean enabled);

    public Mode getSmoothing();

    public void setSmoothing(Mode smoothing);

    public void enableAutoBandwidth();

    public void setColorDepth(Desktop desktop, boolean fit) throws IOException;

    public void setEncoding(Encoding encoding, boolean underline) throws IOException;

    public void setSubsampling(Subsampling cursor, boolean visible) throws IOException;

    public void sendMessage(int type, String message) throws IOException;

    public void requestSettings() throws IOException;

    /**
     * Takes a Session, the same type that screen listeners receive in setConsoleOptions.
     */
    public void setVideoSettings(Session session) throws IOException;

    public void sendKey(int key);

    public void commitPending() throws IOException;

    public void discardPending() throws IOException;

    public void autoSenseVideo() throws IOException;

    public void calibrateColor() throws IOException;

    public boolean hasNativeAudio();

    public void clearVideoCache() throws IOException;

    public void updateIsoMount(IsoMount mount) throws ConsoleException, IOException;

    public void sendMediaItem(MediaItem item);

    /**
     * Returns Desktop values for one Encoding, so the colour depths on offer can depend on the
     * compression chosen.
     */
    public List<Desktop> getColorDepths(Encoding encoding);

    public void setCompressionLevel(int compression);

    public int getCompression();

    public boolean isPortListEnabled();

    public void setPortListEnabled(boolean enabled);

    public void refreshPortList() throws ConsoleException;

    public void setColorMode(ColorMode colorMode);

    public boolean hasFeature(String key);

    public boolean isTracking();

    public void setFlags(int flags);

    /**
     * Unlike isSsl, the proxy connection id and its SSL setting are passed as strings.
     */
    public void connectWithRdmSession(String host, int port, boolean isSsl, String portId, String rdmSessionId, String proxyConnectionId, String proxyUseSsl) throws IOException, ConsoleException;

    public void connectWithCredentials(String host, int port, boolean isSsl, String portId, String user, String password) throws IOException, ConsoleException;

    public void connectWithSessionId(String host, int port, boolean isSsl, String portId, String sessionId) throws IOException, ConsoleException;

    /**
     * Takes no portId and no isSsl flag, unlike the other three connect methods.
     */
    public void connectVnc(String host, int port, String password) throws IOException, ConsoleException;

    /**
     * disconnect and dispose are declared separately; neither takes arguments nor declares an
     * exception.
     */
    public void disconnect();

    public void dispose();

    /**
     * Takes a mask, as the input, error, state and connection listeners do; the listener set,
     * viewer and console event listeners are added without one.
     */
    public void addServerEventListener(ServerEventListener serverEventListener, int mask);

    public void removeServerEventListener(ServerEventListener serverEventListener);

    public void addTextListener(Listener2 listener);

    public void removeTextListener(Listener2 listener);

    /**
     * The mask picks events by the values listed on InputListener, from 1 for initialisation and
     * user reports to 32768 for tracking.
     */
    public void addInputListener(InputListener inputListener, int mask);

    public void removeInputListener(InputListener inputListener);

    public void addViewerListener(ViewerListener viewerListener);

    public void removeViewerListener(ViewerListener viewerListener);

    /**
     * Mask values are as listed on ErrorListener: 1, 2 and 4.
     */
    public void addErrorListener(ErrorListener errorListener, int mask);

    public void removeErrorListener(ErrorListener errorListener);

    public void addStateListener(StateListener stateListener, int mask);

    public void removeStateListener(StateListener stateListener);

    /**
     * Mask values are as listed on ConnectionListener: 2 for ISO mounts, 4 for the USB slot
     * configuration and profiles.
     */
    public void addConnectionListener(ConnectionListener connectionListener, int mask);

    public void removeConnectionListener(ConnectionListener connectionListener);

    public void addListenerSet(ListenerSet listenerSet);

    public void removeListenerSet(ListenerSet listenerSet);

    public void addConsoleEventListener(ConsoleEventListener consoleEventListener);

    public void removeConsoleEventListener(ConsoleEventListener consoleEventListener);

    public void addQueryListener(nn.pp.obmevex.QueryListener queryListener);

    public void removeQueryListener(nn.pp.obmevex.QueryListener queryListener);

    public int mapKey(int javaKey, char keyChar, int scanCode, int modifiers);

    /**
     * Takes one value each of Encoding, Desktop, Subsampling and Mode in a single call, beside the
     * boolean update flag.
     */
    public void setPendingState(boolean update, Encoding encoding, Desktop desktop, Subsampling subsampling, Mode smoothing);

    public void setViewSize(Dimension size);

    public void setMappings(Map<Key, String> mappings);

    public void setUpdatesAllowed(boolean allowed);

    public void setBackgroundColor(Color color);

    public void setTextColor(Color color);

    public void setFont(Font font);

    public void setAlignment(Alignment alignment);

    public void setTextPadding(int offsetX);

    public SSLSocketFactory getSslSocketFactory();

    public SSLSocketFactory getSessionSocketFactory();

    public void setSslOptions(SSLSocketFactory sslFactory, boolean sslVerify);

    public void setDeviceLabel(String deviceLabel);

    public String getDeviceLabel();

    public void setTimeout(int timeout);

    public int getTimeout();

    public Session getSession();

    public void start();

    /**
     * The adapter implements the server event, input, connection, console event and text listener
     * interfaces and turns their setters into overridable hooks.
     */
    public void addListener(DeviceStateListenerAdapter listener);

    public String getRenderedLabel();

    public int getRenderedFrequency();

    public boolean isAutoBandwidthSupported();

    public boolean isGigabitSupported();

    public int getNoiseFilterLimit();

    public boolean isNoiseFilterSupported();

    public void setNoiseFilter(int filter) throws IOException;

    public void commitNoiseFilter() throws IOException;

    public void refreshNoiseSettings() throws IOException;

    public void applyPendingChanges() throws IOException;

    public boolean isAutoSenseAvailable();

    public boolean isColorCalibrationAvailable();

    public boolean isResetAvailable();

    public boolean supportsSettings();

    public boolean supportsExternalDevices();

    /**
     * Takes a profile id as an int; new profile sets arrive through
     * ConnectionListener.setUsbProfiles, which DeviceStateListenerAdapter.onProfilesChanged wraps
     * for a consumer.
     */
    public void selectUsbProfile(int id) throws IOException;

    public boolean hasReservedSlot();

    /** 1 while this user has the port to itself (private mode), 0 while it is shared. */
    public int getAccessMode();
}
