package com.cydavik.kxusgui.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.KvmDevice;

/**
 * The headless port switch, started as its own process against the device stand-in.
 */
class ChoKvmLauncherTest {
    /**
     * Shared by all tests: set in startDevice and destroyed in stopDevice.
     */
    static DeviceProcess device;

    @BeforeAll
    static void startDevice() throws Exception {
        // Only these values are accepted, so the login with the password "wrong" fails and the RDM
        // login with R-7 succeeds.
        device = DeviceProcess.start("--user", "admin", "--password", "secret", "--session-id", "S-42",
                "--rdm-session-id", "R-7");
    }

    @AfterAll
    static void stopDevice() {
        device.stop();
    }

    /**
     * Returns the exit value as a decimal string at index 0 and the combined output at index 1, so
     * each assertion can pass r[1] as its failure message.
     */
    static String[] run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(DeviceProcess.java(), "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), ChoKvmLauncher.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one read capture both the success lines and the error
        // text the assertions search for.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Fails the test if the launcher is still running after 60 seconds; exitValue below throws
        // for a process that has not ended.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "launcher did not end");
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(p.exitValue()), out};
    }

    @Test
    void switchesToThePortAndDisconnectsAfterTheTimeout() throws Exception {
        // The test relies on -TIMEOUT 1 to make the launcher disconnect and exit, which is why it
        // expects "... disconnected!" in the output.
        String[] r = run("-HOST", "127.0.0.1", "-PORT", String.valueOf(device.port), "-SSL", "no", "-USERNAME", "admin",
                "-PASSWORD", "secret", "-PORT_INSTANCE_ID", "7", "-PORT_NAME", "Server 7", "-TIMEOUT", "1");
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("Successfully switched to port Server 7."), r[1]);
        assertTrue(r[1].contains("... disconnected!"), r[1]);
    }

    @Test
    void logsInWithASessionIdFileOverTlsOrAnRdmSessionId() throws Exception {
        // The file holds S-42 with a trailing newline, and the launcher is expected to delete it
        // after reading it.
        File idFile = File.createTempFile("session", ".id");
        java.nio.file.Files.writeString(idFile.toPath(), "S-42\n");
        // The finally block stops this extra device even when run throws.
        DeviceProcess tls = DeviceProcess.start("--tls", "--session-id", "S-42");
        String[] r;
        try {
            r = run("-HOST", "127.0.0.1", "-PORT", String.valueOf(tls.port), "-SSL", "yes", "-SESSION_ID",
                    idFile.getPath(), "-PORT_INSTANCE_ID", "1", "-PORT_NAME", "A", "-TIMEOUT", "1");
        } finally {
            tls.stop();
        }
        assertEquals("0", r[0], r[1]);
        assertTrue(!idFile.exists(), "the session id file is deleted");
        // The second login uses the RDM session id against the shared plain device.
        r = run("-HOST", "127.0.0.1", "-PORT", String.valueOf(device.port), "-SSL", "no", "-RDM_SESSION_ID", "R-7",
                "-PROXY_CONNECTION_ID_VIDEO", "V1", "-PORT_INSTANCE_ID", "2", "-PORT_NAME", "B", "-TIMEOUT", "1");
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("Successfully switched to port B."), r[1]);
    }

    @Test
    void aWrongPasswordNoHostOrAnEmptySessionIdFileEndsWithExitCodeOne() throws Exception {
        String[] r = run("-HOST", "127.0.0.1", "-PORT", String.valueOf(device.port), "-SSL", "no", "-USERNAME", "admin",
                "-PASSWORD", "wrong", "-PORT_INSTANCE_ID", "1", "-TIMEOUT", "1");
        assertEquals("1", r[0], r[1]);
        assertTrue(r[1].contains("Authentication failed"), r[1]);
        // With no -HOST given, the launcher should report missing connection information and exit
        // with code 1.
        r = run("-PORT", String.valueOf(device.port), "-USERNAME", "admin", "-PASSWORD", "secret", "-PORT_INSTANCE_ID", "1");
        assertEquals("1", r[0], r[1]);
        assertTrue(r[1].contains("Connection information missing"), r[1]);
        // createTempFile leaves the file empty, so it carries no session id; the file is still
        // expected to be deleted.
        File empty = File.createTempFile("session", ".id");
        r = run("-HOST", "127.0.0.1", "-PORT", String.valueOf(device.port), "-SESSION_ID", empty.getPath(),
                "-PORT_INSTANCE_ID", "1");
        assertEquals("1", r[0], r[1]);
        assertTrue(r[1].contains("Connection information missing") && !empty.exists(), r[1]);
    }

    /** The device stand-in in a process of its own, on a free port. */
    static final class DeviceProcess {
        final Process process;
        final int port;

        private DeviceProcess(Process process, int port) {
            this.process = process;
            this.port = port;
        }

        /**
         * Child processes run on the same Java runtime as the tests.
         */
        static String java() {
            return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        }

        /**
         * The port comes from binding a ServerSocket to port 0 and closing it before the device
         * binds that number.
         */
        static DeviceProcess start(String... args) throws Exception {
            int port;
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                port = s.getLocalPort();
            }
            List<String> cmd = new ArrayList<>(Arrays.asList(java(), "-Djava.awt.headless=true", "-cp",
                    System.getProperty("java.class.path"), KvmDevice.class.getName(), "--port", String.valueOf(port)));
            cmd.addAll(Arrays.asList(args));
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
            String line;
            // If the device exits before it prints "listening", readLine returns null and start
            // returns anyway.
            while ((line = r.readLine()) != null && !line.contains("listening")) {
                // keytool's output for a TLS device comes first
            }
            // This thread keeps reading so the device never blocks on a full output pipe. It ends
            // when the stream closes after stop.
            new Thread(() -> {
                try {
                    while (r.readLine() != null) {
                        // drain
                    }
                } catch (java.io.IOException ignored) {
                }
            }).start();
            return new DeviceProcess(p, port);
        }

        /**
         * destroy only requests termination; it does not wait for the process to end.
         */
        void stop() {
            process.destroy();
        }
    }
}
