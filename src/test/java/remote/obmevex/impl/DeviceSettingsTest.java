/*
 * Drives each session-window dialog call of ExternalRendererHolder against a device that
 * KvmDevice.main starts once per class on a free local port. Each test gets a fresh session that
 * logs in as admin, requests settings and waits until they arrive. Because the device answers
 * asynchronously, every check goes through await, which polls rather than asserting at once. State
 * changed on the device, such as power, USB profile or ISO mount, persists between tests, since
 * one device serves them all.
 */
package remote.obmevex.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cydavik.kxusgui.app.callbacks.PowerAction;

import nn.pp.obmevex.BufferedRenderer;
import nn.pp.obmevex.ColorMode;
import nn.pp.obmevex.ColorModeImpl;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.Session;
import standin.KvmDevice;

/**
 * The device calls the session window's dialogs make, through the session against the device
 * stand-in: each changes the device's state, and the device's answer reaches the session.
 */
class DeviceSettingsTest {
    /**
     * Static because the device is started once in a static setup and shared by every test
     * instance.
     */
    static int port;
    ExternalRendererHolder session;

    @BeforeAll
    static void startDevice() throws Exception {
        // Binding port 0 lets the OS pick a free port, which is then released so the device can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Thread device = new Thread(() -> {
            try {
                KvmDevice.main(new String[] {"--port", String.valueOf(port), "--user", "admin", "--password", "secret",
                        "--iso", "/images/install.iso"});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Daemon, so a device main that keeps serving does not stop the JVM from exiting after the
        // tests.
        device.setDaemon(true);
        device.start();
        // A fixed pause gives the device time to start listening before the first connection, with
        // no readiness check.
        Thread.sleep(500);
    }

    @BeforeEach
    void connect() throws Exception {
        session = new ExternalRendererHolder(Logger.getLogger("test"), new MemoryDisplay());
        session.start();
        session.connectWithCredentials("127.0.0.1", port, false, "1", "admin", "secret");
        session.requestSettings();
        await(() -> session.getSession() != null);
    }

    @AfterEach
    void disconnect() {
        session.disconnect();
        session.dispose();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, then asserts one last evaluation, so a
     * condition that never holds fails the test.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    void videoSettingsReachTheDeviceAndComeBackAndANoiseFilterChangeReachesTheOtherSessions() throws Exception {
        ExternalRendererHolder other = new ExternalRendererHolder(Logger.getLogger("test"), new MemoryDisplay());
        other.start();
        other.connectWithCredentials("127.0.0.1", port, false, "1", "admin", "secret");
        other.requestSettings();
        await(() -> other.getSession() != null);
        session.setCompressionLevel(5);
        // The noise filter shows up in the second session before any commit, and that session is
        // closed before the commit.
        session.setNoiseFilter(4);
        await(() -> other.getSession().getNoiseSettings().getFilter() == 4);
        other.disconnect();
        session.commitNoiseFilter();
        session.requestSettings();
        await(() -> session.getSession().getCompressionInfo().getCompressionLevel() == 5
                && session.getSession().getNoiseSettings().getFilter() == 4);
    }

    @Test
    void theLowBandwidthCompressionOffersEveryColourDepthSentWithIt() throws Exception {
        // Passing the list as the message shows the depths actually offered when the check fails.
        List<Desktop> depths = session.getColorDepths(Encoding.LOW_BANDWIDTH_MODE);
        assertTrue(depths.containsAll(List.of(Desktop.GREY_6_BIT, Desktop.GREY_5_BIT)), depths.toString());
    }

    @Test
    void analogSettingsAreAppliedOnCommitOnly() throws Exception {
        Session settings = session.getSession();
        // The session's own settings object is edited and sent, so the same object is reused after
        // the discard.
        settings.getPhase().setValue(7);
        session.setVideoSettings(settings);
        session.discardPending();
        session.requestSettings();
        // After discarding the pending 7, the device reports its own phase of 16.
        await(() -> session.getSession().getPhase().getValue() == 16);
        settings.getPhase().setValue(9);
        settings.getAutoSenseMode().setSelected(false);
        settings.getAutoColorCalibration().setSelected(true);
        session.setVideoSettings(settings);
        session.commitPending();
        await(() -> session.getSession().getPhase().getValue() == 9 && !session.getSession().getAutoSenseMode().isSelected()
                && session.getSession().getAutoColorCalibration().isSelected());
        assertTrue(session.isAutoSenseAvailable());
    }

    @Test
    void theExternalDeviceModeIsSetAndReported() throws Exception {
        session.setColorMode(new ColorModeImpl(true, ColorMode.ColorModeType.BLINK, 3));
        await(() -> session.getColorMode().getType() == ColorMode.ColorModeType.BLINK
                && session.getColorMode().getInterval() == 3);
    }

    @Test
    void powerCommandsSwitchTheTarget() throws Exception {
        // Powering off removes the power feature from the session, and a power cycle brings it
        // back.
        session.sendMessage(PowerAction.POWER_OFF, "power");
        await(() -> !session.hasFeature("power"));
        session.sendMessage(PowerAction.POWER_CYCLE, "power");
        await(() -> session.hasFeature("power"));
    }

    @Test
    void usbProfileAndIsoMountChangesComeBack() throws Exception {
        // The device was started with one --iso image, so exactly one mount is expected.
        await(() -> session.getUsbProfiles() != null && session.getIsoMounts().size() == 1);
        assertEquals("Generic", session.getUsbProfiles().getActiveProfile().getName());
        session.selectUsbProfile(2);
        await(() -> "BIOS".equals(session.getUsbProfiles().getActiveProfile().getName()));
        // The cast gives access to setState; the mount starts in state 1 and the update sets it to
        // 0.
        BufferedRenderer mount = (BufferedRenderer) session.getIsoMounts().get(0);
        assertEquals(1, mount.getState());
        mount.setState(0);
        session.updateIsoMount(mount);
        await(() -> session.getIsoMounts().get(0).getState() == 0);
    }

    @Test
    void theDevicesListsReachTheSession() throws Exception {
        // The single user is the admin that the device was started with.
        await(() -> session.getConnectedUsers() == 1 && session.getUsers().size() == 1);
        assertEquals("admin", session.getUsers().get(0).getName());
        assertTrue(session.hasFeature("smartcard"));
        assertEquals("48000/16/2", session.getHdmiAudioFormat());
    }
}
