package com.cydavik.kxusgui.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cydavik.kxusgui.app.widgets.ImageCanvas;
import com.cydavik.kxusgui.model.ScanConfig;

import nn.pp.scan.status.ScanState;
import standin.KvmDevice;

/**
 * The port scanner window in EMULATED mode, its demo devices pointed at a device stand-in on this
 * machine: panel 0..4 are the ports 1, 2, 7, 17 of the KX3 (ids P_000d5d0d06d8_0, _1, _6, _16)
 * and the port of the KX2-101, which allows no KVM session and is never scanned.
 */
class PortScannerWindowTest {
    /**
     * Shared by every test and by the static helpers, and disposed only in `stopDevice`.
     */
    static Display display;
    static Process device;
    /** The port ids the device was asked to log into, with the time of each login. */
    static final List<String> logins = new ArrayList<>();
    /**
     * Runs parallel to `logins`: entry i of both lists is the same login, and both are appended
     * together under the `logins` lock.
     */
    static final List<Long> loginTimes = new ArrayList<>();
    /**
     * The window from the latest `open` call, closed by `closeWindow` if a test left it open.
     */
    PortScannerWindow window;

    @BeforeAll
    static void startDevice() throws Exception {
        display = Display.getDefault();
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Uses the running JVM's own binary and class path so that `KvmDevice` is found.
        // `redirectErrorStream` merges stderr, so a single reader sees all output.
        device = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), KvmDevice.class.getName(),
                "--port", String.valueOf(port), "--tls", "--user", "admin", "--password", "secret")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            // keytool's output comes first
        }
        // Keeps draining the output so the child cannot block on a full pipe, and records every
        // login in the shared lists.
        new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null;) {
                    if (l.contains("login port=")) {
                        synchronized (logins) {
                            // Keeps only the part after the common id prefix; for example, "login
                            // port=P_000d5d0d06d8_6 ..." is recorded as "_6".
                            logins.add(l.replaceAll(".*login port=P_000d5d0d06d8(\\S*) .*", "$1"));
                            loginTimes.add(System.currentTimeMillis());
                        }
                    }
                }
            } catch (java.io.IOException ignored) {
            }
        }).start();
        System.setProperty("KXUST_DEMO_HOST", "127.0.0.1");
        System.setProperty("KXUST_DEMO_PORT", String.valueOf(port));
        System.setProperty("KXUST_SCANNER_USERNAME", "admin");
        System.setProperty("KXUST_SCANNER_PASSWORD", "secret");
    }

    @AfterEach
    void closeWindow() {
        // A test may already have closed the window itself, or never opened one.
        if (window != null && !window.getShell().isDisposed()) {
            window.close();
        }
        // Lets the disposal and any pending async tasks run before the next test opens a window.
        pump(300);
    }

    @AfterAll
    static void stopDevice() {
        device.destroy();
        display.dispose();
        for (String name : new String[] {"KXUST_DEMO_HOST", "KXUST_DEMO_PORT", "KXUST_SCANNER_USERNAME", "KXUST_SCANNER_PASSWORD"}) {
            System.clearProperty(name);
        }
    }

    @Test
    void aScanCycleShowsEachKvmPortsScreenInTurnWithTheIntervalDelayAndOrientationOfTheSettingsDialog() {
        // Logins accumulate across tests, so each test counts from the list size at its start.
        int before = loginCount();
        open(1, 1, "Horizontal", false);
        // Five logins are one full cycle over the four KVM ports plus the wrap back to the first.
        waitFor(() -> loginCount() >= before + 5, 40000);
        synchronized (logins) {
            assertEquals(List.of("_0", "_1", "_6", "_16", "_0"), logins.subList(before, before + 5));
            for (int i = before + 1; i < before + 5; i++) {
                long gap = loginTimes.get(i) - loginTimes.get(i - 1);
                // With an interval of 1 s and a delay of 1 s, consecutive logins should be about
                // 2000 ms apart; 1900 allows 100 ms of slack.
                assertTrue(gap >= 1900, "display interval + delay between ports: " + gap + " ms");
            }
        }
        // `find` walks children in order, so index i is panel i.
        List<ImageCanvas> previews = find(window.getShell(), ImageCanvas.class);
        for (int i = 0; i < 4; i++) {
            assertTrue(showsDeviceScreen(previews.get(i)), "thumbnail of panel " + i);
        }
        assertFalse(showsDeviceScreen(previews.get(4)), "the KX2-101 port is not scanned");
        // Equal screen y for the first and last panel means the horizontal layout put all five in
        // one row.
        assertEquals(previews.get(0).toDisplay(0, 0).y, previews.get(4).toDisplay(0, 0).y, "horizontal: one row");
    }

    @Test
    void thePreviewCanvasPaintsAGreyImageGreyAndKeepsAnImageItDoesNotOwn() {
        Shell shell = new Shell(display);
        PaintedCanvas canvas = new PaintedCanvas(shell);
        canvas.setSize(4, 4);
        BufferedImage grey = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY);
        // All 16 samples are set to black first, so only pixel (1,1) carries the value 128.
        grey.getRaster().setSamples(0, 0, 4, 4, 0, new int[16]);
        grey.getRaster().setSample(1, 1, 0, 128);
        canvas.setBufferedImage(grey);
        Image painted = new Image(display, 4, 4);
        GC gc = new GC(painted);
        canvas.paintTo(gc);
        gc.dispose();
        ImageData data = painted.getImageData();
        assertEquals(new RGB(128, 128, 128), data.palette.getRGB(data.getPixel(1, 1)));
        Image kept = new Image(display, 2, 2);
        // Passing false means the canvas does not own `kept`, so replacing it with null must leave
        // it undisposed.
        canvas.setImage(kept, false);
        canvas.setImage(null, true);
        assertFalse(kept.isDisposed());
        kept.dispose();
        painted.dispose();
        shell.dispose();
    }

    static final class PaintedCanvas extends ImageCanvas {
        PaintedCanvas(Composite parent) {
            super(parent, SWT.NONE);
        }

        void paintTo(GC gc) {
            paintImage(gc);
        }
    }

    @Test
    void equalScannerSettingsAreOneEntryOfASet() {
        ScanConfig settings = new ScanConfig(15, 4, ScanConfig.ScanMode.HORIZONTAL, true);
        // A copy must be equal and hash alike, or the set would hold 2 entries.
        assertEquals(1, new HashSet<>(List.of(settings, new ScanConfig(settings))).size());
    }

    @Test
    void pauseStopsTheCycleAndResumeGoesOnWithTheNextPort() {
        int before = loginCount();
        open(1, 0, "Vertical", false);
        waitFor(() -> loginCount() > before, 20000);
        // Lets the first port's screen arrive before pausing.
        pump(200);
        window.getPauseAction().performIfEnabled();
        // Three seconds is longer than the 1 s interval, so a running cycle would have logged in
        // again by now.
        pump(3000);
        assertEquals(before + 1, loginCount(), "no scan while paused");
        assertSame(PortScannerWindow.getStateIcon(ScanState.PAUSED), stateIcon(0));
        assertFalse(window.getPauseAction().isEnabled());
        window.getResumeAction().performIfEnabled();
        waitFor(() -> loginCount() > before + 1, 20000);
        // Resume continues with the next port, "_1", rather than restarting at "_0".
        assertEquals("_1", logins.get(before + 1));
    }

    @Test
    void hiddenThumbnailsLeaveOnlyThePortShownNowAndComeBackWhenShownAgain() {
        int before = loginCount();
        open(1, 0, "Vertical", false);
        List<ImageCanvas> previews = find(window.getShell(), ImageCanvas.class);
        // Waits until the cycle has reached panel 1 and its screen is painted.
        waitFor(() -> loginCount() > before + 1 && showsDeviceScreen(previews.get(1)), 20000);
        // Pausing keeps panel 1 as the current port while the thumbnails are toggled.
        window.getPauseAction().performIfEnabled();
        window.getThumbnailsAction().performIfEnabled();
        pump(300);
        assertFalse(showsDeviceScreen(previews.get(0)));
        assertTrue(showsDeviceScreen(previews.get(1)), "the port shown now keeps its screen");
        window.getThumbnailsAction().performIfEnabled();
        pump(300);
        assertTrue(showsDeviceScreen(previews.get(0)));
    }

    @Test
    void thePortMenuContinuesWithAPortRemovesOneAndADoubleClickPausesForTheSession() {
        int before = loginCount();
        open(1, 0, "Vertical", true);
        waitFor(() -> loginCount() > before, 20000);
        // Panel 2's menu moves the cycle to its port, whose id ends in "_6".
        menuItem(2, "Continue Scan with port Non VM Port").notifyListeners(SWT.Selection, new Event());
        waitFor(() -> loginCount() > before + 1, 20000);
        assertEquals("_6", logins.get(before + 1));

        // Removing panel 1 takes its canvas out of the window, so 5 canvases become 4.
        menuItem(1, "Temporarily Remove from Scanner").notifyListeners(SWT.Selection, new Event());
        pump(200);
        assertEquals(4, find(window.getShell(), ImageCanvas.class).size());
        int removed = loginCount();
        // Waits for the cycle to wrap to "_0", then checks that "_1" was never visited after the
        // removal.
        waitFor(() -> logins.subList(removed, loginCount()).contains("_0"), 20000);
        assertFalse(logins.subList(removed, loginCount()).contains("_1"), "the removed port is not scanned");

        Event doubleClick = new Event();
        doubleClick.button = 1;
        // After the removal, index 2 is the original panel 3. Because `open` was called with
        // `pauseForSessions` true, the double-click must stop the scan.
        find(window.getShell(), ImageCanvas.class).get(2).notifyListeners(SWT.MouseDoubleClick, doubleClick);
        assertFalse(window.isScanning(), "Pause Scanner when opening KVM Sessions");
    }

    @Test
    void aRefusedOrMissingLoginPutsThePortInTheErrorStateAndTheCycleGoesOn() {
        System.setProperty("KXUST_SCANNER_PASSWORD", "wrong");
        try {
            int before = loginCount();
            open(1, 0, "Vertical", false);
            // A second login shows that the cycle moved past the refused port 0.
            waitFor(() -> loginCount() > before + 1, 20000);
            pump(200);
            assertSame(PortScannerWindow.getStateIcon(ScanState.ERROR), stateIcon(0));
            assertFalse(showsDeviceScreen(find(window.getShell(), ImageCanvas.class).get(0)));
            window.close();

            // Without a user name no login is tried, so the test waits on the state icons instead
            // of the login count.
            System.clearProperty("KXUST_SCANNER_USERNAME");
            int none = loginCount();
            open(1, 0, "Vertical", false);
            waitFor(() -> stateIcon(1) == PortScannerWindow.getStateIcon(ScanState.ERROR), 20000);
            assertSame(PortScannerWindow.getStateIcon(ScanState.ERROR), stateIcon(0));
            assertEquals(none, loginCount(), "no login is tried without login data");
        } finally {
            // Restores the credentials that the other tests rely on.
            System.setProperty("KXUST_SCANNER_USERNAME", "admin");
            System.setProperty("KXUST_SCANNER_PASSWORD", "secret");
        }
    }

    /**
     * Opens the scanner as PortScannerClient does, after setting its options in the Settings
     * dialog of its toolbar.
     */
    void open(int interval, int delay, String orientation, boolean pauseForSessions) {
        window = new PortScannerWindow(display, Logger.getLogger("test"));
        // Queued before the settings action, so it runs once the dialog that action shows is
        // dispatching events; `orElseThrow` fails if the dialog is not open.
        display.asyncExec(() -> {
            Shell dialog = Arrays.stream(display.getShells()).filter(s -> "Scan Options".equals(s.getText()))
                    .findFirst().orElseThrow();
            List<Spinner> spinners = find(dialog, Spinner.class);
            // The first spinner is the interval and the second is the delay, in the dialog's child
            // order.
            spinners.get(0).setSelection(interval);
            spinners.get(1).setSelection(delay);
            find(dialog, Combo.class).get(0).setText(orientation);
            // The dialog's only check box is the option to pause when sessions are opened.
            find(dialog, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().orElseThrow()
                    .setSelection(pauseForSessions);
            find(dialog, Button.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow()
                    .notifyListeners(SWT.Selection, new Event());
        });
        window.getSettingsAction().performIfEnabled();
        window.setWindowBounds(null, null);
        window.open();
    }

    /**
     * Synchronized because the reader thread appends to the list concurrently.
     */
    static int loginCount() {
        synchronized (logins) {
            return logins.size();
        }
    }

    /** The icon of a panel's state label (each panel has its state label, then its name label). */
    Image stateIcon(int panel) {
        // Each panel adds two labels, its state label and then its name label, so panel p's state
        // label is at index 2p.
        return find(window.getShell(), Label.class).get(2 * panel).getImage();
    }

    MenuItem menuItem(int panel, String text) {
        return Arrays.stream(find(window.getShell(), ImageCanvas.class).get(panel).getMenu().getItems())
                .filter(item -> text.equals(item.getText())).findFirst().orElseThrow();
    }

    /** Whether the canvas shows the stand-in's screen, a blue gradient, rather than an empty panel. */
    static boolean showsDeviceScreen(ImageCanvas canvas) {
        Point size = canvas.getSize();
        Image shot = new Image(display, size.x, size.y);
        GC gc = new GC(canvas);
        // Copies the pixels currently on screen in the canvas area, so the window must be open and
        // painted.
        gc.copyArea(shot, 0, 0);
        gc.dispose();
        ImageData data = shot.getImageData();
        RGB rgb = data.palette.getRGB(data.getPixel(size.x / 4, size.y * 3 / 4));
        shot.dispose();
        return rgb.blue > 150 && rgb.red < 60;
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Fails with "timed out" once the deadline passes, and pumps events for 50 ms between
        // checks so the UI can progress.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            pump(50);
        }
    }

    static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // When no event is waiting, a 20 ms timer wakes `sleep`, so the deadline is checked
            // again even if the display stays idle.
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> {
                });
                display.sleep();
            }
        }
    }

    /**
     * Collects matches depth-first in child order, including controls nested inside inner
     * composites.
     */
    static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }
}
