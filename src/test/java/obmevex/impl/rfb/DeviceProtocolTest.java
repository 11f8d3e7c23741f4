/*
 * Checks rules of the device protocol at the session's edge: connect and message handling run
 * against an in-process device on a local socket that does the version handshake and login and
 * then plays a per-test Script, while other tests drive a handler, the dispatcher, the session's
 * socket settings and a bit reader directly. scriptedDevice returns the port at once and serves
 * one connection on a daemon thread; session starts an ExternalRendererHolder whose listener puts
 * every event and error into a queue that each test polls with a timeout.
 */
package obmevex.impl.rfb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import nn.pp.loader.BitInputStream;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.loader.CountingDataOutputStream;
import nn.pp.obmevex.DeviceStateListenerAdapter;
import nn.pp.obmevex.ListenerSet;
import nn.pp.obmevex.RfbServerException;
import nn.pp.obmevex.impl.rfb.V01_32.RfbHandlerV01_32;
import nn.pp.obmevex.impl.rfb.handshake.VersionHandshake;
import nn.pp.text.ErrorInfo;
import remote.obmevex.impl.DispatcherHub;
import remote.obmevex.impl.ExternalRendererHolder;
import remote.obmevex.impl.MemoryDisplay;
import remote.obmevex.impl.NodeDispatcher;

/**
 * Rules of the device protocol the session rests on, against a device that plays a script.
 */
class DeviceProtocolTest {

    /**
     * Bytes the device sends after ServerInit; it runs on the device thread and must flush what it
     * writes.
     */
    interface Script {
        void play(CountingDataOutputStream out) throws Exception;
    }

    /** A device that does the handshake and the login, then plays the script. */
    static int scriptedDevice(int loginResult, Script script) throws Exception {
        // One-shot server: it accepts a single client and is closed in finally.
        ServerSocket server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                CountingDataInputStream in = new CountingDataInputStream(s.getInputStream());
                CountingDataOutputStream out = new CountingDataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                // Consumes the client's first 11 bytes, then answers with version 01.32 and reads
                // the client's version.
                in.readFully(new byte[11]);
                VersionHandshake v = new VersionHandshake();
                v.writeVersion(out, 1, 32);
                v.readVersion(in);
                // Asks for login, then reads and discards its fields: a byte, a count of UTF
                // string pairs, another byte and a string.
                out.write(RfbHandler.MSG_LOGIN);
                out.flush();
                in.readUnsignedByte();
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    in.readUtf();
                    in.readUtf();
                }
                in.readUnsignedByte();
                in.readUtf();
                out.write(RfbHandler.MSG_LOGIN_RESULT);
                out.writeInt((long) loginResult);
                // A non-zero result is followed by the reason and ends the device, so the client
                // never receives ServerInit.
                if (loginResult != 0) {
                    out.writeUTF("no entry");
                    out.flush();
                    return;
                }
                // ServerInit: a 16x16 frame, a zero int, the name, a 16 byte pixel format and 14
                // more zero bytes.
                out.write(RfbHandler.MSG_SERVER_INIT);
                out.writeShortBE(16);
                out.writeShortBE(16);
                out.writeInt(0L);
                out.writeUTF("scripted");
                out.write(new byte[] {32, 24, 1, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
                out.write(new byte[14]);
                out.flush();
                script.play(out);
                // Keeps the socket open for 2 s after the script, so the client can read
                // everything before the close.
                Thread.sleep(2000);
            } catch (Exception e) {
                // the client went away
            } finally {
                try {
                    server.close();
                } catch (java.io.IOException ignored) {
                }
            }
        });
        // Daemon, so a device still waiting for a client does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /**
     * The queue needs room for every event: add on a full ArrayBlockingQueue throws on the
     * listener's thread.
     */
    static ExternalRendererHolder session(BlockingQueue<Object> seen) {
        ExternalRendererHolder session = new ExternalRendererHolder(Logger.getLogger("test"), new MemoryDisplay());
        session.start();
        session.addListener(new DeviceStateListenerAdapter() {
            @Override
            public void onEvent(ErrorInfo info) {
                seen.add(info);
            }

            @Override
            public void onError(Exception e) {
                seen.add(e);
            }
        });
        return session;
    }

    @Test
    void aRefusedLoginEndsTheConnectWithTheDevicesCode() throws Exception {
        // Any non-zero result refuses; the test checks that the exact code and reason reach the
        // exception.
        int port = scriptedDevice(0x10000003, out -> { });
        ExternalRendererHolder session = session(new ArrayBlockingQueue<>(10));
        RfbServerException e = assertThrows(RfbServerException.class,
                () -> session.connectWithCredentials("127.0.0.1", port, false, "1", "admin", "wrong"));
        assertEquals(0x10000003, e.getErrorCode());
        assertEquals("no entry", e.getMessage());
    }

    @Test
    void aMessageSplitAcrossReadsArrivesWhole() throws Exception {
        int port = scriptedDevice(0, out -> {
            // Each byte is flushed alone with a pause, so the client sees the message split over
            // many reads and must still deliver one event with the whole code and text.
            byte[] status = {RfbHandler.MSG_STATUS, 0x12, 0x02, 0x00, 0x0B, 0, 4, 'P', 'o', 'r', 't'};
            for (byte b : status) {
                out.write(b);
                out.flush();
                Thread.sleep(20);
            }
        });
        BlockingQueue<Object> seen = new ArrayBlockingQueue<>(10);
        ExternalRendererHolder session = session(seen);
        session.connectWithCredentials("127.0.0.1", port, false, "1", "admin", "secret");
        Object event = seen.poll(10, TimeUnit.SECONDS);
        assertTrue(event instanceof ErrorInfo, String.valueOf(event));
        assertEquals(302120971, ((ErrorInfo) event).getCode());
        assertEquals("Port", ((ErrorInfo) event).getMessage());
        session.disconnect();
    }

    @Test
    void anUnknownMessageEndsTheSessionWithAnError() throws Exception {
        // A type the client does not know; the resulting error must name it.
        int port = scriptedDevice(0, out -> {
            out.write(99);
            out.flush();
        });
        BlockingQueue<Object> seen = new ArrayBlockingQueue<>(10);
        ExternalRendererHolder session = session(seen);
        session.connectWithCredentials("127.0.0.1", port, false, "1", "admin", "secret");
        Object error = seen.poll(10, TimeUnit.SECONDS);
        assertTrue(error instanceof Exception, String.valueOf(error));
        assertTrue(((Exception) error).getMessage().contains("99"), ((Exception) error).getMessage());
        session.disconnect();
    }

    @Test
    void theRegionAndTheCursorScaleAreSentAsGiven() {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        RfbHandler handler = new RfbHandlerV01_32();
        // No connection exists, so hub, logger and output are set by hand before initHandlers, and
        // the send methods write into the byte buffer.
        handler.hub = new DispatcherHub();
        handler.logger = Logger.getLogger("test");
        handler.outputStream = new CountingDataOutputStream(sent);
        handler.initHandlers();
        handler.sendRect(3, 4, 640, 480, false);
        handler.sendCursorScale(2);
        // Both messages land back to back in one buffer, in call order.
        assertArrayEquals(new byte[] {14, 0, 3, 0, 4, 2, (byte) 128, 1, (byte) 224, 0, 16, 2}, sent.toByteArray());
    }

    @Test
    void leavingFullScreenReachesTheListeners() throws Exception {
        NodeDispatcher nodes = new NodeDispatcher();
        BlockingQueue<Boolean> seen = new ArrayBlockingQueue<>(1);
        nodes.add(new ListenerSet() {
            @Override
            public void setFullscreen(boolean fullscreen) {
                seen.add(fullscreen);
            }
        });
        nodes.setFullscreen(false);
        // The poll waits up to 10 s, so delivery on another thread also passes.
        assertEquals(Boolean.FALSE, seen.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void theSessionsOtherChannelsTakeTheTrustItsOwnConnectionIsGiven() {
        ExternalRendererHolder session = new ExternalRendererHolder(Logger.getLogger("test"), new MemoryDisplay());
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // The factory given for the session's own connection must be the very instance its other
        // channels use.
        session.setSslOptions(factory, true);
        assertSame(factory, session.getSessionSocketFactory());
    }

    @Test
    void aRawImagesBitsReportTheEndOfTheData() throws Exception {
        BitInputStream bits = new BitInputStream(new ByteArrayInputStream(new byte[] {(byte) 0xA5}));
        // 0xA5 is 10100101, so the first three bits, read most significant first, are 101 = 5.
        assertEquals(5, bits.readBits(3));
        // read returns -1 once the only byte has been taken, though five of its bits were unread,
        // and again on a repeated call.
        assertEquals(-1, bits.read());
        assertEquals(-1, bits.read());
    }
}
