/*
 * Builds the connection properties dialog: a static factory picks a concrete subclass from the
 * connection type and the device's capabilities, and createContents fills a tab folder with that
 * subclass's settings panel plus, when a device controller exists, an Info tab. The Info table is
 * filled once from the controller's getters and then kept current by one listener adapter, which
 * is registered on the controller and removed when the table is disposed. Static maps link
 * localized labels to controller enum values in insertion order for the subclasses to use.
 * createTextLabel draws bold, rotated text into an image that SWT rebuilds for each zoom level.
 */
package com.cydavik.kxusgui.connectiondialog;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.app.widgets.ImageCanvas;
import com.cydavik.kxusgui.model.ConnectionInfo.ConnectionType;
import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.DeviceStateListenerAdapter;
import nn.pp.obmevex.Session;
import nn.pp.text.Localization;
import nn.pp.text.Platform;

import java.awt.Dimension;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Subclasses supply only the Settings tab through createPanel; createContents is final, so the tab
 * layout and the Info tab are fixed here.
 */
public abstract class ConnectionDialog extends BaseDialog {
    /** Subsampling Mode - 4:2:0. */
    public static final DeviceController.Subsampling subsampling420Mode = DeviceController.Subsampling.SUB_420;
    /** Subsampling Mode - 4:2:2. */
    public static final DeviceController.Subsampling subsampling422Mode = DeviceController.Subsampling.SUB_422;

    /** Data Type - text. */
    public static final DeviceController.PixelFormat textDataType = DeviceController.PixelFormat.TEXT; 
    /** Data Type - video. */
    public static final DeviceController.PixelFormat videoDataType = DeviceController.PixelFormat.VIDEO; 

    /** Encoding - JPEG 85%. */
    public static final DeviceController.Encoding jpegQuality85 = DeviceController.Encoding.JPEG_85;
    /** Encoding - Uncompressed. */
    public static final DeviceController.Encoding uncompressedFormat = DeviceController.Encoding.UNCOMPRESSED;

    /** Color Depth - 24-Bit Color. */
    public static final DeviceController.Desktop color24BitFormat = DeviceController.Desktop.COLOR_24_BIT;
    /** Color Depth - 16-Bit Color. */
    public static final DeviceController.Desktop color16BitFormat = DeviceController.Desktop.COLOR_16_BIT;

    /** Priority - Low. */
    public static final DeviceController.Mode lowLevel = DeviceController.Mode.LOW;

    /**
     * The values the panels' "Reset to Defaults" selects: the device's own defaults for speed and
     * color depth (uncompressed, 24-bit color), low smoothing, and the compression panel's reset
     * values (JPEG 85%, 24-bit color, video) with its subsampling fallback (4:2:2).
     */
    protected static final DeviceController.Encoding defaultSpeed = uncompressedFormat;
    protected static final DeviceController.Desktop defaultColorDepth = color24BitFormat;
    protected static final DeviceController.Mode defaultSmoothing = lowLevel;
    protected static final DeviceController.Encoding defaultEncoding = jpegQuality85;
    protected static final DeviceController.Desktop defaultDepth = color24BitFormat;
    protected static final DeviceController.PixelFormat defaultTarget = videoDataType;
    protected static final DeviceController.Subsampling defaultSubsampling = subsampling422Mode;

    /**
     * These labels are translated once, when the class loads, and are reused below as keys of
     * qualityLevelsByLabel, so a subclass can look up an encoding with the same string it shows.
     */
    protected static final String videoOptimizedLabel = Localization.translate("Video Optimized");
    protected static final String ethernet1GbLabel = Localization.translate("1 Gb Ethernet");
    protected static final String ethernet100MbLabel = Localization.translate("100 Mb Ethernet");
    protected static final String ethernet10MbLabel = Localization.translate("10 Mb Ethernet");
    protected static final String dsl1_5MbLabel = Localization.translate("1.5 Mb (Max DSL/T1)");
    protected static final String dsl1MbLabel = Localization.translate("1 Mb (Fast DSL/T1)");
    protected static final String dsl512KbLabel = Localization.translate("512 Kb (Medium DSL/T1)");
    protected static final String dsl384KbLabel = Localization.translate("384 Kb (Slow DSL/T1)");
    protected static final String cable256KbLabel = Localization.translate("256 Kb (Cable)");
    protected static final String dualIsdn128KbLabel = Localization.translate("128 Kb (Dual ISDN)");
    protected static final String modem56KbLabel = Localization.translate("56 Kb (ISP Modem)");
    protected static final String modem33KbLabel = Localization.translate("33 Kb (Fast Modem)");
    protected static final String modem24KbLabel = Localization.translate("24 Kb (Slow Modem)");
    protected static final String losslessLabel = Localization.translate("Lossless");
    protected static final String lbeModeLabel = Localization.translate("LBE Mode");

    /**
     * The LinkedHashMap keeps insertion order, so iterating the map lists entries from the video
     * and network presets down to the JPEG percentages and LBE mode. Several labels share one
     * value (all three Ethernet labels map to UNCOMPRESSED), so going from an Encoding back to a
     * label is not unique.
     */
    @SuppressWarnings("serial")
    protected static HashMap<String, DeviceController.Encoding> qualityLevelsByLabel =
        new LinkedHashMap<String, DeviceController.Encoding>() {
            {
                put(videoOptimizedLabel, DeviceController.Encoding.VIDEO_OPTIMIZED);
                put(ethernet1GbLabel, DeviceController.Encoding.UNCOMPRESSED);
                put(ethernet100MbLabel, DeviceController.Encoding.UNCOMPRESSED);
                put(ethernet10MbLabel, DeviceController.Encoding.UNCOMPRESSED);
                put(dsl1_5MbLabel, DeviceController.Encoding.LEVEL_1);
                put(dsl1MbLabel, DeviceController.Encoding.LEVEL_2);
                put(dsl512KbLabel, DeviceController.Encoding.LEVEL_3);
                put(dsl384KbLabel, DeviceController.Encoding.LEVEL_4);
                put(cable256KbLabel, DeviceController.Encoding.LEVEL_5);
                put(dualIsdn128KbLabel, DeviceController.Encoding.LEVEL_6);
                put(modem56KbLabel, DeviceController.Encoding.LEVEL_7);
                put(modem33KbLabel, DeviceController.Encoding.LEVEL_8);
                put(modem24KbLabel, DeviceController.Encoding.LEVEL_9);
                put(losslessLabel, DeviceController.Encoding.JPEG_LOSSLESS);
                put(Localization.translate("93.75%"), DeviceController.Encoding.JPEG_93_75);
                put(Localization.translate("92.5%"), DeviceController.Encoding.JPEG_92_5);
                put(Localization.translate("90%"), DeviceController.Encoding.JPEG_90);
                put(Localization.translate("87.5%"), DeviceController.Encoding.JPEG_87_5);
                put(Localization.translate("85%"), DeviceController.Encoding.JPEG_85);
                put(Localization.translate("80%"), DeviceController.Encoding.JPEG_80);
                put(Localization.translate("75%"), DeviceController.Encoding.JPEG_75);
                put(Localization.translate("70%"), DeviceController.Encoding.JPEG_70);
                put(Localization.translate("65%"), DeviceController.Encoding.JPEG_65);
                put(Localization.translate("60%"), DeviceController.Encoding.JPEG_60);
                put(Localization.translate("50%"), DeviceController.Encoding.JPEG_50);
                put(Localization.translate("42%"), DeviceController.Encoding.JPEG_42);
                put(Localization.translate("36%"), DeviceController.Encoding.JPEG_36);
                put(Localization.translate("31%"), DeviceController.Encoding.JPEG_31);
                put(Localization.translate("25%"), DeviceController.Encoding.JPEG_25);
                put(Localization.translate("18%"), DeviceController.Encoding.JPEG_18);
                put(Localization.translate("12.5%"), DeviceController.Encoding.JPEG_12_5);
                put(Localization.translate("9%"), DeviceController.Encoding.JPEG_9);
                put(Localization.translate("6.25%"), DeviceController.Encoding.JPEG_6_25);
                put(lbeModeLabel, DeviceController.Encoding.LOW_BANDWIDTH_MODE);
            }
        };

    /**
     * Also insertion-ordered: full-color depths first, then the YCbCr variants, then grayscale and
     * black and white. Keys are translated at class load, and if two translations were equal the
     * later put would replace the earlier value.
     */
    @SuppressWarnings("serial")
    protected static final HashMap<String, DeviceController.Desktop> colorDepthsByLabel =
        new LinkedHashMap<String, DeviceController.Desktop>() {
            {
                put(Localization.translate("32-Bit Color"), DeviceController.Desktop.COLOR_32_BIT);
                put(Localization.translate("24-Bit Color"), DeviceController.Desktop.COLOR_24_BIT);
                put(Localization.translate("15-Bit Color"), DeviceController.Desktop.COLOR_16_BIT);
                put(Localization.translate("8-Bit Color"),  DeviceController.Desktop.COLOR_8_BIT);
                put(Localization.translate("4-Bit Color"),  DeviceController.Desktop.COLOR_4_BIT);
                put(Localization.translate("12-Bit Color (444)"), DeviceController.Desktop.SUB_YCBCR_444);
                put(Localization.translate("10-Bit Color (433)"), DeviceController.Desktop.SUB_YCBCR_433);
                put(Localization.translate("11-Bit Color (344)"), DeviceController.Desktop.SUB_YCBCR_344);
                put(Localization.translate("9-Bit Color (333)"),  DeviceController.Desktop.SUB_YCBCR_333);
                put(Localization.translate("10-Bit Color (244)"), DeviceController.Desktop.SUB_YCBCR_244);
                put(Localization.translate("8-Bit Color (233)"),  DeviceController.Desktop.SUB_YCBCR_233);
                put(Localization.translate("8-Bit Gray"), DeviceController.Desktop.GREY_8_BIT);
                put(Localization.translate("4-Bit Gray"), DeviceController.Desktop.GREY_4_BIT);
                put(Localization.translate("3-Bit Gray"), DeviceController.Desktop.GREY_3_BIT);
                put(Localization.translate("2-Bit Gray"), DeviceController.Desktop.GREY_2_BIT);
                put(Localization.translate("Black and White"), DeviceController.Desktop.BW_1_BIT);
            }
        };

    /** All priority levels by their label. */
    @SuppressWarnings("serial")
    protected static final HashMap<String, DeviceController.Mode> priorityLevelsByLabel =
        new LinkedHashMap<String, DeviceController.Mode>() {
            {
                // Insertion order is None, Low, High; defaultSmoothing selects the Low entry.
                put(Localization.translate("None"), DeviceController.Mode.NONE);
                put(Localization.translate("Low"), DeviceController.Mode.LOW);
                put(Localization.translate("High"), DeviceController.Mode.HIGH);
            }
        };

    static {
        // reverse lookup of the priority labels; the result is not kept
        new LinkedHashMap<DeviceController.Mode, String>() {
            {
                for (Map.Entry<String, DeviceController.Mode> entry : priorityLevelsByLabel.entrySet()) {
                    put(entry.getValue(), entry.getKey());
                }
            }
        };
    }

    /** The connection session. */
    protected final KvmSessionWindow connection;
    /** The RC core if available, or {@code null}. */
    protected final DeviceController videoSession;

    /**
     * Assigned in createContents and holds both tabs.
     */
    private TabFolder tabFolder;

    /**
     * Requires a non-null connection, because it is dereferenced at once. The order of the checks
     * decides the subclass: VNC always gets ConfigPanelVariant, and a device reporting both
     * compression and quality settings gets CompressionPanel, because that check comes first.
     * DisplayPage is the fallback when neither is reported.
     */
    public static ConnectionDialog createFor(KvmSessionWindow connection) {
        if (connection.getConnectionInfo().getConnectionType() == ConnectionType.VNC) {
            return new ConfigPanelVariant(connection);
        }
        if (connection.getObmeVex().hasCompressionSettings()) {
            return new CompressionPanel(connection);
        }
        if (connection.getObmeVex().hasQualitySettings()) {
            return new VideoQualityPanel(connection);
        }
        return new DisplayPage(connection);
    }

    /**
     * Create a new connection settings dialog.
     */
    protected ConnectionDialog(KvmSessionWindow connection) {
        // Unlike createFor, the constructor accepts a null connection: the dialog then has no
        // parent shell.
        super(connection != null ? connection.getShell() : null, Localization.translate("Connection Properties"), "icon_settings.png", OK_CANCEL, false, true);
        this.connection = connection;
        // When the connection is null, videoSession is null as well, and createContents then
        // leaves out the Info tab.
        this.videoSession = connection != null ? connection.getObmeVex() : null;
    }

    /**
     * Creates a canvas showing the given text in bold, rotated by the given value.
     */
    protected final Control createTextLabel(Composite parent, final String text, final int rotate) {
        // This color is created per label and owned by the canvas; the dispose listener below
        // releases it.
        final Color background = new Color(display, 215, 215, 215);

        // The AtomicReference lets the provider, which may run once per zoom level, swap fonts
        // while the dispose listener still reaches whichever font is current.
        final AtomicReference<Font> baseFont = new AtomicReference<Font>();
        // SWT asks this provider for image data at each zoom it needs, so the text is drawn at
        // native resolution instead of being scaled as a bitmap.
        Image textImage = new Image(display, new ImageDataProvider() {
            @Override
            public ImageData getImageData(final int zoom) {

                // compute scaled font to take HiDPI factor into account
                double scale = zoom / 100d;
                // Each font entry is made bold and its height scaled by zoom / 100. For example,
                // at zoom 150 a 9-point font becomes (int) 13.5 = 13 points; the cast truncates.
                FontData[] fontData = shell.getFont().getFontData();
                for (int i = 0; i < fontData.length; i++) {
                    fontData[i].setStyle(SWT.BOLD);
                    fontData[i].setHeight((int) (fontData[i].getHeight() * scale));
                }
                // The font is kept outside the provider so the canvas's dispose listener can
                // release it; the font of an earlier zoom is released here.
                Font earlier = baseFont.getAndSet(new Font(display, fontData));
                if (earlier != null) {
                    earlier.dispose();
                }

                // A temporary GC on the display measures the text first, so the image can be
                // created at exactly the text's extent.
                GC gc = new GC(display);
                gc.setFont(baseFont.get());
                Point textSize = gc.textExtent(text);
                gc.dispose();
                // The text is drawn with the gray background as its fill, so the image matches the
                // canvas background set below.
                Image zoomedText = new Image(display, textSize.x, textSize.y);
                gc = new GC(zoomedText);
                gc.setFont(baseFont.get());
                gc.setForeground(shell.getForeground());
                gc.setBackground(background);
                gc.drawText(text, 0, 0);
                // Rotation reads from zoomedText, so it must run before that image is disposed;
                // only the rotated ImageData outlives this call.
                ImageData rotatedData = UiUtils.rotateImageData(zoomedText, rotate);
                gc.dispose();
                zoomedText.dispose();
                return rotatedData;
            }
        });

        final ImageCanvas textCanvas = new ImageCanvas(parent, SWT.NONE);
        textCanvas.setImage(textImage, true);

        // Releases the font of the latest zoom and the background color together with the canvas.
        textCanvas.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                baseFont.get().dispose();
                background.dispose();
            }
        });
        textCanvas.disableAspectFit(false);
        textCanvas.setBackground(background);

        return textCanvas;
    }

    /**
     * Joins the incoming and outgoing rates. For example, 2048 in and 500 out give "2 KB/s / 500
     * B/s".
     */
    private static String formatRateLine(int bytesIn, int bytesOut) {
        return formatBytesPerSecond(bytesIn) + " / " + formatBytesPerSecond(bytesOut);
    }

    /**
     * Switches to KB/s only above 1024, so exactly 1024 prints as "1024 B/s". Integer division
     * truncates: 1536 prints as "1 KB/s".
     */
    private static String formatBytesPerSecond(int bytes) {
        String result;
        if (bytes > 1024) {
            result = Integer.toString(bytes / 1024) + " " + Localization.translate("KB/s");
        } else {
            result = Integer.toString(bytes) + " " + Localization.translate("B/s");
        }
        return result;
    }

    /**
     * The unit "Hz" is appended as is, without going through Localization.
     */
    private static String formatFrequency(int freq) {
        return freq + " Hz";
    }

    /**
     * Splits the time elapsed since start into days, hours, minutes and seconds by repeated
     * division and subtraction. For example, 90061000 ms gives 1 day, leaving 3661000, then 1
     * hour, leaving 61000, then 1 minute, leaving 1000, then 1 second, so the result is "1 days
     * 01:01:01".
     */
    private static String formatElapsed(Date start) {
        long delta = System.currentTimeMillis() - start.getTime();

        int days = (int)delta / (1000 * 60 * 60 * 24);
        delta -= days * (1000L * 60 * 60 * 24);
        int hours = (int)delta / (1000 * 60 * 60);
        delta -= hours * (1000L * 60 * 60);
        int minutes = (int)delta / (1000 * 60);
        delta -= minutes * (1000L * 60);
        int seconds = (int)(delta / 1000);

        StringBuffer buffer = new StringBuffer();
        // The day part appears only when it is nonzero. Hours, minutes and seconds are each padded
        // to two digits, and since whole days are already removed, hours stay below 24.
        if (days > 0) {
            buffer.append(days);
            buffer.append(" days ");
        }
        if (hours < 10)
            buffer.append("0");
        buffer.append(hours);
        buffer.append(":");
        if (minutes < 10)
            buffer.append("0");
        buffer.append(minutes);
        buffer.append(":");
        if (seconds < 10)
            buffer.append("0");
        buffer.append(seconds);

        return buffer.toString();
    }

    /**
     * Either part can be missing: a null resolution with a refresh rate yields " @ 60 Hz" with a
     * leading space, and null for both gives an empty string.
     */
    private static String formatResolution(Dimension resolution, Session mode) {
        String result = "";
        if (resolution != null) {
            result += Integer.toString(resolution.width) + " x " + Integer.toString(resolution.height);
        }
        if (mode != null && (mode.getVideoMode() != null) && mode.getVideoMode().hasRefreshRate()) {
            result += " @ " + formatFrequency(mode.getVideoMode().getRefreshRate());
        }
        return result;
    }

    /**
     * For example, 60 and "label" give "60 Hz (label)".
     */
    private static String formatFrequencyWithLabel(int freq, String label) {
        return formatFrequency(freq) + " (" + label + ")";
    }

    /**
     * Compares the enum constants by identity. Any other value, including null, gives the
     * translated "Unknown".
     */
    private static String formatSubsampling(DeviceController.Subsampling subsampling) {
        if (subsampling == DeviceController.Subsampling.SUB_420)
            return Localization.translate("4:2:0");
        if (subsampling == DeviceController.Subsampling.SUB_422)
            return Localization.translate("4:2:2");
        if (subsampling == DeviceController.Subsampling.SUB_444)
            return Localization.translate("4:4:4");
        return Localization.translate("Unknown");
    }

    /**
     * Builds the Settings tab's content with the tab folder as its parent. It runs before
     * createInfoPanel, so Settings is always the first tab.
     */
    protected abstract Control createPanel(Composite parent);

    /**
     * Each row has two columns: the header in column 0 and the value in column 1. The listener
     * callbacks only ever rewrite column 1.
     */
    private static TableItem addRow(Table table, String header, String value) {
        TableItem item = new TableItem(table, SWT.NONE);
        item.setText(new String[] {header, value});
        return item;
    }

    /**
     * Needs a non-null videoSession and connection; createContents calls this only when
     * videoSession is set.
     */
    private Control createInfoPanel(Composite parent) {
        // A sliding window of at most 60 decoded-FPS values, used for the average row. The
        // listener captures it, so it lives as long as that listener.
        final LinkedList<Integer> fpsSamples = new LinkedList<Integer>();

        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new FillLayout());

        Table table = new Table(panel, SWT.NONE);
        table.setHeaderVisible(true);

        TableColumn column = new TableColumn(table, SWT.NONE);
        column.setText(Localization.translate("Description"));

        column = new TableColumn(table, SWT.NONE);
        column.setText(Localization.translate("Data"));

        final TableItem deviceNameItem = addRow(table, Localization.translate("Device Name:"), videoSession.getDeviceName());

        String host = connection.getTargetName();
        // strip the brackets around an IPv6 address
        if (host.indexOf('[') != -1) {
            // Assumes the brackets are the first and last characters: "[fe80::1]" becomes
            // "fe80::1".
            host = host.substring(1, host.length() - 1);
        }
        addRow(table, Localization.translate("Host / Port:"),
                host
                + " : " + connection.getTargetPort()
                + (connection.isSsl() ? " (SSL)" : ""));

        addRow(table, Localization.translate("Target Name:"), connection.getPort().getName());

        final TableItem dataRateItem = addRow(table, Localization.translate("Data In / Out:"),
                formatRateLine(videoSession.getBytesIn(), videoSession.getBytesOut()));

        final TableItem decodedFpsItem = addRow(table, Localization.translate("Decoded FPS:"), formatFrequency(videoSession.getDecodedFps()));

        // This row stays blank until the first decoded-FPS event arrives.
        final TableItem averageFpsItem = addRow(table, Localization.translate("Average FPS:"), "");

        final TableItem renderedFpsItem = addRow(table, Localization.translate("Rendered FPS:"),
                formatFrequencyWithLabel(videoSession.getRenderedFrequency(), videoSession.getRenderedLabel()));

        // No event exists for elapsed time, so this row is refreshed from onBytesOutChanged.
        final TableItem connectionTimeItem = addRow(table, Localization.translate("Connection Time:"), formatElapsed(connection.getConnectedSince()));

        // This row exists only for KVM connections. Otherwise the item is null, and
        // onConnectedUsersChanged checks for that.
        TableItem userCountItem = connection.getConnectionInfo().getConnectionType() == ConnectionType.KVM
                ? addRow(table, Localization.translate("Connected Users:"), "" + videoSession.getConnectedUsers())
                : null;

        final TableItem resolutionItem = addRow(table, Localization.translate("Resolution:"),
                formatResolution(videoSession.getResolution(), videoSession.getSession()));

        // This row appears only when the device reports compression settings; otherwise the item
        // is null and onSubsamplingChanged skips the update.
        TableItem subsamplingModeItem = videoSession.hasCompressionSettings()
                ? addRow(table, Localization.translate("Color Subsampling Mode:"),
                        formatSubsampling(videoSession.getSubsamplingMode()))
                : null;
        
        // add example item
        TableItem exampleDataIn = addRow(table, "Connection Time:    ", "88888 KB/s / 88888 KB/s");
        // pack columns
        for (int i = 0; i < table.getColumnCount(); i++) {
            table.getColumn(i).pack();
        }
        // remove example item
        exampleDataIn.dispose();

        // Every callback checks isDisposed first, because SWT throws if setText is called on a
        // disposed item. Each callback rewrites only its own row's value column.
        final DeviceStateListenerAdapter listener = new DeviceStateListenerAdapter() {
            @Override
            public void onDeviceNameChanged(final String name) {
                if (!deviceNameItem.isDisposed()) {
                    deviceNameItem.setText(1, name);
                }
            }

            @Override
            public void onBytesInChanged(final int bytesIn) {
                if (!dataRateItem.isDisposed()) {
                    // Only one direction arrives with each event, so the other direction is read
                    // from the controller's getter.
                    dataRateItem.setText(1, formatRateLine(bytesIn, videoSession.getBytesOut()));
                }
            }

            @Override
            public void onBytesOutChanged(final int bytesOut) {
                if (!dataRateItem.isDisposed()) {
                    dataRateItem.setText(1, formatRateLine(videoSession.getBytesIn(), bytesOut));
                    // connectionTimeItem is in the same table as dataRateItem, so the one disposal
                    // check covers both rows.
                    connectionTimeItem.setText(1, formatElapsed(connection.getConnectedSince()));
                }
            }

            @Override
            public void onDecodedFpsChanged(final int decodedFps) {
                if (!decodedFpsItem.isDisposed()) {
                    decodedFpsItem.setText(1, formatFrequency(decodedFps));
                }

                if (!averageFpsItem.isDisposed()) {
                    // remove drops the oldest sample at the head, so the window holds the latest
                    // 60 values.
                    if (fpsSamples.size() >= 60) {
                        fpsSamples.remove();
                    }

                    fpsSamples.add(decodedFps);

                    int sum = 0;
                    for (Integer i : fpsSamples) {
                        sum += i;
                    }

                    // The list holds at least one sample after the add, so this division is never
                    // by zero. For example, samples 30, 32 and 34 sum to 96 and show "32.00 (3
                    // Sec.)"; the label counts each sample as one second.
                    double avg = (double)sum / fpsSamples.size();
                    averageFpsItem.setText(1, MessageFormat.format(
                        Localization.translate("{0} ({1} Sec.)"),
                        String.format("%.2f", avg),
                        Integer.valueOf(fpsSamples.size())
                    ));
                }
            }

            @Override
            public void onResolutionChanged(Dimension res) {
                if (!resolutionItem.isDisposed()) {
                    // A resolution change also triggers a fresh settings request. A failure is
                    // only logged, and the row keeps the new resolution.
                    resolutionItem.setText(1, formatResolution(res, videoSession.getSession()));
                    try {
                        videoSession.requestSettings();
                    } catch (IOException e) {
                        connection.getSessionLogger().log(Level.WARNING, "could not request video settings update", e);
                    }
                }
            }

            @Override
            public void onVideoModeChanged(Session session) {
                if (!resolutionItem.isDisposed()) {
                    // The resolution comes from the controller's getter, combined with the session
                    // passed in.
                    resolutionItem.setText(1, formatResolution(videoSession.getResolution(), session));
                }
            }

            @Override
            public void onRenderedLabelChanged(String decoder) {
                if (!renderedFpsItem.isDisposed()) {
                    // Pairs the new decoder label with the controller's current rendered
                    // frequency.
                    renderedFpsItem.setText(1, formatFrequencyWithLabel(videoSession.getRenderedFrequency(), decoder));
                }
            }

            @Override
            public void onRenderedFpsChanged(int fps) {
                if (!renderedFpsItem.isDisposed()) {
                    // Pairs the new rate with the controller's current rendered label.
                    renderedFpsItem.setText(1, formatFrequencyWithLabel(fps, videoSession.getRenderedLabel()));
                }
            }
            
            @Override
            public void onConnectedUsersChanged(int count) {
                if (userCountItem != null && !userCountItem.isDisposed()) {
                    userCountItem.setText(1, "" + count);
                }
            }
            
            @Override
            public void onSubsamplingChanged(DeviceController.Subsampling subsamplingMode) {
                if (subsamplingModeItem != null && !subsamplingModeItem.isDisposed()) {
                    subsamplingModeItem.setText(1, formatSubsampling(subsamplingMode));
                }
            }
        };

        // The same adapter is added to two listener lists on the controller; both registrations
        // are undone in the dispose listener below.
        videoSession.addInputListener(listener, 388);
        videoSession.addServerEventListener(listener, 156);

        // Ties the listeners' lifetime to the table, so a closed dialog stops receiving updates
        // from the controller.
        table.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                videoSession.removeInputListener(listener);
                videoSession.removeServerEventListener(listener);
            }
        });

        // The listeners are registered before this request, so updates that follow it reach the
        // table.
        try {
            // Immediately update the connection info
            videoSession.requestSettings();
        } catch (IOException e) {
            // A failed request is only logged; the rows keep the values read from the getters
            // above.
            connection.getSessionLogger().log(Level.WARNING, "could not request video settings update", e);
        }

        return panel;
    }

    @Override
    protected final void createContents() {
        // A one-column grid with no margins or spacing holds just the tab folder.
        Composite container = new Composite(shell, SWT.NONE);
        container.setLayout(UiUtils.createUniformGridLayout(1, 0, 0, 0));

        tabFolder = new TabFolder(container, SWT.NONE);
        // The width depends on the platform. SWT.DEFAULT leaves the height to the layout.
        tabFolder.setLayoutData(new GridData(Platform.isWindows() ? 520 : 480, SWT.DEFAULT));
        
        // The subclass panel is created first, so Settings is the first tab.
        Control contents = createPanel(tabFolder);
        UiUtils.createTabItem(tabFolder, Localization.translate("Settings"), contents);

        // The Info tab is added only when a controller exists, because createInfoPanel
        // dereferences videoSession throughout.
        if (videoSession != null) {
            contents = createInfoPanel(tabFolder);
            UiUtils.createTabItem(tabFolder, Localization.translate("Info"), contents);
        }
        // pack sizes the folder to its tabs within the width hint set above.
        tabFolder.pack();
    }
}
