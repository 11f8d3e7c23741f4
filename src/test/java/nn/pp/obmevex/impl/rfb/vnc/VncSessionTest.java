/*
 * Exercises the plain VNC client path: unit checks of the authentication cipher and the key map,
 * an in-process scripted server that records the client's requests, and end-to-end connections to
 * a real VNC server process showing a virtual X display. External processes are started lazily by
 * startServer, which creates the shared display once and a fresh server on a free port per call;
 * every process is recorded and destroyed after all tests. Tests that need the external programs
 * are skipped through an assumption when they are not on PATH. Each connection goes through
 * connect, which starts an ExternalRendererHolder over an off-screen MemoryDisplay.
 */
package nn.pp.obmevex.impl.rfb.vnc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.RfbServerException;
import remote.obmevex.impl.ExternalRendererHolder;
import remote.obmevex.impl.MemoryDisplay;

/**
 * The plain VNC path against a real VNC server (x11vnc serving an Xvfb display of its own, with
 * the classic root weave and no cursor drawn into it), the VNC authentication cipher and the key
 * symbols. The Hextile decoder on a known input is tested in ImageDecodersTest.
 */
class VncSessionTest {

    private static final Logger LOG = Logger.getLogger(VncSessionTest.class.getName());
    /**
     * Size of the virtual screen and of the scripted server's frame; showsRootWeave demands the
     * session image has exactly this size.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /**
     * Every spawned process, shared by all tests of the class, so stopAll can end them all.
     */
    private static final List<Process> processes = new ArrayList<>();
    /**
     * Name of the virtual display, null until startServer first creates it; every later server
     * reuses it.
     */
    private static String display;

    /**
     * Runs once after all tests; destroy only asks each process to end and does not wait for it.
     */
    @AfterAll
    static void stopAll() {
        for (Process p : processes) {
            p.destroy();
        }
    }

    @Test
    void vncAuthenticationEncryptsTheChallengeWithTheBitReversedKey() {
        // Computed with openssl des-ecb, key "secret" with the bits of each byte reversed (cea6c64ea62e0000)
        byte[] challenge = HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f");
        // The key is the password padded with zero bytes to 8 bytes.
        VncDesCipher des = new VncDesCipher("secret\0\0".getBytes(StandardCharsets.US_ASCII));
        // Both 8 byte halves of the 16 byte challenge are encrypted in place with the same key,
        // the way the VNC response is formed.
        des.encrypt(challenge, 0, challenge, 0);
        des.encrypt(challenge, 8, challenge, 8);
        assertArrayEquals(HexFormat.of().parseHex("ee22539f33a5983ec12f9c2edbc995dd"), challenge);
    }

    @Test
    void showsTheServedDesktopWithoutPassword() throws Exception {
        // -nopw lets the server accept the client without a password.
        int port = startServer("-nopw");
        ExternalRendererHolder session = connect(port, null);
        try {
            // Polls the image every 100 ms until the whole frame shows the root pattern, failing
            // after 20 s; disconnect sits in finally so the session ends even on timeout.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                while (!showsRootWeave(session.getImage())) {
                    Thread.sleep(100);
                }
            });
        } finally {
            session.disconnect();
        }
    }

    /**
     * A server that answers in its own pixel format (16 bits here) until told otherwise: the first
     * requests are SetEncodings, SetPixelFormat, then the full update request; the speeds and
     * colour depths the session offers go out the same way when chosen.
     */
    @Test
    void encodingsAndPixelFormatGoBeforeTheFirstUpdateRequestAndFollowTheChosenSpeedAndDepth() throws Exception {
        // Port 0 lets the system pick a free port; the listener closes when the test ends.
        try (ServerSocket listener = new ServerSocket(0)) {
            // Written by the server thread and read by the test thread, hence a list that
            // tolerates concurrent access.
            List<String> requests = new CopyOnWriteArrayList<>();
            Thread server = new Thread(() -> {
                try (Socket s = listener.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // RFB 3.8 handshake: the 12 byte client version is read, one security type
                    // offered, the client's choice read, a zero SecurityResult sent, then the
                    // ClientInit byte read.
                    out.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
                    in.readFully(new byte[12]);
                    out.write(new byte[] {1, 1}); // one security type: None
                    in.readByte();
                    out.writeInt(0);
                    in.readByte(); // ClientInit
                    out.writeShort(WIDTH);
                    out.writeShort(HEIGHT);
                    // A ServerPixelFormat of 16 bits per pixel, so the client's own 32 bit format
                    // must go out as a SetPixelFormat before it asks for pixels.
                    out.write(new byte[] {16, 16, 0, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0});
                    out.writeInt(4);
                    out.write("test".getBytes(StandardCharsets.US_ASCII));
                    // Six requests cover two rounds of SetEncodings, SetPixelFormat and
                    // FramebufferUpdateRequest.
                    while (requests.size() < 6) {
                        int type = in.readUnsignedByte();
                        // Skips the fixed part after the type byte: 3 padding bytes for
                        // SetPixelFormat, 1 for SetEncodings and 9 for any other type, the rest of
                        // an update request; so only these three message types can be parsed here.
                        in.readFully(new byte[type == 0 ? 3 : type == 2 ? 1 : 9]);
                        if (type == 2) {
                            // A 16 bit count, then that many 32 bit encoding numbers.
                            int[] encodings = new int[in.readUnsignedShort()];
                            for (int i = 0; i < encodings.length; i++) {
                                encodings[i] = in.readInt();
                            }
                            requests.add("encodings " + Arrays.toString(encodings));
                        } else if (type == 0) {
                            // Records only bits per pixel, the first byte of the format, then
                            // skips the other 15 bytes.
                            requests.add("format " + in.readUnsignedByte());
                            in.readFully(new byte[15]);
                        } else {
                            requests.add("update");
                        }
                    }
                } catch (IOException e) {
                    // An I/O error, such as the client closing early, becomes an entry so the
                    // final list comparison shows it.
                    requests.add(e.toString());
                }
            });
            server.start();
            ExternalRendererHolder session = connect(listener.getLocalPort(), null);
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                // Waits for the first round and for the session to have derived its encodings from
                // the server's answer.
                while (requests.size() < 3 || session.getSupportedEncodings().isEmpty()) {
                    Thread.sleep(50);
                }
            });
            assertEquals(List.of(Encoding.UNCOMPRESSED, Encoding.LEVEL_1), session.getSupportedEncodings());
            assertTrue(session.getColorDepths(Encoding.UNCOMPRESSED).contains(Desktop.COLOR_8_BIT));
            // These two choices trigger the second round of requests.
            session.setEncoding(Encoding.UNCOMPRESSED, false);
            session.setColorDepth(Desktop.COLOR_8_BIT, true);
            // Gives the server thread up to 20 s to collect all six requests before they are
            // compared.
            server.join(20000);
            session.disconnect();
            // In each round encodings come before the format and the format before the update; the
            // first round offers encodings 5 and 0 at 32 bits, the second only 0 at 8 bits.
            assertEquals(List.of("encodings [5, 0]", "format 32", "update", "encodings [0]", "format 8", "update"), requests);
        }
    }

    @Test
    void vncPasswordAuthenticatesAndAWrongOneIsRefusedWithTheServersReason() throws Exception {
        // One server both accepts the right password and refuses a wrong one; the refusal must
        // carry the reason text the server sends.
        int port = startServer("-passwd", "secret");
        connect(port, "secret").disconnect();
        RfbServerException refused = assertThrows(RfbServerException.class, () -> connect(port, "wrong"));
        assertTrue(refused.getMessage().contains("password check failed"), refused.getMessage());
        // RFB 3.3: the server names the security type, and a refusal carries no reason
        int oldPort = startServer("-passwd", "secret", "-rfbversion", "3.3");
        refused = assertThrows(RfbServerException.class, () -> connect(oldPort, "wrong"));
        // With no reason from the server, the client builds this fixed message itself.
        assertEquals("VNC authentication: failed", refused.getMessage());
    }

    @Test
    void keysBecomeTheKeysymsTheyTypeAndAreReleasedAsPressed() {
        // The map tracks Shift, so its state carries from one call to the next in the order below.
        VncKeyMap keys = new VncKeyMap();
        assertEquals('a', keys.toKeySym(KeyEvent.VK_A, true));
        assertEquals('a', keys.toKeySym(KeyEvent.VK_A, false));
        assertEquals(0xFFE1, keys.toKeySym(KeyEvent.VK_SHIFT, true));
        // With Shift held, A, 1 and the quote key give their shifted symbols.
        assertEquals('A', keys.toKeySym(KeyEvent.VK_A, true));
        assertEquals('!', keys.toKeySym(KeyEvent.VK_1, true));
        assertEquals('"', keys.toKeySym(KeyEvent.VK_QUOTE, true));
        assertEquals(0xFFE1, keys.toKeySym(KeyEvent.VK_SHIFT, false));
        // A released after Shift still yields 'A', the symbol it was pressed with, so every press
        // and release carry the same keysym.
        assertEquals('A', keys.toKeySym(KeyEvent.VK_A, false));
        assertEquals(0xFF0D, keys.toKeySym(KeyEvent.VK_ENTER, true));
        assertEquals(0xFFC9, keys.toKeySym(KeyEvent.VK_F12, true));
        // A key with no symbol maps to 0.
        assertEquals(0, keys.toKeySym(KeyEvent.VK_UNDEFINED, true));
    }

    /** Connects as the session window does for VNC, into an off-screen view. */
    private static ExternalRendererHolder connect(int port, String password) throws Exception {
        // Each connection gets its own holder and off-screen display; start must precede
        // connectVnc.
        ExternalRendererHolder session = new ExternalRendererHolder(LOG, new MemoryDisplay());
        session.start();
        // Bounded to 20 s, so a stalled handshake fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> session.connectVnc("127.0.0.1", port, password));
        return session;
    }

    /** The Xvfb root weave: one white pixel in four per row, shifted from row to row. */
    private static boolean showsRootWeave(BufferedImage image) {
        // Returns false rather than failing, so the caller's polling loop keeps waiting for the
        // right frame.
        if (image.getWidth() != WIDTH || image.getHeight() != HEIGHT) {
            return false;
        }
        // White column modulo 4 for each row modulo 4; e.g. row 0 is white at x = 3, 7, 11 and row
        // 1 at x = 1, 5, 9.
        int[] whiteColumn = {3, 1, 2, 0};
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int expected = x % 4 == whiteColumn[y % 4] ? 0xFFFFFF : 0;
                // Alpha is masked off; only the RGB bits must match.
                if ((image.getRGB(x, y) & 0xFFFFFF) != expected) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Starts x11vnc on the test's display (an Xvfb started on first use) on a free port (its own
     * port search is slow) and returns the port once it listens.
     */
    private static int startServer(String... options) throws Exception {
        // Skips rather than fails the test when either program is not on PATH.
        Assumptions.assumeTrue(onPath("x11vnc") && onPath("Xvfb"), "x11vnc or Xvfb is not installed");
        if (display == null) {
            // -displayfd 1 makes the display server print its display number on standard output,
            // read on the next line; -retro gives the root weave that showsRootWeave checks.
            Process xvfb = start("Xvfb", "-displayfd", "1", "-retro", "-nolisten", "tcp", "-screen", "0",
                    WIDTH + "x" + HEIGHT + "x24");
            display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
        }
        int port;
        // Binding port 0 and closing the socket again yields a free port number for the VNC server
        // to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<String> cmd = new ArrayList<>(Arrays.asList("x11vnc", "-display", display, "-rfbport", String.valueOf(port),
                "-localhost", "-nocursor", "-forever", "-shared", "-q"));
        cmd.addAll(Arrays.asList(options));
        Process server = start(cmd.toArray(new String[0]));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Reads the server's output until the line starting with PORT=, which appears once it
        // listens; end of output means it exited first.
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.startsWith("PORT=")) {
                return port;
            }
        }
        throw new IllegalStateException("x11vnc did not start");
    }

    private static Process start(String... cmd) throws Exception {
        // Standard error is discarded; standard output stays readable by the caller.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        processes.add(p);
        return p;
    }

    private static boolean onPath(String program) {
        // Looks for an executable file of that name in each PATH directory.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, program).canExecute()) {
                return true;
            }
        }
        return false;
    }
}
