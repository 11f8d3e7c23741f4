package com.cydavik.kxusgui;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;
import com.cydavik.kxusgui.connectiondialog.LoginDialog;
import com.cydavik.kxusgui.connectiondialog.MessageDialog;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.model.ConnectionInfo;
import com.cydavik.kxusgui.util.StringUtils;
import com.cydavik.kxusgui.window.WindowState;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import nn.pp.text.Localization;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Encapsulates all windows needed to run a KVM client application.
 *
 */
public class KvmSessionClient extends KxUserStationClient {
    
    //the session windows, one per port
    protected List<KvmSessionWindow> windows = new ArrayList<KvmSessionWindow>(1);

    public KvmSessionClient(String[] arguments) {
        this(arguments, "KVM Client");
    }

    public KvmSessionClient(String[] arguments, String shortClientName) {
        super(arguments, shortClientName);
    }

    private static void applyEnv(String name, Consumer<String> applier) {
        String val;
        if (!StringUtils.isEmpty(val = System.getenv(name))) {
            applier.accept(val);
        }
    }

    /**
     * Loads all parameters needed to connect to a port.
     *
     * @param state port data set to be updated
     * @param suffix name suffix used for multiple monitors. Found in pairs with unique underscore+number suffix or null
     */
    private boolean loadPortSettings(WindowState state, String suffix) {
        if (suffix == null) {
            suffix = "";
        }
        state.setHost(getString("HOST" + suffix, state.getHost()));
        state.setPort(getInt("PORT" + suffix, state.getPort()));
        String ssl = getString("SSL" + suffix);
        if (ssl != null) {
            state.setSsl(ssl.toUpperCase().equals("YES") || ssl.toUpperCase().equals("TRUE")
                    || ssl.toUpperCase().equals("FORCE") || ssl.toUpperCase().equals("TRY"));
        }
        state.setDeviceDatabaseId(getString("DEVICE_ID" + suffix, state.getDeviceDatabaseId()));
        state.setUsername(getString("USERNAME" + suffix, state.getUsername()));
        applyEnv("KXUST_PASSWORD" + suffix, state::setPassword);
        state.setPassword(getString("PASSWORD" + suffix, state.getPassword()));
        applyEnv("KXUST_SESSION_ID" + suffix, state::setSessionId);
        state.setSessionId(getString("SESSION_ID" + suffix, state.getSessionId()));
        applyEnv("KXUST_RDM_SESSION_ID" + suffix, state::setRdmSessionId);
        state.setRdmSessionId(getString("RDM_SESSION_ID" + suffix, state.getRdmSessionId()));
        state.setProxyConnectionIdForVideo(getString("PROXY_CONNECTION_ID_VIDEO" + suffix, state.getProxyConnectionIdForVideo()));
        state.setProxyConnectionIdForVm(getString("PROXY_CONNECTION_ID_VM" + suffix, state.getProxyConnectionIdForVm()));
        state.setProxyUseSsl(getBoolean("PROXY_USE_SSL" + suffix, state.isProxyUseSsl()));
        state.setTargetPortId(getString("PORT_INSTANCE_ID" + suffix, state.getTargetPortId()));
        state.setTargetPortDatabaseId(getString("PORT_DATABASE_ID" + suffix, state.getTargetPortDatabaseId()));
        state.setPortName(getString("PORT_NAME" + suffix, state.getPortName()));
        state.setKvmPermission(UiUtils.parseKvmPermission(getString("KVM_PERMISSION" + suffix, "")));
        state.setVmPermission(UiUtils.parseVmPermission(getString("VM_PERMISSION" + suffix, "")));
        state.setPowerPermission(UiUtils.parsePowerPermission(getString("POWER_PERMISSION" + suffix, "")));
        state.setVmPortType(getBoolean("VM_PORT_TYPE" + suffix, state.isVmPortType()));
        if (StringUtils.isEmpty(suffix)) {
            //global options for all windows
            state.setNumberOfMonitors(getInt("NUMBER_MONITORS", state.getNumberOfMonitors()));
            state.setWindowDecorations(getBoolean("DECORATIONS", state.isWindowDecorations()));
            state.setFullScreen(getBoolean("FULLSCREEN", state.isFullScreen()));
            state.setRelativeLocation(getPoint("RELATIVE_LOCATION", state.getRelativeLocation()));
            state.setSingleCursorMode(getBoolean("SINGLE_MOUSE_MODE", state.isSingleCursorMode()));
            state.setHideCursor(getBoolean("HIDE_CURSOR", state.isHideCursor()));
        }
        //options for individual windows
        state.setScaleImage(getBoolean("SCALE" + suffix, state.isScaleImage()));
        state.setLocation(getPoint("LOCATION" + suffix,
                StringUtils.isEmpty(suffix) || "_0".equals(suffix) ? state.getLocation() : null));
        state.setSize(getDimension("SIZE" + suffix,
                StringUtils.isEmpty(suffix) || "_0".equals(suffix) ? state.getSize() : null));
        state.setMinimized(getBoolean("MINIMIZED" + suffix, state.isMinimized()));
        state.setMaximized(getBoolean("MAXIMIZED" + suffix, state.isMaximized()));
        state.setRetainSize(getBoolean("RETAIN_SIZE" + suffix, state.isRetainSize()));
        state.setMonitorIndex(getInt("MONITOR_INDEX" + suffix, state.getMonitorIndex()));
        state.setMonitorX(getInt("MONITOR_POSITION_X" + suffix, state.getMonitorX()));
        state.setMonitorY(getInt("MONITOR_POSITION_Y" + suffix, state.getMonitorY()));
        return state.isValid();
    }

    /**
     * Loads all non-empty port references. If the first port can't be used and
     * interactive mode is on, the login dialog is shown instead.
     *
     * @param states Port set to be filled
     */
    protected void collectPorts(List<WindowState> states) {
        WindowState state = states.get(0);

        state.setConnectionType(getEnum(ConnectionInfo.ConnectionType.class, "SESSION_TYPE", state.getConnectionType()));

        if (state.getConnectionType() == ConnectionInfo.ConnectionType.VNC) {
            state.setPort(5900);
        } else if (state.getConnectionType() == ConnectionInfo.ConnectionType.KVM) {
            state.setPort(443);
        }

        //interactive login dialog
        if (!loadPortSettings(state, null) && !loadPortSettings(state, "_0") && getBoolean("INTERACTIVE", false)) {
            //create connection parameters from user inputs
            if (new LoginDialog(null, state, (Shell parentShell, String name) -> {
                final Shell parent = parentShell == null ? new Shell(display) : parentShell;
                final String errorMessage = MessageFormat.format(Localization.translate("The required parameter \"{0}\" is missing or wrong."), name);

                logger.log(Level.SEVERE, errorMessage);
                MessageDialog.showError(parent, Localization.translate("Parameter error"), errorMessage);
                if (parentShell == null) {
                    parent.dispose();
                }
            }).open() != BaseDialog.ButtonType.OK) {
                forceExit();
            }
            return;
        }
        for (int p = 1; true; p++) {
            String suffix = "_" + p;
            if (getString("PORT_INSTANCE_ID" + suffix) == null) {
                break;
            }
            WindowState nextState = new WindowState(state);
            loadPortSettings(nextState, suffix);
            states.add(nextState);
        }
    }

    /**
     * Returns all windows except the given one.
     *
     * @param except window to exclude from the result list.
     * @return all windows except the given one.
     */
    public final List<KvmSessionWindow> windowsExcept(KvmSessionWindow except) {
        List<KvmSessionWindow> result = new ArrayList<KvmSessionWindow>();
        for (KvmSessionWindow w : windows) {
            if (w != except) {
                result.add(w);
            }
        }
        return result;
    }

    /**
     * Returns the window of the target's primary monitor.
     *
     * @return the first primary window or null.
     */
    public final KvmSessionWindow getPrimaryWindow() {
        for (KvmSessionWindow w : windows) {
            if (w.isPrimary()) {
                return w;
            }
        }
        return null;
    }

    public final void removeWindow(KvmSessionWindow window) {
        if (windows.size() == 1) {
            throw new IllegalStateException("Cannot remove last window reference!");
        }
        windows.remove(window);
        if (windows.size() == 1) {
            windows.get(0).resetDisplaySettings();
        }
    }

    /**
     * Switches to a new target with one window per monitor: the given window takes the first
     * state, the other windows are closed and a window is opened for each further state.
     *
     * @param first window that stays open
     * @param states window states of the target's monitors, already validated
     */
    public final void switchTo(KvmSessionWindow first, List<WindowState> states) {
        for (KvmSessionWindow w : windowsExcept(first)) {
            windows.remove(w);
            w.close();
        }
        first.retarget(states.get(0));
        first.runSession();
        for (int p = 1; p < states.size(); p++) {
            KvmSessionWindow window = new KvmSessionWindow(display, this, states.get(p), logger);
            windows.add(window);
            window.addDisposeListener((evt) -> onDispose(evt));
            window.runSession();
        }
        display.asyncExec(() -> getPrimaryWindow().focusWindow());
    }

    /**
     * Tag of this client's log lines.
     */
    public static String getLogTag() {
        return "kvm_client.id_" + getUniqueClientId();
    }

    /**
     * Ends the application at once, e.g. after a fatal error in the event loop.
     */
    public static void exitApp() {
        forceExit();
    }

    @Override
    protected final void onDispose(DisposeEvent evt) {
        if (evt.data instanceof KvmSessionWindow && !windows.contains(evt.data)) {
            return;
        }
        //multi-monitor: close associated windows before closing self
        for (KvmSessionWindow window : windows) {
            window.close();
        }
        super.onDispose(evt);
    }

    /**
     * Loads all port configurations based on command line parameters.
     * Triggers session starts once data is ready
     */
    @Override
    void start() {
        List<WindowState> states = new ArrayList<WindowState>(1);
        states.add(new WindowState());

        collectPorts(states);

        String errorMessage = UiUtils.validateMonitorLayout(states);
        if (errorMessage != null) {
            logger.log(Level.SEVERE, "Cannot switch to multi-monitor port: " + errorMessage);
            forceExit();
        }

        for (WindowState state : states) {
            KvmSessionWindow window = new KvmSessionWindow(display, this, state, logger);
            windows.add(window);
            window.addDisposeListener((evt) -> onDispose(evt));
            window.runSession();
        }
        display.asyncExec(() -> getPrimaryWindow().focusWindow());
    }

}
