package com.cydavik.kxusgui.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The packaged client jar, started with java -jar, does the headless port switch.
 */
class PackagedJarIT {

    @Test
    void theJarStartsTheClientThroughItsLoader() throws Exception {
        // This device has only a username and password, so the jar logs in with admin/secret.
        ChoKvmLauncherTest.DeviceProcess device = ChoKvmLauncherTest.DeviceProcess.start("--user", "admin",
                "--password", "secret");
        try {
            // The arguments match the launcher test, with -OFFSCREEN true added in front.
            Process p = new ProcessBuilder(ChoKvmLauncherTest.DeviceProcess.java(), "-jar", System.getProperty("client.jar"),
                    "-OFFSCREEN", "true", "-HOST", "127.0.0.1", "-PORT", String.valueOf(device.port), "-SSL", "no",
                    "-USERNAME", "admin", "-PASSWORD", "secret", "-PORT_INSTANCE_ID", "1", "-PORT_NAME", "Jar",
                    "-TIMEOUT", "1").redirectErrorStream(true).start();
            // Fails if the jar runs longer than 60 seconds; the finally block still stops the
            // device.
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The output is passed as the message so a failure shows what the jar printed.
            assertEquals(0, p.exitValue(), out);
            assertTrue(out.contains("Successfully switched to port Jar."), out);
        } finally {
            device.stop();
        }
    }
}
