package com.cydavik.kxusgui;

import com.cydavik.kxusgui.api.RpcFactory;
import com.cydavik.kxusgui.api.RpcType;
import com.cydavik.kxusgui.app.layout.DisplayDispatcher;
import com.cydavik.kxusgui.app.layout.ScreenStyler;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.app.layout.Watchdog;
import com.cydavik.kxusgui.client.ChoKvmLauncher;
import com.cydavik.kxusgui.logging.LogManager;
import com.cydavik.kxusgui.util.StringUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Date;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

import nn.pp.text.Localization;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.widgets.Display;

/**
 * Base functionality of all client types available on DUS platform.
 *
 */
public abstract class KxUserStationClient {

    //command line arguments passed into this applet
    private String[] arguments;

    protected final Logger logger;
    protected static Display display;
    private static String clientId;
    private static String uniqueClientId;

    /**
     * Subclasses should initialize their client specific windows and start
     * the initial session here.
     */
    abstract void start();

    protected KxUserStationClient(String[] arguments, String shortClientType) {
        this.arguments = arguments;
        this.logger = LogManager.getLogger();
        DisplayDispatcher.install(display);
        logger.log(Level.INFO, new StringBuilder("Dominion User Station Client (").append(shortClientType)
                .append(") version ").append("4.0.0-72").append(" up and running.").toString());
    }

    /**
     * Looks for a named argument and returns the default value if the argument isn't there.
     *
     * @param name argument name
     * @param defaultValue default result if the argument isn't there or empty
     * @return named argument from command line of the default value
     */
    protected final String getString(String name, String defaultValue) {
        return UiUtils.getStringArg(arguments, name, defaultValue);
    }

    /**
     * Looks for a named argument and returns null if the argument isn't there.
     *
     * @param name argument name
     * @return named argument from command line or null
     */
    protected final String getString(String name) {
        return getString(name, null);
    }

    protected final int getInt(String name, int defaultValue) {
        return UiUtils.getIntArg(arguments, name, defaultValue);
    }

    protected final boolean getBoolean(String name, boolean defaultValue) {
        return UiUtils.getBooleanArg(arguments, name, defaultValue);
    }

    protected final Point getPoint(String name, Point defaultValue) {
        return UiUtils.getPointArg(arguments, name, defaultValue);
    }

    protected final Dimension getDimension(String name, Dimension defaultValue) {
        return UiUtils.getDimensionArg(arguments, name, defaultValue);
    }

    /**
     * Looks for a named argument and returns the default value if the argument
     * isn't there or isn't a valid enum value.
     *
     * @param clazz Enum class of the requested value
     * @param name argument name
     * @param defaultValue default result if the argument isn't there or empty
     * @return named argument from command line of the default value
     */
    protected final <E extends Enum<E>> E getEnum(Class<E> clazz, String name, E defaultValue) {
        return UiUtils.getEnumArg(clazz, arguments, name, defaultValue);
    }

    /**
     * <p>Called whenever a service window is disposed. Subclasses should use this
     * method for clean up actions.</p>
     * <p>The default implementation disposes the SWT display.</p>
     * @param evt service window's SWT event
     */
    protected void onDispose(DisposeEvent evt) {
        display.dispose();
    }

    private static synchronized void setClientId(String clientId) {
        KxUserStationClient.clientId = clientId;
    }

    public static synchronized String getClientId() {
        if (clientId == null) {
            return "";
        } else {
            return clientId;
        }
    }

    public static synchronized String getUniqueClientId() {
        if (uniqueClientId == null) {
            uniqueClientId = !StringUtils.isEmpty(clientId) ? clientId
                    : (new Date().getTime() + "_" + Math.abs(new Random().nextInt()));
        }
        return uniqueClientId;
    }

    public static Display getDisplay() {
        return display;
    }

    /**
     * Force client to shutdown immediately.
     */
    public static void forceExit() {
        Runtime.getRuntime().halt(1);
    }

    /**
     * <p>Main entry point for client applets. Argument handling and session detection happens here.</p>
     * <p>Switches between offscreen clients, KVM clients, VNC clients, port scanners and spare client daemons.</p>
     * @param args command line arguments
     */
    public static void main(String[] args) {
        if (UiUtils.getBooleanArg(args, "OFFSCREEN", false)) {
            ChoKvmLauncher.main(args);
            return;
        }

        Device.DEBUG = UiUtils.getBooleanArg(args, "SWTDEBUG", false);

        setClientId(UiUtils.getStringArg(args, "KVM_CLIENT_ID", null));

        RpcFactory.setRpcType(UiUtils.getEnumArg(RpcType.class, args, "RPC", null));

        LogManager.setVerbose(UiUtils.getBooleanArg(args, "LOG_CONSOLE", LogManager.isVerbose()));
        Level level = LogManager.getLevel();
        String levelName = UiUtils.getStringArg(args, "LOG_LEVEL",
                null);

        if ("OFF".equalsIgnoreCase(levelName))
            level = Level.OFF;
        else if ("SEVERE".equalsIgnoreCase(levelName))
            level = Level.SEVERE;
        else if ("WARNING".equalsIgnoreCase(levelName))
            level = Level.WARNING;
        else if ("INFO".equalsIgnoreCase(levelName))
            level = Level.INFO;
        else if ("FINE".equalsIgnoreCase(levelName))
            level = Level.FINE;
        else if ("FINER".equalsIgnoreCase(levelName))
            level = Level.FINER;
        else if ("FINEST".equalsIgnoreCase(levelName))
            level = Level.FINEST;

        LogManager.setLevel(level);

        LogManager.setLogFilePath(UiUtils.getStringArg(args, "LOG_FILE", LogManager.getLogFilePath()));

        display = Display.getDefault();
        Watchdog.getInstance(LogManager.getLogger(), display).start();
        Display.setAppName(Localization.translate("KVM Client"));
        // Linux only: apply the screen style.
        if (nn.pp.text.Platform.isLinux()) {
            ScreenStyler.instance().applyStyle();
        }

        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
        }

        if (UiUtils.getBooleanArg(args, "LISTEN", false)) {
            new SpareClient(args).start();
        } else if (UiUtils.getBooleanArg(args, "SCANNER", false)) {
            new PortScannerClient(args).start();
        } else {
            String sessionType = UiUtils.getStringArg(args, "SESSION_TYPE", null);
            if ("VNC".equalsIgnoreCase(sessionType)) {
                new VncClient(args).start();
            } else {
                new KvmSessionClient(args).start();
            }
        }

        while (!display.isDisposed()) {
            UiUtils.runEventLoopStep(display);
        }

        RpcFactory.getInstance().closeAll();
        Watchdog.dispose();
        // Terminate the VM immediately.
        Runtime.getRuntime().halt(0);
    }
}
