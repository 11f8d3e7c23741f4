package com.cydavik.kxusgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cydavik.kxusgui.api.RpcFactory;
import com.cydavik.kxusgui.app.callbacks.WidgetActionBase;
import com.cydavik.kxusgui.app.layout.DisplayDispatcher;
import com.cydavik.kxusgui.connectiondialog.CompressionPanel;
import com.cydavik.kxusgui.connectiondialog.ConfigPanelVariant;
import com.cydavik.kxusgui.connectiondialog.ConnectionDialog;
import com.cydavik.kxusgui.connectiondialog.DisplayPage;
import com.cydavik.kxusgui.connectiondialog.VideoQualityPanel;
import com.cydavik.kxusgui.model.ConnectionInfo;
import com.cydavik.kxusgui.model.PortSettings;
import com.cydavik.kxusgui.viewer.AwtHostComposite;
import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.window.WindowState;

import nn.pp.loader.Dispatcher;
import nn.pp.obmevex.DeviceStateListenerAdapter;
import nn.pp.obmevex.canvas.CanvasBase;
import nn.pp.obmevex.permission.FileTransferPermission;
import remote.obmevex.impl.BaseRemoteConsole;
import standin.KvmDevice;

/**
 * The KVM session window of KvmSessionClient against the device stand-in: the session, its menus and
 * its dialogs, on the X display, driven from the test thread.
 */
class KvmSessionTest {
    /**
     * Port database id given to the client through -PORT_DATABASE_ID; startDevice stores a new
     * PortSettings under it, and savedSettings reads back what the dialogs saved.
     */
    static final String SETTINGS_ID = "kvm-session-test";
    /**
     * Appended to by the reader thread while the test thread reads it by index, hence a
     * copy-on-write list. Tests note its size before an action and search only from that point, so
     * lines from earlier actions cannot satisfy a check.
     */
    static final List<String> deviceLog = new CopyOnWriteArrayList<>();
    static Process device;
    static int port;
    static Display display;
    /**
     * Set by open and by tests that build a client themselves, so closeDisplay can close that
     * client's windows.
     */
    KvmSessionClient client;

    @BeforeAll
    static void startDevice() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        runDevice();
        // Starts the port's saved settings from a new PortSettings, so the dialog tests see the
        // values their own OK buttons save.
        RpcFactory.getInstance().getConfig().setPortSettings(SETTINGS_ID, new PortSettings());
    }

    @AfterAll
    static void stopDevice() throws Exception {
        device.destroy();
        // Clears the static dispatcher fields so later tests in this JVM are not left with this
        // class's disposed display.
        useDispatcherOf(null);
    }

    @BeforeEach
    void openDisplay() throws Exception {
        if (!device.isAlive()) {
            runDevice();
        }
        // The previous test disposed its display, so this returns a new default display.
        display = Display.getDefault();
        KxUserStationClient.display = display;
        // Routes library listener calls to this display's thread, as the client does when it
        // starts.
        useDispatcherOf(display);
    }

    /** The client's windows close as the program closes them, which ends its display. */
    @AfterEach
    void closeDisplay() {
        // A test may already have ended the client, which disposes the display; there is nothing
        // left to close then.
        if (client != null && !display.isDisposed()) {
            // Iterates over a copy, so the loop is not disturbed if closing a window changes
            // client.windows.
            for (KvmSessionWindow w : new ArrayList<>(client.windows)) {
                if (!w.getShell().isDisposed()) {
                    w.getShell().close();
                }
            }
        }
        // Closing the last window normally ends the client and disposes the display; this covers
        // the case where that did not happen.
        if (!display.isDisposed()) {
            display.dispose();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The session

    @Test
    void theWindowShowsTheDeviceScreenTakesKeysAndClicksAndItsCloseEndsTheSession() throws Exception {
        int from = deviceLog.size();
        KvmSessionWindow window = open().getPrimaryWindow();
        Shell shell = window.getShell();
        assertEquals("Server 7", shell.getText().trim());
        // The session must use the CanvasBase viewer for this window.
        assertTrue(window.getObmeVex().getViewer() instanceof CanvasBase, "the OpenGL view, as OpenGL works here");
        Control viewer = find(shell, AwtHostComposite.class).get(0);
        org.eclipse.swt.graphics.Point centre = viewer.toDisplay(400, 300);
        Robot robot = new Robot();
        // Reads the actual screen pixel, which shows the device's picture really reached the
        // monitor and not just a buffer.
        until(() -> isStandInBlue(robot.getPixelColor(centre.x, centre.y)), "the device's picture on the screen");

        robot.mouseMove(centre.x, centre.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // buttons 1 is the left button held down by the press.
        awaitDevice(from, "pointer 400,300 buttons 1");
        robot.keyPress(KeyEvent.VK_Q);
        robot.keyRelease(KeyEvent.VK_Q);
        // 81 is KeyEvent.VK_Q, the key the Robot pressed.
        awaitDevice(from, "key 81 down");

        shell.close();
        // Closing the only window disposes the display synchronously, before close returns.
        assertTrue(display.isDisposed(), "the client ends with its window");
        // the device sees the session end (its own write may fail before it reads the close message)
        until(() -> deviceLog.subList(from, deviceLog.size()).stream()
                .anyMatch(l -> l.contains("client closed the session") || l.contains("session ended")), "the session's end");
    }

    @Test
    void withIncompleteArgumentsTheLoginDialogAsksAndItsValuesOpenTheSession() {
        int from = deviceLog.size();
        // INTERACTIVE is on and no username or password is given, so start shows the Login dialog
        // filled with the host and port from the arguments.
        client = new KvmSessionClient(new String[] {"-INTERACTIVE", "true", "-HOST", "127.0.0.1", "-PORT", "" + port,
                "-SSL", "no", "-PORT_DATABASE_ID", SETTINGS_ID});
        drive("Login", shell -> {
            List<Text> fields = find(shell, Text.class); // host, port, username, password, port id, database id
            assertEquals("127.0.0.1", fields.get(0).getText());
            assertEquals("" + port, fields.get(1).getText());
            fields.get(2).setText("admin");
            fields.get(3).setText("secret");
            fields.get(4).setText("12");
            click(button(shell, "OK"));
        }, client::start);
        until(() -> client.getPrimaryWindow().isSessionActive(), "the session");
        // The device sees the port id and user name typed into the dialog, not values from the
        // arguments.
        awaitDevice(from, "login port=12 user=admin");
    }

    @Test
    void aRefusedLoginIsShownAndTheWindowGoes() {
        int from = deviceLog.size();
        // The client is created and started inside the opener because start blocks on the error
        // dialog; the opener then waits until the client ends.
        drive("Error", shell -> {
            assertTrue(find(shell, Label.class).stream().anyMatch(l -> l.getText().startsWith("Authentication failed.")));
            click(button(shell, "OK"));
        }, () -> {
            // -PASSWORD wrong comes before the default -PASSWORD secret, and the expected refusal
            // depends on the client using this earlier value.
            client = new KvmSessionClient(arguments("-PASSWORD", "wrong"));
            client.start();
            until(() -> display.isDisposed(), "the window to go");
        });
        awaitDevice(from, "login refused");
    }

    @Test
    void argumentsTakeSuffixesSslValuesAndSecretsFromTheEnvironment() throws Exception {
        // A child JVM is needed because environment variables can only be set for a new process;
        // it runs headless because nothing is shown.
        ProcessBuilder pb = new ProcessBuilder(java(), "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                PortArguments.class.getName(), "-HOST", "kx", "-PORT", "443", "-SSL", "Try", "-USERNAME", "u",
                "-PORT_INSTANCE_ID", "1", "-PORT_INSTANCE_ID_1", "2", "-SSL_1", "no", "-PASSWORD_1", "argument",
                "-PORT_INSTANCE_ID_3", "4");
        // Environment names are KXUST_ plus the argument name and the same suffix: the base port
        // reads KXUST_PASSWORD, while suffix _1 ignores KXUST_PASSWORD_1 because -PASSWORD_1 is
        // given.
        pb.environment().put("KXUST_PASSWORD", "environment");
        pb.environment().put("KXUST_PASSWORD_1", "environment 1");
        pb.environment().put("KXUST_SESSION_ID_1", "S-1");
        Process p = pb.start();
        // Bounds the wait, so a child that hangs fails the test instead of blocking it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // the password from the environment; an argument wins over it; a gap in the suffixes ends the list
        assertTrue(out.contains("port 1 kx:443 ssl=true password=environment session=null\n"), out);
        assertTrue(out.contains("port 2 kx:443 ssl=false password=argument session=S-1\n"), out);
        // Suffix _3 follows the missing _2, so port 4 is never collected.
        assertFalse(out.contains("port 4"), out);
    }

    /** KvmSessionClient's reading of its arguments, printed by a process of its own (it has environment variables). */
    public static final class PortArguments {
        public static void main(String[] args) {
            // A mutable list holding one state: collectPorts fills the first state and must add a
            // second one for suffix _1, as the parent's expected output shows.
            List<WindowState> states = new ArrayList<>(Collections.singletonList(new WindowState()));
            new KvmSessionClient(args).collectPorts(states);
            for (WindowState s : states) {
                System.out.println("port " + s.getTargetPortId() + " " + s.getHost() + ":" + s.getPort() + " ssl=" + s.isSsl()
                        + " password=" + s.getPassword() + " session=" + s.getSessionId());
            }
            // Ends the process at once without running shutdown hooks, so nothing started by
            // building the client can delay the exit the parent waits for.
            Runtime.getRuntime().halt(0);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The menus

    @Test
    void keyboardCommandsGoToTheDeviceAsTheirKeySequences() {
        // open returns only when every session is active and the device's settings have arrived.
        KvmSessionWindow window = open().getPrimaryWindow();
        // no keyboard macros in the EMULATED configuration: the two built-in commands only
        assertEquals(2, window.getSendKeysActions().size());
        int from = deviceLog.size();
        // Ctrl+Alt+Del is sent as VK_CONTROL 17, VK_ALT 18 and VK_DELETE 127 pressed in that order
        // and released in reverse.
        window.getSendCtrlAltDel().performIfEnabled();
        awaitDevice(from, "key 17 down", "key 18 down", "key 127 down", "key 127 up", "key 18 up", "key 17 up");
        from = deviceLog.size();
        // The second built-in command sends Alt (18) and Tab (9).
        window.getSendKeysActions().get(1).performIfEnabled();
        awaitDevice(from, "key 18 down", "key 9 down", "key 9 up", "key 18 up");
    }

    @Test
    void mouseMenuSynchronizesSwitchesModesAndCtrlAltMLeavesTheSingleCursorMode() throws Exception {
        KvmSessionWindow window = open().getPrimaryWindow();
        int from = deviceLog.size();
        window.getSyncMouseAction().performIfEnabled();
        window.getAbsoluteMouseAction().performIfEnabled();
        window.getAutomaticMouseAction().performIfEnabled();
        window.getStandardMouseAction().performIfEnabled();
        // awaitDevice also checks that the four mouse actions reached the device in the order they
        // were performed.
        awaitDevice(from, "mouse synchronized", "mouse mode absolute", "mouse mode automatic", "mouse mode standard");
        // Selects the mode through a menu item bound to the action, the same way the menus trigger
        // it.
        select(window.getSingleCursorModeAction(), window.getShell(), true);
        assertTrue(window.isSingleCursorMode());
        // The shortcut is dispatched to the AWT viewer, where the window's key handling sees it.
        pressInViewer(window, KeyEvent.VK_M);
        until(() -> !window.isSingleCursorMode(), "Ctrl+Alt+M to leave the single cursor mode");
    }

    @Test
    void viewMenuFitsScalesRetainsUndecoratesGoesFullScreenAndHidesTheCursor() throws Exception {
        KvmSessionWindow window = open().getPrimaryWindow();
        // The bounds right after open are the fitted size, used as the reference.
        Rectangle fitted = window.getShell().getBounds();
        window.getShell().setSize(500, 400);
        window.getFitToTargetAction().performIfEnabled();
        // Fit to target must restore exactly the fitted bounds after the shell was shrunk to 500 x
        // 400.
        assertEquals(fitted, window.getShell().getBounds());

        select(window.getScaleVideoAction(), window.getShell(), true);
        window.getShell().setSize(fitted.width / 2, fitted.height / 2);
        // Pumps events for 500 ms so the scaled picture is laid out before the click.
        long painted = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > painted, "the scaled picture");
        int from = deviceLog.size();
        click(window, 200, 100);
        // With the picture at half size, the click at 200,100 maps to about 400,200; matching only
        // the prefix pointer 4 allows for rounding.
        awaitDevice(from, "pointer 4"); // about 400,200 on the device: the picture is halved
        select(window.getScaleVideoAction(), window.getShell(), false);
        select(window.getRetainWindowSizeAction(), window.getShell(), true);
        assertTrue(window.isRetainSize());

        select(window.getWindowDecorationsAction(), window.getShell(), false);
        // Turning decorations off must leave the shell without SWT.TITLE, and the title then shows
        // as a label in the tool bar.
        until(() -> (window.getShell().getStyle() & SWT.TITLE) == 0, "an undecorated window");
        assertTrue(find(window.getShell(), Label.class).stream().anyMatch(l -> l.getText().equals("Server 7")),
                "the tool bar's title");

        // A push item bound to the action triggers full screen through its widget, as a menu or
        // tool bar button would.
        MenuItem fullScreenButton = new MenuItem(new Menu(window.getShell(), SWT.POP_UP), SWT.PUSH);
        window.getFullScreenAction().addWidget(fullScreenButton);
        fullScreenButton.notifyListeners(SWT.Selection, new Event());
        until(() -> window.getShell().getBounds().equals(window.getShell().getMonitor().getBounds()), "full screen");
        pressInViewer(window, KeyEvent.VK_F);
        // The width check assumes the monitor is wider than 1000 pixels and the restored window is
        // narrower.
        until(() -> !window.isFullScreen() && window.getShell().getBounds().width < 1000, "Ctrl+Alt+F to leave it");

        select(window.getHideMouseCursorAction(), window.getShell(), true);
        java.awt.Cursor cursor = window.getObmeVex().getViewer().getCursor();
        // A hidden cursor is a custom (blank) AWT cursor, not the default one.
        assertEquals(java.awt.Cursor.CUSTOM_CURSOR, cursor.getType(), "the blank cursor");
    }

    @Test
    void powerMenuReachesTheDeviceOnlyWithThePowerPermission() {
        // Power actions are enabled only because -POWER_PERMISSION yes is given.
        KvmSessionWindow window = open("-POWER_PERMISSION", "yes").getPrimaryWindow();
        assertTrue(window.getPowerAction().isEnabled());
        int from = deviceLog.size();
        window.getPowerOffAction().performIfEnabled();
        window.getPowerOnAction().performIfEnabled();
        window.getPowerCycleAction().performIfEnabled();
        awaitDevice(from, "power off, target is off", "power on, target is on", "power cycle");
        window.getConnectionInfo().setPowerPermission(FileTransferPermission.DENY);
        // refreshSession recomputes the enabled states from the connection info that was just set
        // to DENY.
        window.refreshSession();
        assertFalse(window.getPowerAction().isEnabled());
    }

    @Test
    void switchToTargetAsksForThePortAndSwitches() {
        KvmSessionWindow window = open().getPrimaryWindow();
        int from = deviceLog.size();
        drive("Switch to target", shell -> {
            find(shell, Text.class).get(0).setText("9");
            click(button(shell, "OK"));
        }, () -> window.getSwitchAction().performIfEnabled());
        // The switch counts only when the session is active again and the connection info holds
        // the new port id 9.
        until(() -> window.isSessionActive() && "9".equals(window.getConnectionInfo().getTargetPortId()), "the switch");
        awaitDevice(from, "login port=9");
    }

    @Test
    void aLostConnectionCountsDownReconnectsAndQuitEndsTheClient() throws Exception {
        KvmSessionWindow window = open().getPrimaryWindow();
        device.destroy();
        until(() -> shell("Disconnected") != null, "the reconnect dialog");
        assertTrue(find(shell("Disconnected"), Label.class).stream().anyMatch(l -> l.getText().contains("re-connect")));
        int from = deviceLog.size();
        runDevice();
        // 40 seconds instead of the default 20, to leave room for the countdown before the
        // reconnect.
        until(() -> window.isSessionActive(), 40000, "the reconnect after the countdown");
        awaitDevice(from, "login port=7");
        device.destroy();
        until(() -> shell("Disconnected") != null, "the reconnect dialog");
        // The second loss is answered with Quit, which must end the whole client.
        click(button(shell("Disconnected"), "Quit"));
        until(() -> display.isDisposed(), "the client to end");
    }

    @Test
    void twoMonitorsOpenTwoWindowsWithOneCursorModeAndCloseTogether() throws Exception {
        // The _1 arguments describe the second window: port 8, its name, monitor index and
        // position, location 300:200 and size 400x300.
        KvmSessionClient client = open("-NUMBER_MONITORS", "2", "-PORT_INSTANCE_ID_1", "8", "-PORT_NAME_1", "Monitor 2",
                "-MONITOR_INDEX_1", "1", "-MONITOR_POSITION_X_1", "1", "-LOCATION_1", "300:200", "-SIZE_1", "400x300");
        assertEquals(2, client.windows.size());
        KvmSessionWindow second = client.windows.get(1);
        assertEquals("Monitor 2", second.getShell().getText().trim());
        // The LOCATION_1 value 300:200 becomes the shell's location.
        assertEquals(new org.eclipse.swt.graphics.Point(300, 200), second.getShell().getLocation());
        assertTrue(client.getPrimaryWindow().isTopLeftMonitor() && !second.isTopLeftMonitor(), "USB devices on the top-left one");
        select(second.getSingleCursorModeAction(), second.getShell(), true);
        // Turning the mode on in the second window also turns it on in the primary one.
        assertTrue(client.getPrimaryWindow().isSingleCursorMode(), "single cursor mode across the windows");
        second.getShell().close();
        assertTrue(display.isDisposed(), "closing one closes both");

        // a layout with a monitor missing is refused with its message
        Process p = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"), KxUserStationClient.class.getName(),
                "-LOG_CONSOLE", "true", "-HOST", "127.0.0.1", "-PORT", "" + port, "-USERNAME", "admin", "-PASSWORD", "secret",
                "-PORT_INSTANCE_ID", "1", "-NUMBER_MONITORS", "2").redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The incomplete layout must make the process exit with code 1.
        assertEquals(1, p.exitValue(), out);
        assertTrue(out.contains("Cannot switch to multi-monitor port: Invalid number of monitors specified."), out);
    }

    // ---------------------------------------------------------------------------------------------
    // The dialogs

    @Test
    void connectionPropertiesApplyLiveSaveOnOkRestoreOnCancelResetAndShowTheInfo() throws Exception {
        KvmSessionWindow window = open().getPrimaryWindow();
        int from = deviceLog.size();
        drive("Connection Properties", shell -> {
            // The compression button labelled 8 applies at once: the device logs it before OK is
            // pressed.
            click(button(shell, "8"));
            awaitDevice(from, "command compression");
            click(button(shell, "OK"));
        }, () -> window.getSettingsAction().performIfEnabled());
        // OK saves the port's settings, so the connection speed stops being null.
        until(() -> savedSettings().getG3ConnectionSpeed() != null, "the settings saved for the port");

        // A one-element array lets the dialog script hand a value back out of its lambda.
        String[] lastEncoding = new String[1];
        drive("Connection Properties", shell -> {
            lastEncoding[0] = lastLine("encoding");
            click(button(shell, "1"));
            // Pressing another compression level must send a new encoding line while the dialog is
            // still open.
            until(() -> !lastLine("encoding").equals(lastEncoding[0]), "the live change");
            Button automatic = button(shell, "Automatic");
            automatic.setSelection(true);
            // click flips check buttons, so after setSelection(true) this turns Automatic off and
            // fires its listener.
            click(automatic); // off
            click(button(shell, "Reset to Defaults"));
            // Reset to Defaults turns Automatic back on, which disables the manual 4:2:2 option.
            assertTrue(automatic.getSelection() && !button(shell, "4:2:2").isEnabled());
            TableItem[] info = find(shell, Table.class).get(0).getItems();
            assertEquals("KVM Device", info[0].getText(1));
            assertEquals("127.0.0.1 : " + port, info[1].getText(1));
            // Info rows by index: 0 device type, 1 host and port, 8 the value 1, and 9 the screen
            // mode.
            assertEquals("1", info[8].getText(1));
            assertEquals("800 x 600 @ 60 Hz", info[9].getText(1));
            String time = info[7].getText(1);
            // Row 7 must change while the dialog is open, which shows the info table updates
            // itself.
            until(() -> !info[7].getText(1).equals(time), "the info to update while open");
            click(button(shell, "Cancel"));
        }, () -> window.getSettingsAction().performIfEnabled());
        // Cancel must send the device back the encoding it had before this dialog's live changes.
        until(() -> lastLine("encoding").equals(lastEncoding[0]), "the first values back on the device");
    }

    @Test
    void theFramesDecodedAndRenderedEachSecondReachTheInfoListeners() throws Exception {
        KvmSessionWindow window = open().getPrimaryWindow();
        // Index 0 keeps the highest decoded rate seen and index 1 the highest rendered rate, so a
        // later zero cannot hide an earlier report.
        int[] rates = new int[2];
        window.getObmeVex().addListener(new DeviceStateListenerAdapter() {
            @Override
            public void onDecodedFpsChanged(int fps) {
                rates[0] = Math.max(rates[0], fps);
            }

            @Override
            public void onRenderedFpsChanged(int fps) {
                rates[1] = Math.max(rates[1], fps);
            }
        });
        long end = System.currentTimeMillis() + 20000;
        // x runs 10, 20, … 700 and then wraps to 10 (700 % 700 + 10), so each click lands
        // somewhere new and the device has to draw a fresh frame.
        for (int x = 10; rates[0] == 0 || rates[1] == 0; x = x % 700 + 10) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for the frame rates");
            click(window, x, 100); // the device draws the pointer: a new frame to render
            long next = System.currentTimeMillis() + 100;
            // Pumps events for 100 ms between clicks, so rates can be reported while frames keep
            // arriving.
            until(() -> System.currentTimeMillis() > next, "the next frame");
        }
    }

    @Test
    void theDevicesOfferPicksThePageAndEachAppliesAndSaves() {
        KvmSessionWindow window = open().getPrimaryWindow();
        // The cast gives access to the settings flags that decide which page the dialog offers.
        BaseRemoteConsole device = (BaseRemoteConsole) window.getObmeVex();
        // The page follows what the device offers: compression first, then video quality once
        // compression is off, then the display page once quality is off too, and a separate
        // variant for VNC connections.
        assertTrue(ConnectionDialog.createFor(window) instanceof CompressionPanel);
        device.setCompressionSettings(false);
        assertTrue(ConnectionDialog.createFor(window) instanceof VideoQualityPanel);
        int from = deviceLog.size();
        drive("Connection Properties", shell -> {
            org.eclipse.swt.widgets.Scale mode = find(shell, org.eclipse.swt.widgets.Scale.class).get(0);
            mode.setSelection(mode.getMaximum());
            // setSelection fires no event on its own, so the Selection event is sent by hand to
            // apply the setting.
            mode.notifyListeners(SWT.Selection, new Event());
            awaitDevice(from, "encoding");
            click(button(shell, "OK"));
        }, () -> ConnectionDialog.createFor(window).open());
        until(() -> savedSettings().getG3ColorDepth() != null, "the video settings saved for the port");

        device.setQualitySettings(false);
        assertTrue(ConnectionDialog.createFor(window) instanceof DisplayPage);
        int from2 = deviceLog.size();
        drive("Connection Properties", shell -> {
            org.eclipse.swt.widgets.Combo speed = find(shell, org.eclipse.swt.widgets.Combo.class).get(0);
            // Picks the last connection speed in the list.
            speed.select(speed.getItemCount() - 1);
            speed.notifyListeners(SWT.Selection, new Event());
            awaitDevice(from2, "encoding");
            click(button(shell, "OK"));
        }, () -> ConnectionDialog.createFor(window).open());
        until(() -> savedSettings().getG2ConnectionSpeed() != null, "the media settings saved for the port");
        window.getObmeVex().enableAutoBandwidth();
        drive("Connection Properties", shell -> click(button(shell, "OK")), () -> ConnectionDialog.createFor(window).open());
        // With auto bandwidth on, OK saves the automatic speed the page shows, which clears the
        // stored connection speed.
        until(() -> savedSettings().getG2ConnectionSpeed() == null, "the auto speed the page shows saved for the port");

        window.getConnectionInfo().setConnectionType(ConnectionInfo.ConnectionType.VNC);
        assertTrue(ConnectionDialog.createFor(window) instanceof ConfigPanelVariant);
    }

    @Test
    void theAutoSenseButtonAndTheVideoSettingsSenseCalibrateSlideResetAndSaveOrCancel() {
        KvmSessionWindow window = open().getPrimaryWindow();
        int beforeButton = deviceLog.size();
        window.getAutoSenseVideoAction().performIfEnabled();
        // The toolbar auto-sense action sends the same command 3 as the dialog's Auto Sense
        // button.
        awaitDevice(beforeButton, "command video 3");
        int from = deviceLog.size();
        drive("Video Settings", shell -> {
            // The noise spinner is found through its label's parent, because there may be several
            // spinners in the dialog.
            Label noiseLabel = find(shell, Label.class).stream().filter(l -> l.getText().equals("Noise Filter:")).findFirst().get();
            Spinner noise = find(noiseLabel.getParent(), Spinner.class).get(0);
            noise.setSelection(5);
            noise.notifyListeners(SWT.Selection, new Event());
            // The spinner change is sent live as setting 11 with value 5.
            awaitDevice(from, "command video_setting_11 5");
            click(button(shell, "Auto Sense Video Settings"));
            click(button(shell, "Calibrate Color"));
            click(button(shell, "Clear Video Settings Cache"));
            // Auto sense, calibrate and clear cache send commands 3, 4 and 5, in that order.
            awaitDevice(from, "command video 3", "command video 4", "command video 5");
            click(button(shell, "Save"));
        }, () -> window.getVideoSettingsAction().performIfEnabled());
        // Save closes the dialog with command 1 and Cancel with command 2.
        awaitDevice(from, "command video 1");
        drive("Video Settings", shell -> click(button(shell, "Cancel")), () -> window.getVideoSettingsAction().performIfEnabled());
        awaitDevice(from, "command video 2");
    }

    @Test
    void externalDeviceTurnsOnOffAndBlinksWithAnIntervalOf1To10() {
        KvmSessionWindow window = open().getPrimaryWindow();
        int from = deviceLog.size();
        drive("External Device Settings", shell -> {
            click(button(shell, "On"));
            awaitDevice(from, "external device mode 1");
            click(button(shell, "Off"));
            awaitDevice(from, "external device mode 0");
            // The dialog's state label must follow the device back to Off.
            until(() -> find(shell, Label.class).get(0).getText().endsWith("State: Off"), "the device's state in the dialog");
            Button blink = button(shell, "Blink External Device");
            blink.setSelection(true);
            button(shell, "Turn External Device On/Off").setSelection(false);
            // click flips only CHECK and TOGGLE buttons; for other styles the selections set above
            // are what the listener sees.
            click(blink);
            Text interval = find(shell, Text.class).get(0);
            interval.setText("11");
            // Interval 11 is out of range, so Apply opens a message box with the same title;
            // shell() returns the newest one, so the nested script acts on the message and not on
            // the dialog.
            drive("External Device Settings", message -> {
                assertTrue(find(message, Label.class).stream().anyMatch(l -> l.getText().contains("between 1 to 10")));
                click(button(message, "OK"));
            }, () -> click(button(shell, "Apply")));
            interval.setText("4");
            click(button(shell, "OK"));
        }, () -> window.getExternalDeviceAction().performIfEnabled());
        // After the valid interval 4 and OK, the device receives blink mode 2 with that interval.
        awaitDevice(from, "external device mode 2 interval 4");
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    static PortSettings savedSettings() {
        try {
            // Wraps the checked exception so the method can be used inside until conditions.
            return RpcFactory.getInstance().getConfig().getPortSettings(SETTINGS_ID);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String java() {
        // The child processes run on the same Java runtime as the tests.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /** The device stand-in in a process of its own; its output lines go to deviceLog. */
    static void runDevice() throws Exception {
        device = new ProcessBuilder(java(), "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                KvmDevice.class.getName(), "--port", "" + port, "--user", "admin", "--password", "secret", "--port-name", "Srv")
                .redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(device.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Blocks the caller until the listening line appears; lines printed before it are not
        // logged.
        while ((line = r.readLine()) != null && !line.contains("listening")) {
            // until it listens
        }
        // Daemon thread that logs the rest of the output, so it never keeps the test JVM alive; it
        // stops when the stream ends.
        Thread reader = new Thread(() -> {
            try {
                String l;
                while ((l = r.readLine()) != null) {
                    deviceLog.add(l);
                }
            } catch (java.io.IOException ignored) {
                // the device ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static String[] arguments(String... first) {
        // The caller's arguments go first, ahead of the defaults: port 7 named Server 7 with
        // control permission.
        List<String> args = new ArrayList<>(Arrays.asList(first));
        args.addAll(Arrays.asList("-HOST", "127.0.0.1", "-PORT", "" + port, "-SSL", "no", "-USERNAME", "admin",
                "-PASSWORD", "secret", "-PORT_INSTANCE_ID", "7", "-PORT_NAME", "Server 7", "-PORT_DATABASE_ID", SETTINGS_ID,
                "-KVM_PERMISSION", "control"));
        return args.toArray(new String[0]);
    }

    /** KvmSessionClient started with the arguments (before the usual ones), once all its sessions run. */
    KvmSessionClient open(String... first) {
        client = new KvmSessionClient(arguments(first));
        client.start();
        // Waiting for the auto-sense action to become enabled shows the device's settings have
        // arrived, not just that the session is open.
        until(() -> client.windows.stream().allMatch(w -> w.isSessionActive() && w.getObmeVex().getSession() != null
                && w.getAutoSenseVideoAction().isEnabled()), "the sessions with the device's settings");
        return client;
    }

    static boolean isStandInBlue(Color c) {
        return c.getBlue() > 150 && c.getRed() < 60;
    }

    /** Runs the SWT event loop until the condition holds. */
    static void until(BooleanSupplier done, String what) {
        until(done, 20000, what);
    }

    static void until(BooleanSupplier done, long millis, String what) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            // readAndDispatch returns false when no event is pending, and there is no loop to pump
            // once the display is disposed; a 10 ms sleep then keeps the wait from spinning while
            // other threads change the condition.
            if (display.isDisposed() || !display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Waits for the lines (in this order) in the device's output from the given line on. */
    static void awaitDevice(int from, String... texts) {
        try {
            awaitDevice0(from, texts);
        } catch (AssertionError e) {
            // Adds the last device lines (at most 10, none before from) to the failure message.
            throw new AssertionError(e.getMessage() + "; device: " + deviceLog.subList(Math.max(from, deviceLog.size() - 10), deviceLog.size()));
        }
    }

    static void awaitDevice0(int from, String... texts) {
        until(() -> {
            // Scans in order: each text is searched from just after the previous match. For log a,
            // x, b and texts a, b: a matches at 0, b is found from 1 at 2, and 2 < 3 means
            // success; without b the scan reaches 3 and fails.
            int at = from;
            for (String text : texts) {
                while (at < deviceLog.size() && !deviceLog.get(at).contains(text)) {
                    at++;
                }
                if (at++ >= deviceLog.size()) {
                    return false;
                }
            }
            return true;
        }, "the device to log " + Arrays.toString(texts));
    }

    static String lastLine(String text) {
        // Searches from the newest line backwards, and returns an empty string when nothing
        // matches.
        for (int i = deviceLog.size() - 1; i >= 0; i--) {
            if (deviceLog.get(i).contains(text)) {
                return deviceLog.get(i);
            }
        }
        return "";
    }

    /** Runs the script on the dialog of that title once it shows, while open runs (and blocks). */
    static void drive(String title, Consumer<Shell> script, Runnable open) {
        // One-element arrays let the poll runnable report back to this method.
        Throwable[] failure = {null};
        boolean[] done = {false};
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                Shell shell = shell(title);
                if (shell == null) {
                    // Polls every 50 ms until the dialog shows.
                    display.timerExec(50, this);
                } else {
                    // as a user would, after the dialog has filled itself in
                    display.timerExec(300, () -> run(shell));
                }
            }

            // A failure is kept and the shell disposed so the blocked open call returns; done is
            // set either way so the wait below ends.
            void run(Shell shell) {
                try {
                    script.accept(shell);
                } catch (Throwable t) {
                    failure[0] = t;
                    if (!shell.isDisposed()) {
                        shell.dispose();
                    }
                }
                done[0] = true;
            }
        };
        // Scheduled before open runs, because open blocks inside the dialog's own event loop,
        // where timerExec runnables still fire.
        display.timerExec(50, poll);
        // a dialog the script did not expect would block the test: everything closes after a while
        display.timerExec(30000, () -> {
            if (!done[0]) {
                for (Shell s : display.getShells()) {
                    s.dispose();
                }
            }
        });
        open.run();
        // Also covers dialogs whose open returns without blocking.
        until(() -> done[0], title);
        if (failure[0] != null) {
            // Rethrows the script's failure on the test thread, where JUnit reports it.
            throw new AssertionError(failure[0]);
        }
    }

    /** The newest visible shell of that title (a dialog's message box may share its title). */
    static Shell shell(String title) {
        Shell found = null;
        for (Shell s : display.getShells()) {
            if (s.isVisible() && s.getText().trim().equals(title)) {
                found = s;
            }
        }
        return found;
    }

    /**
     * Depth-first: a control is listed before its descendants, which the tests rely on when they
     * pick controls by index.
     */
    static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Composite) {
                found.addAll(find((Composite) c, type));
            }
        }
        return found;
    }

    static Button button(Shell shell, String text) {
        // First button with exactly that text; a missing one fails the test with its name.
        return find(shell, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }

    static void click(Button button) {
        // notifyListeners does not change the selection, so check and toggle buttons are flipped
        // first, as a real click would do.
        if ((button.getStyle() & (SWT.CHECK | SWT.TOGGLE)) != 0) {
            button.setSelection(!button.getSelection());
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** A check item bound to the action, as the menus bind theirs, set and selected. */
    static void select(WidgetActionBase action, Shell shell, boolean on) {
        // A temporary check item in a pop-up menu is bound to the action and removed again after
        // the event.
        MenuItem item = new MenuItem(new Menu(shell, SWT.POP_UP), SWT.CHECK);
        action.addWidget(item);
        item.setSelection(on);
        item.notifyListeners(SWT.Selection, new Event());
        action.removeWidget(item);
    }

    /** Ctrl+Alt and the key, pressed in the viewer. */
    static void pressInViewer(KvmSessionWindow window, int key) throws Exception {
        Component viewer = window.getObmeVex().getViewer();
        // invokeAndWait delivers the key on the AWT event thread and returns once it has been
        // handled; no character is attached.
        SwingUtilities.invokeAndWait(() -> viewer.dispatchEvent(new KeyEvent(viewer, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED)));
    }

    /** A click of the left button at a point of the viewer. */
    static void click(KvmSessionWindow window, int x, int y) throws Exception {
        Component viewer = window.getObmeVex().getViewer();
        // Press and then release, each handled on the AWT event thread with a click count of 1.
        for (int id : new int[] {java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED}) {
            SwingUtilities.invokeAndWait(() -> viewer.dispatchEvent(new java.awt.event.MouseEvent(viewer, id,
                    System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, java.awt.event.MouseEvent.BUTTON1)));
        }
    }

    /**
     * Listener calls of the libraries reach the SWT thread, as in the program, whose client
     * installs this dispatcher first thing; other tests in this JVM may have fixed another one.
     */
    static void useDispatcherOf(Display display) throws Exception {
        java.lang.reflect.Field current = Dispatcher.class.getDeclaredField("current");
        java.lang.reflect.Field installed = DisplayDispatcher.class.getDeclaredField("display");
        current.setAccessible(true);
        installed.setAccessible(true);
        // Resets both static fields through reflection, so DisplayDispatcher.install starts from
        // nothing; with a null display the fields are only cleared.
        current.set(null, null);
        installed.set(null, null);
        if (display != null) {
            DisplayDispatcher.install(display);
        }
    }
}
