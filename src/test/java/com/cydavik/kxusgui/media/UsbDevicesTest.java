package com.cydavik.kxusgui.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cydavik.kxusgui.app.layout.DisplayDispatcher;
import com.cydavik.kxusgui.app.layout.UiUtils;
import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.window.WindowState;

import nn.pp.loader.Dispatcher;
import nn.pp.obmevex.permission.ClipboardPermission;
import nn.pp.obmevex.permission.InputPermission;
import standin.KvmDevice;

/**
 * The USB devices page of a session window against the device stand-in (a process of its own):
 * each job through the page's buttons and the dialogs they open, checked on the page and in the
 * device's log of what reached it. The stand-in drive (a FAT image), reader and sound card are
 * switched on by their settings; the ISO image lies under /run/media, where the client looks.
 */
class UsbDevicesTest {
    static final String PAGE = "External Devices";
    static Display display;
    static final List<Process> devices = new ArrayList<>();
    static int port;
    static final List<String> deviceLog = new CopyOnWriteArrayList<>();
    static Path stick;
    static Path mediaFolder;
    static boolean madeRunMedia;
    KvmSessionWindow window;
    int devicePort = port;
    boolean ssl;

    interface Script {
        void run(Shell shell) throws Exception;
    }

    @BeforeAll
    static void start() throws Exception {
        port = startDevice();

        byte[] disk = new byte[512 * 64];
        byte[] boot = "\u00eb<\u0090MSDOS5.0".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(boot, 0, disk, 0, boot.length);
        System.arraycopy("STICK_TEST FAT16   ".getBytes(StandardCharsets.US_ASCII), 0, disk, 43, 19);
        disk[510] = 0x55;
        disk[511] = (byte) 0xAA;
        stick = Files.createTempFile("stick", ".img");
        Files.write(stick, disk);
        byte[] image = new byte[18 * 2048];
        byte[] descriptor = "\u0001CD001\u0001".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(descriptor, 0, image, 16 * 2048, descriptor.length);
        System.arraycopy("TEST_DISC".getBytes(StandardCharsets.US_ASCII), 0, image, 16 * 2048 + 40, 9);
        madeRunMedia = !Files.isDirectory(Paths.get("/run/media"));
        mediaFolder = Paths.get("/run/media", "usbtest" + ProcessHandle.current().pid());
        Files.createDirectories(mediaFolder.resolve("DISC"));
        Files.write(mediaFolder.resolve("DISC/usbtest.iso"), image);

        System.setProperty("standin.drives", stick.toString());
        System.setProperty("standin.readers", "Test Reader");
        System.setProperty("standin.soundcard", "true");
        display = Display.getDefault();
        useDispatcherOf(display);
    }

    @AfterEach
    void closeWindow() {
        if (window != null && !window.getShell().isDisposed()) {
            window.close();
        }
        pump(300);
    }

    /** A device stand-in with the session id S-1 and the options, logging to deviceLog; its port. */
    static int startDevice(String... options) throws Exception {
        int free;
        try (ServerSocket s = new ServerSocket(0)) {
            free = s.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                KvmDevice.class.getName(), "--port", String.valueOf(free), "--session-id", "S-1"));
        command.addAll(Arrays.asList(options));
        Process device = new ProcessBuilder(command).redirectErrorStream(true).start();
        devices.add(device);
        BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
        for (String line; (line = out.readLine()) != null && !line.contains("listening");) {
            // wait until the device listens
        }
        Thread reader = new Thread(() -> out.lines().forEach(deviceLog::add));
        reader.setDaemon(true);
        reader.start();
        return free;
    }

    @AfterAll
    static void stop() throws Exception {
        devices.forEach(Process::destroy);
        Files.delete(stick);
        try (Stream<Path> files = Files.walk(madeRunMedia ? mediaFolder.getParent() : mediaFolder)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        useDispatcherOf(null);
        display.dispose();
    }

    @Test
    void everyIsoImageOfAFullMediaFolderIsFound() throws Exception {
        Path many = Files.createDirectories(mediaFolder.resolve("MANY"));
        try {
            for (int i = 0; i < 1500; i++) {
                Files.createFile(many.resolve("an-image-with-a-long-name-" + i + ".iso"));
            }
            List<String> found = assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> UiUtils.findIsoFiles(Logger.getLogger("test")));
            assertEquals(1500, found.stream().filter(f -> f.contains("/MANY/")).count());
        } finally {
            try (Stream<Path> files = Files.walk(many)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    @Test
    void aDriveIsConnectedReadOnlyListedAndDisconnectedAfterAsking() {
        open(settings("stick"), ClipboardPermission.READONLY);
        int mark = deviceLog.size();
        onPage(page -> {
            drive("Connect Mass Storage Device", UsbDevicesTest::searched, dialog -> {
                selectStick(dialog);
                assertFalse(button(dialog, "Read-Write").isEnabled(), "read-write needs the READWRITE permission");
                click(button(dialog, "OK"));
            }, () -> click(button(page, "Mass Storage Device ...")));
            assertTrue(lists(page, "Mass Storage Device "));
            awaitLog(mark, "FAT volume 'STICK_TEST'");
            assertTrue(logged(mark, "mass storage '" + stick) && logged(mark, "read-only"), deviceLog.toString());
            assertFalse(logged(mark, "KVM session -1"), "the channel logs in with the KVM session's id");
            Button connect = button(page, "Mass Storage Device ...");
            assertFalse(connect.isEnabled());
            assertEquals("There is already a Virtual Media device connected.", connect.getToolTipText());
            drive("Do you really want to disconnect", ask -> click(button(ask, "Yes")),
                    () -> click(button(page, "Disconnect")));
            awaitLog(mark, "slot 0 disconnected by the client");
            assertFalse(lists(page, "Mass Storage Device "));
        });
    }

    @Test
    void eachDeviceTakesAFreeSlotOrItsButtonSaysItWaitsForUsbResources() {
        open(settings("slots"), ClipboardPermission.READWRITE);
        int mark = deviceLog.size();
        onPage(page -> {
            connectStick(page);
            connectAudio(page);
            connectReader(page);
            waitsForUsb(button(page, "CD-ROM Device / ISO File ..."));
            drive("Do you really want to disconnect", ask -> click(button(ask, "Yes")),
                    () -> click(button(page, "Disconnect"))); // the first device: the drive in slot 0
            awaitLog(mark, "slot 0 disconnected by the client");

            int cdRom = deviceLog.size();
            drive("Connect CD-ROM Device / ISO File",
                    dialog -> !find(dialog, Combo.class).get(0).getItem(0).startsWith("Searching"), dialog -> {
                select(button(dialog, "CD-ROM Drive:"), false);
                select(button(dialog, "ISO Image:"), true);
                drive("Local ISO Image", chooser -> find(chooser, org.eclipse.swt.widgets.List.class).get(0).isEnabled(),
                        chooser -> {
                    org.eclipse.swt.widgets.List files = find(chooser, org.eclipse.swt.widgets.List.class).get(0);
                    files.setSelection(Arrays.asList(files.getItems()).indexOf("DISC/usbtest.iso on " + mediaFolder.getFileName()));
                    files.notifyListeners(SWT.Selection, new Event());
                    click(button(chooser, "OK"));
                }, () -> click(button(dialog, "Browse ...")));
                click(button(dialog, "OK"));
            }, () -> click(button(page, "CD-ROM Device / ISO File ...")));
            assertTrue(lists(page, "ISO Image " + mediaFolder));
            awaitLog(cdRom, "ISO 9660 volume 'TEST_DISC'");
            waitsForUsb(button(page, "Mass Storage Device ..."));
            drive("Do you really want to disconnect", ask -> click(button(ask, "Yes")),
                    () -> click(button(page, "Disconnect"))); // the ISO image, now in slot 0
            awaitLog(cdRom, "slot 0 disconnected by the client");
            assertFalse(lists(page, "ISO Image "));
        });
    }

    @Test
    void overTlsTheDriveAudioAndReaderChannelsTrustTheDeviceAsTheSessionDoes() throws Exception {
        devicePort = startDevice("--tls");
        ssl = true;
        open(settings("tls"), ClipboardPermission.READWRITE);
        int mark = deviceLog.size();
        onPage(page -> {
            connectStick(page);
            connectAudio(page);
            connectReader(page);
        });
        awaitLog(mark, "FAT volume 'STICK_TEST'");
        awaitLog(mark, "audio connected");
        awaitLog(mark, "smart card answered 9000");
    }

    @Test
    void theDevicesOwnIsoMountIsListedAndUnmountedOnTheDeviceAfterAsking() throws Exception {
        devicePort = startDevice("--iso", "/images/install.iso");
        open(settings("mount"), ClipboardPermission.READWRITE);
        int mark = deviceLog.size();
        onPage(page -> {
            assertTrue(lists(page, "ISO Image /images/install.iso"));
            drive("Do you really want to disconnect", ask -> click(button(ask, "Yes")),
                    () -> click(button(page, "Disconnect")));
            awaitLog(mark, "property iso_mount=0:0");
            await(() -> lists(page, "There are currently no devices connected."), "the mount to go");
        });
    }

    @Test
    void theConnectButtonsSayWhyTheyAreDisabledAndNoInputGoesWhenThePermissionsDeny() throws Exception {
        open(settings("deny"), InputPermission.VIEW, ClipboardPermission.DENY);
        onPage(page -> {
            for (String name : new String[] {"Audio Device ...", "Mass Storage Device ...", "CD-ROM Device / ISO File ...",
                    "SmartCard Reader ..."}) {
                Button connect = button(page, name);
                assertFalse(connect.isEnabled(), name);
                assertTrue(connect.getToolTipText().contains("Port Server 1 denied"), connect.getToolTipText());
            }
        });
        // without the control permission, neither keys nor the pointer reach the device
        int mark = deviceLog.size();
        Component viewer = window.getObmeVex().getViewer();
        SwingUtilities.invokeAndWait(() -> {
            viewer.dispatchEvent(new KeyEvent(viewer, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_X, 'x'));
            viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        pump(1000);
        assertFalse(logged(mark, "key ") || logged(mark, "pointer "), deviceLog.toString());
    }

    @Test
    void aUsbProfileChosenOnThePageIsAppliedOnTheDeviceAndTheHelpPageOpens() {
        open(settings("profiles"), ClipboardPermission.READWRITE);
        int mark = deviceLog.size();
        onPage(page -> {
            Combo profiles = find(page, Combo.class).get(0);
            profiles.select(Arrays.asList(profiles.getItems()).indexOf("BIOS"));
            profiles.notifyListeners(SWT.Selection, new Event());
            click(button(page, "Apply"));
            awaitLog(mark, "command usb_profile 2");
            await(() -> "BIOS".equals(profiles.getItem(0)), "the device's active profile on top");
            drive("USB Profile Help", help -> find(help, Browser.class).get(0).getText().contains("Active USB Profile"),
                    help -> click(button(help, "Close")), () -> click(button(page, "Help ...")));
        });
    }

    @Test
    void audioRunsBothWaysIsSavedToConnectAtTheNextStartAndDisconnectsAfterAsking() {
        String settings = settings("audio");
        open(settings, ClipboardPermission.READWRITE);
        int mark = deviceLog.size();
        onPage(page -> {
            drive("Connect Audio Device", UsbDevicesTest::searched, dialog -> {
                select(button(dialog, "Connect Playback Device (Speaker / Headphones)"), true);
                select(button(dialog, "Connect Capture Device (Microphone)"), true);
                for (Button auto : find(dialog, Button.class)) {
                    if ("Automatically Connect at Startup".equals(auto.getText())) {
                        select(auto, true);
                    }
                }
                click(button(dialog, "OK"));
            }, () -> click(button(page, "Audio Device ...")));
            assertTrue(lists(page, "Audio (Speaker and Microphone)"));
        });
        awaitLog(mark, "audio capture: first frame");
        window.close();
        awaitLog(mark, "audio closed by the client");

        int restart = deviceLog.size();
        open(settings, ClipboardPermission.READWRITE);
        awaitLog(restart, "audio connected");
        onPage(page -> {
            await(() -> lists(page, "Audio (Speaker and Microphone)"), "the audio slot");
            drive("Do you really want to disconnect", ask -> click(button(ask, "Yes")),
                    () -> click(button(page, "Disconnect")));
            awaitLog(restart, "audio closed by the client");
            await(() -> !lists(page, "Audio ("), "the audio slot to go");
        });
    }

    @Test
    void aReaderIsConnectedItsCardReinsertedItIsPreferredAtTheNextStartAndUnmountedAfterAsking() {
        String settings = settings("reader");
        open(settings, ClipboardPermission.READWRITE);
        int mark = deviceLog.size();
        onPage(page -> {
            connectReader(page);
            awaitLog(mark, "smart card answered 9000");
            click(button(page, "Remove / Reinsert Card"));
            awaitLog(mark, "smart card removed");
            await(() -> deviceLog.stream().skip(mark).filter(l -> l.contains("answered 9000"))
                    .count() >= 2, "the card offered again");
        });
        window.close();
        awaitLog(mark, "smart card session closed by the client");

        int restart = deviceLog.size();
        open(settings, ClipboardPermission.READWRITE);
        awaitLog(restart, "smart card login reader 'Test Reader'");
        onPage(page -> {
            await(() -> lists(page, "SmartCard Reader Test Reader"), "the reader's slot");
            drive("Do you really want to disconnect", ask -> click(button(ask, "Yes")),
                    () -> click(button(page, "Unmount")));
            awaitLog(restart, "smart card session closed by the client");
            await(() -> !lists(page, "SmartCard Reader "), "the reader's slot to go");
        });
    }

    @Test
    void channelLoginsTheDeviceRefusesLeaveTheSlotsFreeAndSayWhy() {
        open(settings("refused"), ClipboardPermission.READWRITE);
        window.getConnectionInfo().setSessionId("expired");
        int mark = deviceLog.size();
        onPage(page -> {
            drive("Connect Mass Storage Device", UsbDevicesTest::searched, dialog -> {
                selectStick(dialog);
                refused(button(dialog, "OK"));
                click(button(dialog, "Cancel"));
            }, () -> click(button(page, "Mass Storage Device ...")));
            drive("Connect SmartCard Reader", UsbDevicesTest::searched, dialog -> {
                refused(button(dialog, "OK"));
                click(button(dialog, "Cancel"));
            }, () -> click(button(page, "SmartCard Reader ...")));
            drive("Connect Audio Device", UsbDevicesTest::searched, dialog -> {
                refused(button(dialog, "OK"));
                click(button(dialog, "Cancel"));
            }, () -> click(button(page, "Audio Device ...")));
            assertTrue(lists(page, "There are currently no devices connected."));
        });
        awaitLog(mark, "virtual media login session=expired, refused");
        awaitLog(mark, "session key, refused");
        awaitLog(mark, "audio login session=expired, refused");
    }

    /** OK connects; the device refuses the login, and the message says so. */
    static void refused(Button ok) {
        drive("Authentication failed", message -> click(button(message, "OK")), () -> click(ok));
    }

    /** The dialog has searched the drives, readers or sound card when its list or OK is enabled. */
    static boolean searched(Shell dialog) {
        return find(dialog, Combo.class).get(0).isEnabled() || button(dialog, "OK").isEnabled();
    }

    static void selectStick(Shell dialog) {
        Combo drives = find(dialog, Combo.class).get(0);
        for (int i = 0; i < drives.getItemCount(); i++) {
            if (drives.getItem(i).startsWith(stick.toString())) {
                drives.select(i);
            }
        }
    }

    static void connectStick(Shell page) {
        drive("Connect Mass Storage Device", UsbDevicesTest::searched, dialog -> {
            selectStick(dialog);
            connectWith(dialog);
        }, () -> click(button(page, "Mass Storage Device ...")));
        assertTrue(lists(page, "Mass Storage Device "));
    }

    /** Connects the speaker. */
    static void connectAudio(Shell page) {
        drive("Connect Audio Device", UsbDevicesTest::searched, UsbDevicesTest::connectWith,
                () -> click(button(page, "Audio Device ...")));
        assertTrue(lists(page, "Audio (Speaker)"));
    }

    /** The button is disabled: the device's USB slots are taken. */
    static void waitsForUsb(Button connect) {
        assertFalse(connect.isEnabled());
        assertTrue(connect.getToolTipText().contains("requires USB resources"), connect.getToolTipText());
    }

    /**
     * Clicks OK of a connect dialog. An error shown in place of connecting, which would hold the
     * test in its event loop, is closed and fails the test.
     */
    static void connectWith(Shell dialog) {
        String[] error = {null};
        Runnable[] watch = {null};
        watch[0] = () -> {
            for (Shell shell : display.getShells()) {
                for (Label label : find(shell, Label.class)) {
                    if (label.getText().startsWith("Cannot start")) {
                        error[0] = label.getText();
                    }
                }
                if (error[0] != null) {
                    shell.dispose();
                    return;
                }
            }
            if (!dialog.isDisposed()) {
                display.timerExec(100, watch[0]);
            }
        };
        display.timerExec(100, watch[0]);
        click(button(dialog, "OK"));
        assertEquals(null, error[0]);
    }

    static void connectReader(Shell page) {
        drive("Connect SmartCard Reader", UsbDevicesTest::searched, dialog -> {
            Combo readers = find(dialog, Combo.class).get(0);
            readers.select(Arrays.asList(readers.getItems()).indexOf("Test Reader"));
            connectWith(dialog);
        }, () -> click(button(page, "SmartCard Reader ...")));
        assertTrue(lists(page, "SmartCard Reader Test Reader"));
    }

    /** A name for the port settings that no earlier run has saved settings under. */
    static String settings(String name) {
        return "usbtest-" + name + "-" + System.nanoTime();
    }

    /** The session window of port 1 with the session id, its port settings saved under settingsId. */
    void open(String settingsId, ClipboardPermission vmPermission) {
        open(settingsId, InputPermission.CONTROL, vmPermission);
    }

    void open(String settingsId, InputPermission kvmPermission, ClipboardPermission vmPermission) {
        WindowState state = new WindowState();
        state.setHost("127.0.0.1");
        state.setPort(devicePort);
        state.setSsl(ssl);
        state.setSessionId("S-1");
        state.setTargetPortId("1");
        state.setTargetPortDatabaseId(settingsId);
        state.setPortName("Server 1");
        state.setKvmPermission(kvmPermission);
        state.setVmPermission(vmPermission);
        state.setVmPortType(true);
        window = new KvmSessionWindow(display, null, state, Logger.getLogger("test"));
        window.runSession();
        await(() -> window.isSessionActive() && (window.getVirtualMediaState().isRecoverable()
                || window.getVirtualMediaState().hasRecoveryFlag()), "the session and its USB slots");
    }

    /** Opens the window's USB devices page and runs the script on it. */
    void onPage(Script script) {
        drive(PAGE, script, () -> window.getUsbDevicesAction().performIfEnabled());
    }

    /**
     * Runs open, which blocks in a dialog's event loop, and meanwhile the script on the newest shell
     * titled or saying text, found by a timer that runs in whatever event loop is innermost; the
     * shell is closed after the script, and a failure is rethrown.
     */
    static void drive(String text, Script script, Runnable open) {
        drive(text, shell -> true, script, open);
    }

    /**
     * As drive, but the script starts once ready holds on the shell: a dialog filling itself in
     * the background runs an event loop of its own, below which the script must not wait.
     */
    static void drive(String text, Predicate<Shell> ready, Script script, Runnable open) {
        Throwable[] failure = {null};
        boolean[] done = {false};
        long end = System.currentTimeMillis() + 20000;
        Runnable[] poll = {null};
        poll[0] = () -> {
            Shell shell = null;
            for (Shell s : display.getShells()) {
                if (!s.isDisposed() && s.isVisible() && (text.equals(s.getText())
                        || find(s, Label.class).stream().anyMatch(l -> l.getText().contains(text)))) {
                    shell = s;
                }
            }
            if ((shell == null || !ready.test(shell)) && System.currentTimeMillis() < end) {
                display.timerExec(50, poll[0]);
                return;
            }
            try {
                if (shell == null || !ready.test(shell)) {
                    throw new AssertionError("no window with " + text + " ready");
                }
                script.run(shell);
            } catch (Throwable t) {
                failure[0] = t;
                // whatever dialog is open goes, so that open returns
                Shell[] shells = display.getShells();
                shell = shell != null ? shell : shells[shells.length - 1];
            } finally {
                if (shell != null && !shell.isDisposed() && shell.getParent() != null) {
                    shell.dispose();
                }
                done[0] = true;
            }
        };
        display.timerExec(50, poll[0]);
        open.run();
        await(() -> done[0], text);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static boolean lists(Shell page, String text) {
        return find(page, Label.class).stream().anyMatch(l -> l.getText().startsWith(text));
    }

    static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof ExpandBar) {
                for (ExpandItem item : ((ExpandBar) child).getItems()) {
                    found.addAll(find((Composite) item.getControl(), type));
                }
            } else if (child instanceof Composite) {
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }

    static Button button(Composite parent, String text) {
        return find(parent, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }

    static void click(Button button) {
        assertTrue(button.isEnabled(), button.getText() + " is enabled, not: " + button.getToolTipText());
        button.notifyListeners(SWT.Selection, new Event());
    }

    static void select(Button box, boolean selected) {
        box.setSelection(selected);
        box.notifyListeners(SWT.Selection, new Event());
    }

    static boolean logged(int from, String text) {
        return deviceLog.stream().skip(from).anyMatch(l -> l.contains(text));
    }

    static void awaitLog(int from, String text) {
        await(() -> logged(from, text), "the device to log " + text);
    }

    static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; device log: " + deviceLog);
            }
            if (!display.readAndDispatch()) {
                pause();
            }
        }
    }

    static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                pause();
            }
        }
    }

    static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Listener calls of the libraries reach the SWT thread, as in the program, whose client installs
     * this dispatcher first thing; other tests in this JVM may have fixed another one already.
     */
    static void useDispatcherOf(Display display) throws Exception {
        java.lang.reflect.Field current = Dispatcher.class.getDeclaredField("current");
        java.lang.reflect.Field installed = DisplayDispatcher.class.getDeclaredField("display");
        current.setAccessible(true);
        installed.setAccessible(true);
        current.set(null, null);
        installed.set(null, null);
        if (display != null) {
            DisplayDispatcher.install(display);
        }
    }
}
