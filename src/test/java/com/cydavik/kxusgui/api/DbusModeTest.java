/*
 * Runs end-to-end tests of the program's D-Bus mode. A private dbus-daemon is started first, then
 * ApplianceBus and KvmDevice each run in a JVM of their own, and the tests launch client processes
 * or this class's main as further children on the same bus. A reader thread copies each child's
 * merged output into a synchronized list. Tests take a mark (the list's size) before acting and
 * poll with await from that mark, so lines left by earlier tests are skipped. KvmClient proxies
 * come through the test's own connection, and stopAll ends the connection, every started process
 * and the daemon.
 */
package com.cydavik.kxusgui.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cydavik.kxus.KvmClient;
import com.cydavik.kxusgui.KxUserStationClient;
import com.cydavik.kxusgui.logging.LogManager;
import com.cydavik.kxusgui.model.Device;
import com.cydavik.kxusgui.model.MonitorConnectionInfo;
import com.cydavik.kxusgui.model.NameValue;
import com.cydavik.kxusgui.model.PortSettings;
import com.cydavik.kxusgui.model.ScanConfig;
import com.cydavik.kxusgui.viewer.PortScannerWindow;

import standin.ApplianceBus;
import standin.KvmDevice;

/**
 * D-Bus mode against the appliance stand-in and the device stand-in on a private bus. The
 * program's side runs in processes of its own, since only a new process can be given the
 * DBUS_SYSTEM_BUS_ADDRESS of the private bus; the test calls the client's KvmClient object on
 * that bus.
 */
class DbusModeTest {
    /** Settings of one port with a value of its own in each of the 23 places. */
    static final String SETTINGS = "true|false|VIDEO|SUB_422|false|LEVEL_3|COLOR_16_BIT|3|LEVEL_5|GREY_8_BIT|HIGH|"
            + "Reader A|true|16|44100|2|4096|false|8|22050|1|2048|true";

    /**
     * Bus address from the daemon's first output line; start hands it to every child, so
     * startBusApplianceAndDevice must run before any start call.
     */
    static String address;
    /**
     * With --fork the launched process hands off to a background daemon, so stopAll ends the
     * daemon by this pid rather than through the Process handle.
     */
    static long daemonPid;
    /**
     * The test's own connection, through which kvmClient obtains remote KvmClient proxies.
     */
    static DBusConnection bus;
    /**
     * Output of the ApplianceBus process; the reader thread appends while tests read, and
     * iteration over it or a subList is done under its lock, as await and the tests do.
     */
    static final List<String> appliance = Collections.synchronizedList(new ArrayList<>());
    /**
     * Output of the KvmDevice process, where logins such as "login port=2 user=admin" show up.
     */
    static final List<String> device = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each process that start launches is recorded here so that stopAll can destroy it.
     */
    static final List<Process> processes = new ArrayList<>();
    /**
     * Free port chosen during setup; KvmDevice listens on it, and client() and switchToTarget
     * connect to it.
     */
    static int devicePort;

    @BeforeAll
    static void startBusApplianceAndDevice() throws Exception {
        // --print-address=1 and --print-pid=1 both write to standard output, address first and pid
        // second, which is the order of the two reads below.
        Process daemon = new ProcessBuilder("dbus-daemon", "--session", "--fork", "--print-address=1", "--print-pid=1")
                .start();
        BufferedReader out = new BufferedReader(new InputStreamReader(daemon.getInputStream()));
        address = out.readLine();
        // If the daemon fails to start, readLine returns null and trim throws, so setup fails
        // before any child is started.
        daemonPid = Long.parseLong(out.readLine().trim());
        // Each key=value entry seeds ApplianceBus with data a test checks: device 9 lists ports 10
        // then 2 so the config test can see them sorted, device 11 with port 5 serves the
        // scanner-removal test, conninfo.7 with two monitors serves the info test, and session.5
        // serves the JSON session lookups.
        start(appliance, ApplianceBus.class.getName(), "system_prefs=false|2|false|false|false",
                "macro.Windows=p,6&&r,6", "port.db1=" + SETTINGS, "scanner.device.10=Ten|KX3|127.0.0.1|1|true",
                "scanner.device.9=Nine|KX3|127.0.0.1|2|true", "scanner.port.9.10=Server 10|10|p10",
                "scanner.port.9.2=Server 2|2|p2", "scanner.device.11=Eleven|KX3|127.0.0.1|1|true",
                "scanner.port.11.5=Server 5|5|p5", "port.5=" + SETTINGS, "scanner_settings=15|4|0|true",
                "conninfo.7=10.0.0.9|443|true|true|V1|VM1|true|true|view|readonly|control",
                "conninfo.7.0=m1|cap1|7|0|0|0", "conninfo.7.1=m2|cap2|8|1|1920|0", "session.5=S-5|K-5");
        // Binding to port 0 makes the OS pick a free port; the socket is closed again so KvmDevice
        // can bind that port itself.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            devicePort = s.getLocalPort();
        }
        // The user and password here are the ones client() and every switchToTarget call pass.
        start(device, KvmDevice.class.getName(), "--port", String.valueOf(devicePort), "--user", "admin", "--password",
                "secret", "--port-name", "Port 1");
        // Both lists are still empty, so mark 0 is used; tests begin only after both children
        // report they are up.
        await(appliance, 0, "[appliance] ready");
        await(device, 0, "listening");
        // Opened last, once the address is known and the appliance has registered on the bus.
        bus = DBusConnection.getConnection(address);
    }

    @AfterAll
    static void stopAll() {
        // The connection is closed before the children and the daemon are ended.
        bus.disconnect();
        processes.forEach(Process::destroy);
        // ifPresent makes this a no-op if the daemon has already gone.
        ProcessHandle.of(daemonPid).ifPresent(ProcessHandle::destroy);
    }

    @Test
    void aKvmSessionRegistersReadsItsMacrosAndReportsFocusAndClose() throws Exception {
        // Size before the client starts, so the awaits below match only lines this test causes.
        int mark = appliance.size();
        Process client = client("-KVM_CLIENT_ID", "a1", "-PORT_INSTANCE_ID", "1");
        // The bus name ends in the -KVM_CLIENT_ID value a1, and the object path ends in 0, the
        // same name and path that kvmClient looks up.
        await(appliance, mark, "onstart com.cydavik.kxus.kvm_client.id_a1 /com/cydavik/kxus/KvmClient/0");
        await(appliance, mark, "get_keyboard_macros");
        await(appliance, mark, "onfocus");
        // close is invoked through the bus; the client must then report onclose and exit with
        // status 0 within 20 s.
        kvmClient("a1").close();
        await(appliance, mark, "onclose");
        assertTrue(client.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, client.exitValue());
    }

    @Test
    void theKvmClientObjectDrivesTheWindow() throws Exception {
        int mark = device.size();
        Process client = client("-KVM_CLIENT_ID", "b1", "-PORT_INSTANCE_ID", "1");
        KvmClient window = kvmClient("b1");
        // Polls every 100 ms, at most 300 times (30 s), until b turns true; the assertion below
        // then checks all three parameters.
        for (int i = 0; i < 300 && !window.getConnectionState().b; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(true, true, false), Arrays.asList(window.getConnectionState().getParameters()));
        // The leading 0 selects what getBounds(0) reads back: a leading true followed by x, y,
        // width and height exactly as set.
        window.setBounds(0, 20, 30, 640, 480);
        assertEquals(List.of(true, 20, 30, 640, 480), Arrays.asList(window.getBounds(0).getParameters()));
        window.setFullScreen(true);
        assertTrue(window.isFullScreen());
        window.setFullScreen(false);
        window.setScaleVideo(0, true);
        assertTrue(window.isScaleVideo(0));
        window.setShowWindowDecorations(false);
        assertFalse(window.isShowWindowDecorations());
        window.setSingleMouseMode(true);
        assertTrue(window.isSingleMouseMode());
        window.setTransparentCursor(true);
        assertTrue(window.isTransparentCursor());
        window.setRetainSize(true);
        assertTrue(window.isRetainSize());
        // Moves the open window to port 2 / db2; getConnectionInfo must then report host, port,
        // the ssl flag, port id, database id and port name of the new target, and the device must
        // log a login for port 2.
        window.switchToTarget("127.0.0.1", devicePort, false, "dev", "", "", "", "", false, "admin", "secret", "2", "db2",
                "Port 2", false, "control", "readwrite", "control");
        assertEquals(List.of("127.0.0.1", devicePort, false, "2", "db2", "Port 2"),
                Arrays.asList(window.getConnectionInfo().getParameters()));
        await(device, mark, "login port=2 user=admin");
        window.close();
        assertTrue(client.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, client.exitValue());
    }

    @Test
    void theSpareClientIdlesUntilSwitchedToATargetAndItsWindowKeepsWhatWasSet() throws Exception {
        // Started with -LISTEN true and no host, so the client idles; its output goes to a list
        // nobody reads.
        Process client = start(new ArrayList<>(), KxUserStationClient.class.getName(), "-RPC", "DBUS", "-LISTEN", "true",
                "-KVM_CLIENT_ID", "c1");
        KvmClient spare = kvmClient("c1");
        // Both marks are taken after the object is exported, so only the login and focus caused by
        // switchToTarget count.
        int mark = device.size();
        int registry = appliance.size();
        // All three state values are false while no target is set.
        assertEquals(List.of(false, false, false), Arrays.asList(spare.getConnectionState().getParameters()));
        // Full screen is set while no window exists, and the window built on the switch has to
        // honor it.
        spare.setFullScreen(true);
        spare.switchToTarget("127.0.0.1", devicePort, false, "dev", "", "", "", "", false, "admin", "secret", "3", "db3",
                "Port 3", false, "control", "readwrite", "control");
        await(device, mark, "login port=3 user=admin");
        await(appliance, registry, "onfocus");
        // full screen, on an untrimmed shell (a trimmed one reports 7 pixels more)
        java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Expected bounds are origin 0,0 and the whole screen as AWT reports it.
        assertEquals(List.of(true, 0, 0, screen.width, screen.height), Arrays.asList(spare.getBounds(0).getParameters()));

        spare.setFullScreen(false);
        // Index 3 is the width, after the flag, x and y; the loop waits up to 10 s while the width
        // still equals the screen width.
        for (int i = 0; i < 100 && (Integer) spare.getBounds(0).getParameters()[3] == screen.width; i++) {
            Thread.sleep(100); // until the window is built anew, with its frame
        }
        spare.setBounds(0, 10, 10, 700, 500);
        spare.setRetainSize(true);
        // The height is excluded from the next check, but the whole list is compared after the
        // second switch, so retaining the size has to keep every value.
        List<Object> bounds = Arrays.asList(spare.getBounds(0).getParameters());
        assertEquals(List.of(true, 10, 10, 700), bounds.subList(0, 4));
        spare.switchToTarget("127.0.0.1", devicePort, false, "dev", "", "", "", "", false, "admin", "secret", "4", "db4",
                "Port 4", false, "control", "readwrite", "control");
        // The same device mark is reused; the port 4 login comes after the port 3 one, so both lie
        // past the mark.
        await(device, mark, "login port=4 user=admin");
        assertEquals(bounds, Arrays.asList(spare.getBounds(0).getParameters()));
        spare.close();
        assertTrue(client.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, client.exitValue());
        await(appliance, registry, "onclose");
        // Exactly one onclose since registry, so neither switch adds a close report of its own.
        synchronized (appliance) {
            assertEquals(1, appliance.subList(registry, appliance.size()).stream().filter(l -> l.contains("onclose")).count());
        }
    }

    @Test
    void theLogGoesToTheRegistryAtTheLevelOfTheSystemPrefs() throws Exception {
        int mark = appliance.size();
        // Runs main's log action in a child process whose logger forwards records to the
        // appliance.
        run("DBUS", "log");
        // The warning must arrive as a kvm_client_log record, while "info line" must appear
        // nowhere, since it is below the level taken from system_prefs.
        assertTrue(await(appliance, mark, "warning line").startsWith("record: kvm_client_log 2 "));
        synchronized (appliance) {
            assertFalse(String.join("\n", appliance).contains("info line"));
        }
    }

    @Test
    void theConfigurationIsReadAndPortSettingsAreWrittenBack() throws Exception {
        int mark = appliance.size();
        // main's config action prints its results as prefixed lines, which are checked below.
        List<String> out = run("DBUS", "config");
        assertTrue(out.contains("macro Windows=p,6&&r,6"), out.toString());
        assertTrue(out.contains("level WARNING"), out.toString());
        // devices and ports in numeric order; scanner mode 0 is LOW
        assertTrue(out.contains("device 9 [2, 10]") && out.indexOf("device 9 [2, 10]") + 1 == out.indexOf("device 10 []"),
                out.toString());
        // The printed orientation is compared with ScanMode.HORIZONTAL's text, for the
        // scanner_settings entry "15|4|0|true".
        assertTrue(out.contains("scan 15 4 " + ScanConfig.ScanMode.HORIZONTAL + " true"), out.toString());
        // expected is settings() parsed locally from SETTINGS, and read is db1 as returned over
        // the bus; equal text means every field survived the trip.
        assertEquals(line(out, "expected "), line(out, "read "));
        // main changed the reader to "Reader B" and wrote the settings to db9; the appliance logs
        // the fields separated by spaces, hence both replacements.
        await(appliance, mark, "set_port_settings db9 " + SETTINGS.replace("Reader A", "Reader B").replace('|', ' '));
    }

    @Test
    void aPortRemovedFromTheScannerForGoodIsLeftOutAtItsNextStart() throws Exception {
        // run puts -Dremove=5 before the class name, so main sees it through System.getProperty;
        // panels are printed before the removal, so both are still listed.
        List<String> out = run("DBUS", "scanner", "-Dremove=5");
        assertTrue(out.contains("panel Nine - 2 - Server 2") && out.contains("panel Eleven - 5 - Server 5"), out.toString());
        // The second run has no remove option; Eleven's panel must now be absent.
        out = run("DBUS", "scanner");
        assertTrue(out.contains("panel Nine - 2 - Server 2"), out.toString());
        assertFalse(out.toString().contains("Eleven"), out.toString());
    }

    @Test
    void connectionAndSessionInfoAnswerThroughTheBus() throws Exception {
        List<String> out = run("DBUS", "info");
        // requestConnectionInfo(7, 0) returns the request id that is printed here.
        assertTrue(out.contains("request request-1"), out.toString());
        // One line per monitor of conninfo.7, with fields in the listener's print order; the two
        // lines differ in port id, index and x.
        assertTrue(out.contains("monitor 10.0.0.9 443 true 7 V1 VM1 true VIEW READONLY ACCESS \"m1\":\"cap1\" 2 0 0"),
                out.toString());
        assertTrue(out.contains("monitor 10.0.0.9 443 true 8 V1 VM1 true VIEW READONLY ACCESS \"m2\":\"cap2\" 2 1 1920"),
                out.toString());
        // Port 8 has no conninfo entry, so the second request returns text carrying error code 1
        // and parameter 8.
        assertTrue(out.contains("request error code: 1 - error parameters: 8"), out.toString());
        assertTrue(out.contains("session \"S-5\":\"K-5\"") && out.contains("set 1 5 \"S-5\":\"K-5\""), out.toString());
        // Two formatValue calls for port 5 produce only one onValueSet line.
        assertEquals(1, out.stream().filter(l -> l.startsWith("set 1 5")).count(), out.toString());
        // Device 6 has no session: formatValue gives null and the listener reports a cleared event
        // with that message.
        assertTrue(out.contains("session null") && out.contains("cleared 1 6 No session with device 6"), out.toString());
    }

    @Test
    void emulatedPortSettingsPersistInJavaPreferences(@TempDir File prefs) throws Exception {
        // Each run points Preferences at the temporary directory, so the second process reads what
        // the first one wrote.
        String written = line(run("EMULATED", "write", "-Djava.util.prefs.userRoot=" + prefs), "wrote ");
        assertEquals(written, line(run("EMULATED", "read", "-Djava.util.prefs.userRoot=" + prefs), "read "));
    }

    /** The program's side of the round trips: args are the RPC type and what to do. */
    public static void main(String[] args) throws Exception {
        // The RPC type is set before getInstance so the factory builds the matching
        // implementation.
        RpcFactory.setRpcType(RpcType.valueOf(args[0]));
        RpcFactory rpc = RpcFactory.getInstance();
        switch (args[1]) {
            case "log":
                Logger logger = LogManager.getLogger();
                logger.info("info line");
                logger.warning("warning line");
                break;
            case "config":
                ConfigApi config = rpc.getConfig();
                for (NameValue macro : config.getKeyboardMacros()) {
                    System.out.println("macro " + macro.getName() + "=" + macro.getValue());
                }
                System.out.println("level " + config.getSystemPrefs().getLevel());
                for (Device d : config.getScannerItems().getDevices()) {
                    System.out.println("device " + d.getId() + " " + d.getPortIds());
                }
                ScanConfig scan = config.getScannerSettings();
                System.out.println("scan " + scan.getDisplayInterval() + " " + scan.getPortDelay() + " " + scan.getOrientation() + " "
                        + scan.isPauseForSessions());
                System.out.println("expected " + settings());
                PortSettings read = config.getPortSettings("db1");
                System.out.println("read " + read);
                read.setPreferredSmartCardReader("Reader B");
                config.setPortSettings("db9", read);
                break;
            case "scanner":
                PortScannerWindow scanner = new PortScannerWindow(Display.getDefault(), Logger.getLogger("test"));
                scanner.open();
                printTitles(scanner.getShell());
                if (System.getProperty("remove") != null) {
                    scanner.removeFromScanner(System.getProperty("remove"), false);
                }
                break;
            case "write":
                rpc.getConfig().setPortSettings("db9", settings());
                System.out.println("wrote " + settings());
                break;
            case "read":
                System.out.println("read " + rpc.getConfig().getPortSettings("db9"));
                break;
            case "info":
                // Three callbacks are awaited across both listeners; if the wait times out after
                // 20 s its result is ignored, the process still exits, and the test's line checks
                // catch what is missing.
                CountDownLatch signals = new CountDownLatch(3);
                ConnectionInfoApi info = rpc.getConnectionInfo();
                // Registered before the requests so that no reply is missed.
                info.addListener((requestId, monitors, errorCode, errorParameters) -> {
                    for (MonitorConnectionInfo m : monitors) {
                        System.out.println("monitor " + m.getHost() + " " + m.getPort() + " " + m.isSsl() + " "
                                + m.getTargetPortId() + " " + m.getProxyConnectionIdForVideo() + " "
                                + m.getProxyConnectionIdForVm() + " " + m.isProxyUseSsl() + " " + m.getKvmPermission() + " "
                                + m.getVmPermission() + " " + m.getPowerPermission() + " " + m.getRdmSessionId() + " "
                                + m.getNumberOfMonitors() + " " + m.getMonitorIndex() + " " + m.getMonitorX());
                    }
                    signals.countDown();
                });
                System.out.println("request " + info.requestConnectionInfo(7, 0));
                System.out.println("request " + info.requestConnectionInfo(8, 0));
                JsonApi json = rpc.getJsonApi();
                // Registered before formatValue so that the set and cleared events are printed.
                json.addListener(new JsonApi.ValueListener() {
                    @Override
                    public void onValueSet(int deviceId, int portId, String value) {
                        System.out.println("set " + deviceId + " " + portId + " " + value);
                        signals.countDown();
                    }

                    @Override
                    public void onValueCleared(int deviceId, int portId, String value) {
                        System.out.println("cleared " + deviceId + " " + portId + " " + value);
                        signals.countDown();
                    }
                });
                System.out.println("session " + json.formatValue(1, 5, false));
                System.out.println("session " + json.formatValue(1, 5, true));
                System.out.println("session " + json.formatValue(1, 6, true));
                signals.await(20, TimeUnit.SECONDS);
                break;
            default:
                break;
        }
        // System.exit ends the process whatever threads remain, so that waitFor in run returns.
        System.exit(0);
    }

    /** Prints the title of each of the scanner's panels. */
    static void printTitles(Composite parent) {
        // Depth-first walk of the widget tree; a label whose text contains " - " is taken as a
        // panel title, and any other Composite is searched further.
        for (Control child : parent.getChildren()) {
            if (child instanceof Label && ((Label) child).getText().contains(" - ")) {
                System.out.println("panel " + ((Label) child).getText());
            } else if (child instanceof Composite) {
                printTitles((Composite) child);
            }
        }
    }

    /**
     * Splits SETTINGS into 23 fields (indexes 0 to 22) and passes them to the constructor in
     * order, parsing booleans and ints where needed.
     */
    static PortSettings settings() {
        String[] f = SETTINGS.split("\\|");
        return new PortSettings(Boolean.parseBoolean(f[0]), Boolean.parseBoolean(f[1]), f[2], f[3], Boolean.parseBoolean(f[4]),
                f[5], f[6], Integer.parseInt(f[7]), f[8], f[9], f[10], f[11], Boolean.parseBoolean(f[12]),
                Integer.parseInt(f[13]), Integer.parseInt(f[14]), Integer.parseInt(f[15]), Integer.parseInt(f[16]),
                Boolean.parseBoolean(f[17]), Integer.parseInt(f[18]), Integer.parseInt(f[19]), Integer.parseInt(f[20]),
                Integer.parseInt(f[21]), Boolean.parseBoolean(f[22]));
    }

    /** A KVM session of the client against the device stand-in. */
    static Process client(String... args) throws IOException {
        // Defaults for a session against KvmDevice using db1; the caller's arguments, such as the
        // client id and port instance, are appended.
        List<String> all = new ArrayList<>(List.of("-RPC", "DBUS", "-HOST", "127.0.0.1", "-PORT", String.valueOf(devicePort),
                "-SSL", "no", "-USERNAME", "admin", "-PASSWORD", "secret", "-PORT_DATABASE_ID", "db1"));
        all.addAll(Arrays.asList(args));
        return start(new ArrayList<>(), KxUserStationClient.class.getName(), all.toArray(new String[0]));
    }

    /** The KvmClient object of a client, once the client has exported it. */
    static KvmClient kvmClient(String clientId) throws Exception {
        // The proxy is probed with getConnectionState; until the client has exported the object
        // the call throws DBusExecutionException, so it is retried every 100 ms, and the 301st
        // failure (about 30 s) is rethrown.
        KvmClient client = bus.getRemoteObject("com.cydavik.kxus.kvm_client.id_" + clientId,
                "/com/cydavik/kxus/KvmClient/0", KvmClient.class);
        for (int i = 0;; i++) {
            try {
                client.getConnectionState();
                return client;
            } catch (DBusExecutionException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Runs the program's side (main above) in a process on the private bus and returns its output. */
    static List<String> run(String rpcType, String action, String... jvmOptions) throws Exception {
        List<String> out = Collections.synchronizedList(new ArrayList<>());
        // JVM options come before the class name so that -D settings reach the child JVM.
        List<String> cmd = new ArrayList<>(Arrays.asList(jvmOptions));
        cmd.addAll(List.of(DbusModeTest.class.getName(), rpcType, action));
        // null main class, because cmd already names DbusModeTest.
        Process p = start(out, null, cmd.toArray(new String[0]));
        // On a timeout the failure message includes everything the child printed.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out.toString());
        // The reader thread may still be appending the last lines after the process has exited.
        Thread.sleep(200);
        return out;
    }

    /** Starts a Java program (main class, or null when the arguments name it) on the private bus; its output goes to lines. */
    static Process start(List<String> lines, String mainClass, String... args) throws IOException {
        // The child uses the same Java binary and class path as the test.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        if (mainClass != null) {
            cmd.add(mainClass);
        }
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so logs and stack traces also reach
        // lines.
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
        // This variable gives the child the private bus address as its system bus.
        builder.environment().put("DBUS_SYSTEM_BUS_ADDRESS", address);
        Process p = builder.start();
        processes.add(p);
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // One reader thread per process; it ends at end of stream, and an IOException ends it
        // quietly.
        new Thread(() -> {
            try {
                for (String line; (line = r.readLine()) != null;) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        }).start();
        return p;
    }

    /** The first line from index from on that holds the text, waiting for it up to 30 s. */
    static String await(List<String> lines, int from, String text) throws InterruptedException {
        // 300 tries with 100 ms pauses make the 30 s limit.
        for (int i = 0; i < 300; i++) {
            synchronized (lines) {
                // Math.min clamps the mark, so a mark past the list's current size gives an empty
                // view instead of an exception.
                for (String line : lines.subList(Math.min(from, lines.size()), lines.size())) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no \"" + text + "\" in " + lines);
        return null;
    }

    static String line(List<String> lines, String prefix) {
        // Returns the first line that starts with the prefix, with the prefix removed; if none
        // matches, it returns "none in" plus the lines, so an equality check fails with the output
        // shown.
        return lines.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).findFirst()
                .orElse("none in " + lines);
    }
}
