package com.cydavik.kxusgui.viewer;

import com.cydavik.kxusgui.api.ClientRegistry;
import com.cydavik.kxusgui.api.ConfigApi;
import com.cydavik.kxusgui.api.ObjectProxy;
import com.cydavik.kxusgui.api.PanelApi;
import com.cydavik.kxusgui.api.RpcException;
import com.cydavik.kxusgui.api.RpcFactory;
import com.cydavik.kxusgui.app.callbacks.WidgetActionBase;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;
import com.cydavik.kxusgui.connectiondialog.ScanOptionsDialog;
import com.cydavik.kxusgui.model.Device;
import com.cydavik.kxusgui.model.LaunchArgs;
import com.cydavik.kxusgui.model.Port;
import com.cydavik.kxusgui.model.PortRegistry;
import com.cydavik.kxusgui.model.PortSettings;
import com.cydavik.kxusgui.model.ScanConfig;
import com.cydavik.kxusgui.res.ResourceLoader;
import nn.pp.obmevex.scan.ScanException;
import nn.pp.scan.status.ScanState;
import nn.pp.text.Localization;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * The port scanner window: one thumbnail panel per configured port. The ports are scanned one
 * after the other; each is shown for the display interval, followed by the delay between ports.
 * The window can be controlled over RPC as a PanelApi.
 */
public final class PortScannerWindow extends WindowBase implements PanelApi {

    /**
     * How long a scan waits for the port's screen once connected.
     */
    private static final int CAPTURE_TIMEOUT_MILLIS = 20000;

    /**
     * Captured screens wider than this are scaled down before they are kept and shown.
     */
    private static final int THUMBNAIL_WIDTH = 640;

    /**
     * Devices are reached over SSL, the default of a connection.
     */
    private static final boolean DEVICE_SSL = true;

    /**
     * State icons, loaded on first use and kept for the life of the program.
     */
    private static final Map<ScanState, Image> stateIcons = new EnumMap<>(ScanState.class);

    private final ConfigApi config;

    private final PortRegistry registry;

    private ScanConfig settings;

    /**
     * The panel of each port, in scan order.
     */
    private final Map<Port, ScannerPanel> panels = new LinkedHashMap<>();

    /**
     * The last screen taken of each port.
     */
    private final Map<Port, BufferedImage> thumbnails = new HashMap<>();

    private final Composite content;

    private final WidgetActionBase resumeAction;
    private final WidgetActionBase pauseAction;
    private final WidgetActionBase thumbnailsAction;
    private final WidgetActionBase settingsAction;

    /**
     * The local user's id, -1 if unknown.
     */
    private int userId = -1;

    /**
     * Login data for the devices, null if there is none.
     */
    private LaunchArgs credentials;

    private boolean ready = false;
    private boolean scanning = false;
    private boolean showThumbnails = true;

    /**
     * The port scanned last (or being scanned), and the port highlighted now (null during the
     * delay between ports).
     */
    private Port current;
    private Port shown;

    /**
     * Bumped whenever the running cycle is replaced (pause, continue with a port, removal), so
     * that timers and results of the old cycle no longer advance the scan.
     */
    private int generation = 0;

    private final ExecutorService scanExecutor;

    private Image loupeImage;

    public PortScannerWindow(Display display, Logger logger) {
        super(display, logger);

        config = RpcFactory.getInstance().getConfig();
        registry = loadScannerItems();
        settings = loadScannerSettings();
        loadCredentials();

        scanExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Port Scanner");
            thread.setDaemon(true);
            return thread;
        });

        resumeAction = new WidgetActionBase() {
            @Override
            public void refresh() {
                setEnabled(isReady() && !scanning);
            }

            @Override
            protected void perform() {
                resume();
            }
        };
        pauseAction = new WidgetActionBase() {
            @Override
            public void refresh() {
                setEnabled(scanning);
            }

            @Override
            protected void perform() {
                pause();
            }
        };
        thumbnailsAction = new WidgetActionBase() {
            @Override
            protected void perform() {
                setThumbnailsShown(!showThumbnails);
            }

            @Override
            protected void onWidgetEvent(Widget w, Event e) {
                // The check item has already changed its selection.
                if (w instanceof ToolItem) {
                    setThumbnailsShown(((ToolItem) w).getSelection());
                } else {
                    perform();
                }
            }
        };
        settingsAction = new WidgetActionBase() {
            @Override
            protected void perform() {
                openSettings();
            }
        };
        addChildren(new WidgetActionBase[] { resumeAction, pauseAction, thumbnailsAction, settingsAction });

        shell = new Shell(display, SWT.SHELL_TRIM);
        shell.setText(Localization.translate("Port Scanner"));
        loadImages();
        applyImages();

        toolbar = new ViewerToolbar(this);
        toolbar.installHoverTracking();

        content = new Composite(shell, SWT.NONE);
        for (Device device : registry.getDevices()) {
            for (Port port : device.getPorts()) {
                panels.put(port, new ScannerPanel(this, content, device, port));
            }
        }
        applyLayoutMode();

        shell.addListener(SWT.Resize, event -> layoutWindow());
        shell.addDisposeListener(event -> onShellDisposed(event));

        Dimension size = getDefaultSize();
        setSize(size.width, size.height);
        refreshAll();
    }

    @Override
    protected String[] getImagePaths() {
        return new String[] { "port_scanner_16.png", "port_scanner_32.png", "port_scanner_48.png" };
    }

    /**
     * Places and sizes the window; null keeps the default location or size.
     */
    public final void setWindowBounds(Point location, Dimension size) {
        Dimension windowSize = size != null ? size : getDefaultSize();
        setSize(windowSize.width, windowSize.height);
        if (location != null) {
            setLocation(location.x, location.y);
        }
    }

    /**
     * Shows the window, offers it over RPC and starts scanning.
     */
    public final void open() {
        shell.open();
        layoutWindow();
        ready = true;

        ObjectProxy<PanelApi> proxy = RpcFactory.getInstance().getPanelStateProxy();
        if (proxy != null) {
            try {
                proxy.attach(this);
            } catch (RpcException e) {
                logger.log(Level.WARNING, "Could not offer the port scanner over RPC", e);
            }
        }

        try {
            RpcFactory.getInstance().getClientRegistry().reportScanStarted(getInstanceIds(panels.keySet()));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not report the scanned ports", e);
        }

        scanning = true;
        scanNext();
        refreshAll();
    }

    // ---------------------------------------------------------------------------------------------
    // Panel resources

    /**
     * Gets the icon of a panel's state; null if the image is missing.
     */
    public static Image getStateIcon(ScanState state) {
        synchronized (stateIcons) {
            if (!stateIcons.containsKey(state)) {
                stateIcons.put(state, ResourceLoader.loadScalableImage(Display.getCurrent(),
                        "scan_state_" + state.name().toLowerCase() + ".png"));
            }
            return stateIcons.get(state);
        }
    }

    /**
     * Gets the image drawn over a panel whose thumbnail is hidden.
     */
    public final Image getLoupeImage() {
        if (loupeImage == null) {
            loupeImage = ResourceLoader.loadScalableImage(display, "scan_loupe.png");
        }
        return loupeImage;
    }

    // ---------------------------------------------------------------------------------------------
    // Toolbar actions

    /** Resume scanning. */
    public final WidgetActionBase getResumeAction() {
        return resumeAction;
    }

    /** Pause scanning. */
    public final WidgetActionBase getPauseAction() {
        return pauseAction;
    }

    /** Show or hide the thumbnail images. */
    public final WidgetActionBase getThumbnailsAction() {
        return thumbnailsAction;
    }

    /** Open the scanner settings. */
    public final WidgetActionBase getSettingsAction() {
        return settingsAction;
    }

    // ---------------------------------------------------------------------------------------------
    // Panel actions

    public final boolean isReady() {
        return ready && !shell.isDisposed();
    }

    public final boolean isScanning() {
        return scanning;
    }

    public final boolean hasUserId() {
        return userId >= 0;
    }

    /**
     * Tells whether the port's device allows KVM sessions; only such ports are scanned.
     */
    public final boolean supportsConnection(Port item) {
        Device device = registry.findDevice(item);
        return device != null && device.isAllowedKvmAccess();
    }

    /**
     * Continues scanning with the given port.
     */
    public final void continueScanWith(Port item) {
        if (!panels.containsKey(item)) {
            return;
        }
        scanning = true;
        scanPort(item);
        refreshAll();
    }

    /**
     * Opens a KVM session on the port, in a new or in the current KVM client.
     */
    public final void launchKvmSession(String portId, boolean inCurrent) {
        pauseForSession();
        try {
            ClientRegistry.setCurrentFlag(portId, userId, inCurrent);
        } catch (RpcException e) {
            logger.log(Level.WARNING, "Could not open a KVM session on port " + portId, e);
        }
    }

    /**
     * Opens a KVM session on the port as the primary session or not (double-click, hold).
     */
    public final void launchKvmSessionAsPrimary(String portId, boolean primary) {
        pauseForSession();
        try {
            ClientRegistry.setPrimaryFlag(portId, userId, primary);
        } catch (RpcException e) {
            logger.log(Level.WARNING, "Could not open a KVM session on port " + portId, e);
        }
    }

    /**
     * Removes a port from the scanner. Unless temporary, the port's settings keep it out of the
     * scanner from now on.
     */
    public final void removeFromScanner(String portId, boolean temporary) {
        Port port = null;
        for (Port candidate : panels.keySet()) {
            if (candidate.getId().equals(portId)) {
                port = candidate;
                break;
            }
        }
        if (port == null) {
            return;
        }

        if (!temporary) {
            try {
                PortSettings portSettings = config.getPortSettings(portId);
                portSettings.setIncludeInPortScanner(false);
                config.setPortSettings(portId, portSettings);
            } catch (RpcException e) {
                logger.log(Level.WARNING, "Could not remove port " + portId + " from the scanner settings", e);
            }
        }

        final boolean wasCurrent = port == current;
        final Port next = nextScannablePort(port);

        registry.removePort(portId);
        thumbnails.remove(port);
        ScannerPanel panel = panels.remove(port);
        if (panel != null) {
            panel.dispose();
        }
        List<Port> removed = new ArrayList<>();
        removed.add(port);
        try {
            RpcFactory.getInstance().getClientRegistry().reportScanClosed(getInstanceIds(removed));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not report the removed port", e);
        }

        if (wasCurrent) {
            // The cycle of the removed port ends here; the scan goes on with the port after it.
            generation++;
            shown = null;
            current = null;
            if (scanning && next != null && next != port) {
                scanPort(next);
            }
        }

        applyLayoutMode();
        layoutWindow();
        refreshAll();
    }

    // ---------------------------------------------------------------------------------------------
    // Scanning

    private void resume() {
        if (scanning || !isReady()) {
            return;
        }
        scanning = true;
        scanNext();
        refreshAll();
    }

    private void pause() {
        if (!scanning) {
            return;
        }
        scanning = false;
        generation++;
        ScannerPanel panel = current != null ? panels.get(current) : null;
        if (panel != null && panel.getState() == ScanState.ACTIVE) {
            panel.setState(ScanState.PAUSED);
        }
        refreshAll();
    }

    private void pauseForSession() {
        // "Pause Scanner when opening KVM Sessions"
        if (settings.isPauseForSessions()) {
            pause();
        }
    }

    /**
     * Scans the port after the current one.
     */
    private void scanNext() {
        Port next = nextScannablePort(current);
        if (next != null) {
            scanPort(next);
        }
    }

    /**
     * Finds the first port after the given one that can be scanned, wrapping around.
     */
    private Port nextScannablePort(Port from) {
        Port port = from;
        for (int i = 0; i < panels.size() + 1; i++) {
            port = registry.nextPort(port);
            if (port == null) {
                return null;
            }
            if (panels.containsKey(port) && supportsConnection(port)) {
                return port;
            }
        }
        return null;
    }

    /**
     * Makes the port the current one and takes its screen in the background.
     */
    private void scanPort(final Port port) {
        final int run = ++generation;

        unhighlight();
        current = port;
        shown = port;
        ScannerPanel panel = panels.get(port);
        panel.setHighlighted(true);
        panel.setState(ScanState.ACTIVE);
        updatePreview(port);

        final Device device = registry.findDevice(port);
        final String host = device.getHost();
        final int tcpPort = device.getTcpPort();
        final String user = credentials != null ? credentials.getUsername() : null;
        final String password = credentials != null ? credentials.getPassword() : null;

        scanExecutor.execute(() -> {
            BufferedImage image = null;
            ScanException failure = null;
            try {
                image = toThumbnail(UiUtils.getScanCore().capture(logger, host, tcpPort, DEVICE_SSL,
                        port.getInstanceId(), user, password, CAPTURE_TIMEOUT_MILLIS));
            } catch (ScanException e) {
                failure = e;
            } catch (RuntimeException e) {
                failure = new ScanException(e);
            }
            final BufferedImage result = image;
            final ScanException error = failure;
            runOnDisplay(() -> onScanned(run, port, result, error));
        });
    }

    /**
     * Shows the result of a scan; a scan of the running cycle then keeps the port shown for the
     * display interval.
     */
    private void onScanned(int run, Port port, BufferedImage image, ScanException failure) {
        ScannerPanel panel = panels.get(port);
        if (shell.isDisposed() || panel == null) {
            return;
        }
        final boolean live = run == generation;

        if (failure == null) {
            thumbnails.put(port, image);
            updatePreview(port);
        } else {
            logger.log(Level.WARNING, "Scan of port " + port.getName() + " failed: " + describe(failure, port));
            logger.log(Level.FINE, "Scan failure", failure);
            if (live) {
                panel.setState(ScanState.ERROR);
            }
        }
        if (!live) {
            return;
        }

        // A port that failed stays shown with its error state for the display interval too, so
        // that ports failing at once do not make the cycle spin.
        display.timerExec(settings.getDisplayInterval() * 1000, () -> endDisplay(run));
    }

    /**
     * Ends the display interval of the current port and waits for the delay between ports.
     */
    private void endDisplay(final int run) {
        if (run != generation || shell.isDisposed()) {
            return;
        }
        ScannerPanel panel = current != null ? panels.get(current) : null;
        if (panel != null && panel.getState() == ScanState.ACTIVE) {
            panel.setState(ScanState.INACTIVE);
        }
        unhighlight();
        display.timerExec(settings.getPortDelay() * 1000, () -> {
            if (run == generation && !shell.isDisposed()) {
                scanNext();
            }
        });
    }

    /**
     * Takes the highlight from the port shown now.
     */
    private void unhighlight() {
        Port port = shown;
        shown = null;
        ScannerPanel panel = port != null ? panels.get(port) : null;
        if (panel != null) {
            panel.setHighlighted(false);
            if (panel.getState() == ScanState.PAUSED) {
                panel.setState(ScanState.INACTIVE);
            }
            updatePreview(port);
        }
    }

    /**
     * Shows the port's last screen, unless thumbnails are hidden and the port is not the one
     * shown now; such a panel shows the loupe instead.
     */
    private void updatePreview(Port port) {
        ScannerPanel panel = panels.get(port);
        if (panel == null) {
            return;
        }
        final boolean visible = showThumbnails || port == shown;
        panel.setPreviewImage(visible ? thumbnails.get(port) : null);
        panel.setPreviewEnabled(!visible);
    }

    private void setThumbnailsShown(boolean show) {
        showThumbnails = show;
        ((ViewerToolbar) toolbar).setThumbnailsSelected(show);
        for (Port port : panels.keySet()) {
            updatePreview(port);
        }
    }

    private void openSettings() {
        ScanOptionsDialog dialog = new ScanOptionsDialog(this, settings);
        if (dialog.open() != BaseDialog.ButtonType.OK || shell.isDisposed()) {
            return;
        }
        ScanConfig updated = dialog.getSettings();
        if (updated.equals(settings)) {
            return;
        }
        final boolean layoutChanged = updated.getOrientation() != settings.getOrientation();
        // The new interval and delay apply from the next port on.
        settings = updated;
        try {
            config.setScannerSettings(updated);
        } catch (RpcException e) {
            logger.log(Level.WARNING, "Could not save the scanner settings", e);
        }
        if (layoutChanged) {
            applyLayoutMode();
            layoutWindow();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Layout

    /**
     * Horizontal puts the thumbnails in one row, vertical in one column.
     */
    private void applyLayoutMode() {
        final boolean horizontal = settings.getOrientation() == ScanConfig.ScanMode.HORIZONTAL;
        GridLayout layout = UiUtils.createUniformGridLayout(horizontal ? Math.max(1, panels.size()) : 1, 4, 4, 0);
        layout.makeColumnsEqualWidth = true;
        content.setLayout(layout);
        for (ScannerPanel panel : panels.values()) {
            panel.setLayoutMode(horizontal ? SWT.HORIZONTAL : SWT.VERTICAL);
        }
    }

    private void layoutWindow() {
        if (shell.isDisposed()) {
            return;
        }
        toolbar.setWidth(shell.getClientArea().width);
        content.setBounds(getContentArea());
        // In the vertical mode a thumbnail's width follows its height from the pass before.
        content.layout(true, true);
        content.layout(true, true);
    }

    private Dimension getDefaultSize() {
        Rectangle area = UiUtils.getPrimaryOrFirstMonitor(display).getClientArea();
        final int count = Math.max(1, panels.size());
        if (settings.getOrientation() == ScanConfig.ScanMode.HORIZONTAL) {
            return new Dimension(Math.min(area.width, Math.max(480, count * 240 + 20)), 280);
        }
        // Wide enough for the whole tool bar.
        final int width = Math.max(320, toolbar.toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10);
        return new Dimension(width, Math.min(area.height, Math.max(360, count * 200 + 60)));
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private void refreshAll() {
        if (shell.isDisposed()) {
            return;
        }
        refreshChildren();
        for (ScannerPanel panel : panels.values()) {
            panel.refreshActions();
        }
    }

    private void onShellDisposed(DisposeEvent event) {
        generation++;
        scanning = false;
        ready = false;
        scanExecutor.shutdownNow();
        try {
            RpcFactory.getInstance().getClientRegistry().reportScanClosed(getInstanceIds(panels.keySet()));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not report the end of the scan", e);
        }
        disposeImages();
        if (loupeImage != null) {
            loupeImage.dispose();
            loupeImage = null;
        }
        fireDispose(event);
    }

    private PortRegistry loadScannerItems() {
        try {
            PortRegistry items = config.getScannerItems();
            if (items != null) {
                return items;
            }
        } catch (RpcException e) {
            logger.log(Level.WARNING, "Could not read the scanner items", e);
        }
        return new PortRegistry(new ArrayList<>());
    }

    private ScanConfig loadScannerSettings() {
        try {
            ScanConfig scanConfig = config.getScannerSettings();
            if (scanConfig != null) {
                return scanConfig;
            }
        } catch (RpcException e) {
            logger.log(Level.WARNING, "Could not read the scanner settings", e);
        }
        return new ScanConfig();
    }

    /**
     * Reads the local user's id and, with it, the login data for the devices.
     */
    private void loadCredentials() {
        try {
            userId = UiUtils.getCurrentUserId();
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Could not get the user id", e);
            return;
        }
        try {
            credentials = config.getDesktopSettings(userId);
        } catch (RpcException e) {
            logger.log(Level.WARNING, "Could not read the login data for the scanner", e);
        }
    }

    private static List<String> getInstanceIds(Iterable<Port> ports) {
        List<String> ids = new ArrayList<>();
        for (Port port : ports) {
            if (port.getInstanceId() != null) {
                ids.add(port.getInstanceId());
            }
        }
        return ids;
    }

    private String describe(ScanException failure, Port port) {
        if (failure.getErrorCode() != -1) {
            return UiUtils.getErrorMessageForCode(failure.getErrorCode(), null, null, port.getName(), new String[] { port.getName() });
        }
        return UiUtils.getErrorMessage(failure.getCause() != null ? failure.getCause() : failure);
    }

    private void runOnDisplay(Runnable runnable) {
        if (display.isDisposed()) {
            return;
        }
        try {
            display.asyncExec(runnable);
        } catch (SWTException e) {
            // The display went away in the meantime.
        }
    }

    private static BufferedImage toThumbnail(BufferedImage image) {
        if (image == null || image.getWidth() <= THUMBNAIL_WIDTH) {
            return image;
        }
        final int height = Math.max(1, image.getHeight() * THUMBNAIL_WIDTH / image.getWidth());
        BufferedImage thumbnail = new BufferedImage(THUMBNAIL_WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumbnail.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, THUMBNAIL_WIDTH, height, null);
        g.dispose();
        return thumbnail;
    }
}
