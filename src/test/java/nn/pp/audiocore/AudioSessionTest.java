package nn.pp.audiocore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cydavik.kxusgui.app.layout.DisplayDispatcher;

import nn.pp.audiocore.impl.device.AudioDeviceManager;
import nn.pp.audiocore.impl.rap.protocol.Payload;
import nn.pp.audiocore.impl.rap.protocol.RapStatus;
import nn.pp.audiocore.impl.rap.protocol.RapVersion;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.loader.CountingDataOutputStream;
import nn.pp.loader.Dispatcher;
import nn.pp.text.ErrorInfo;
import nn.pp.text.Listener2;

/**
 * The rules of an audio session against a scripted device (this class's Device): what the login
 * carries, how the device's refusal, its protocol version, a frame type the client does not know
 * and its close with an error code reach the caller. The local lines are the stand-in sound card's.
 */
class AudioSessionTest {
    static AudioDevice card;

    @BeforeAll
    static void soundCard() throws Exception {
        System.setProperty("standin.soundcard", "true");
        card = AudioDeviceManager.getPlaybackDevice("default [default]");
        // listener calls go to the event thread of whatever dispatcher is current; a display of
        // another test may be gone, so the default one is used
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[] {Dispatcher.class.getDeclaredField("current"),
                DisplayDispatcher.class.getDeclaredField("display")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    void theLoginCarriesSlotFormatsAndCredentialsAndTheDevicesCloseWithAnErrorEndsTheSession() throws Exception {
        Device device = new Device("01.00", 0, "", true);
        List<String> events = new CopyOnWriteArrayList<>();
        AudioSession session = new AudioSession(Logger.getLogger("test"));
        session.addAudioListener(new AudioListenerAdapter() {
            @Override
            public void onStarted(boolean partial) {
                events.add("started " + partial);
            }

            @Override
            public void onFinished(boolean success) {
                events.add("finished " + success);
            }

            @Override
            public void onFailed(Exception e) {
                events.add("failed " + e);
            }
        });
        session.addErrorListener(new Listener2() {
            @Override
            public void onEvent(ErrorInfo error) {
                events.add("event " + error.getCode() + " " + error.getMessage());
            }

            @Override
            public void onMessage(String message) {
                events.add("message " + message);
            }
        });
        session.connectWithCredentials("127.0.0.1", device.port, false, "P7", 42, 2, card, new AudioFormat(48000, 16, 2),
                null, null, "admin", "secret");
        // an unknown frame and samples come before the close, which is reported all the same
        for (int i = 0; i < 100 && events.size() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals("3 P7 42 2 48000/16/2 0/0/0 admin secret", device.login);
        assertEquals(List.of("started false", "event 5 Target switched off", "finished false"), events);
    }

    @Test
    void aRefusedLoginOrAnotherProtocolVersionThrowsWithTheDevicesReason() throws Exception {
        AudioSession session = new AudioSession(Logger.getLogger("test"));
        Device refusing = new Device("01.00", 268435459, "Authentication failed", false);
        ProtocolException refused = assertThrows(ProtocolException.class, () -> session.connectWithSessionId("127.0.0.1",
                refusing.port, false, "P7", 42, 2, card, new AudioFormat(8000, 8, 1), null, null, "expired"));
        assertEquals(268435459, refused.getErrorCode());
        assertEquals("Authentication failed", refused.getMessage());
        assertEquals("1 P7 42 2 8000/8/1 0/0/0 expired", refusing.login);

        Device newer = new Device("02.00", 0, "", false);
        assertThrows(ProtocolException.class, () -> session.connectWithSessionId("127.0.0.1", newer.port, false, "P7",
                42, 2, card, new AudioFormat(8000, 8, 1), null, null, "S-1"));
        // nothing is left running: the next connect is not refused as a second session
        Device accepting = new Device("01.00", 0, "", false);
        session.connectWithSessionId("127.0.0.1", accepting.port, false, "P7", 42, 2, card, new AudioFormat(8000, 8, 1),
                null, null, "S-1");
        session.disconnect(false);
    }

    /**
     * One connection of a scripted device: its version line, the client's login read into login
     * ("type port session slot playback capture credentials..."), the result; once accepted and
     * when told to, a frame of an unknown type, samples and a close with code 5.
     */
    static final class Device {
        final int port;
        volatile String login = "";

        Device(String version, int code, String message, boolean closeWithError) throws IOException {
            ServerSocket server = new ServerSocket(0);
            port = server.getLocalPort();
            Thread thread = new Thread(() -> {
                try (server; Socket socket = server.accept()) {
                    CountingDataInputStream in = new CountingDataInputStream(new BufferedInputStream(socket.getInputStream()));
                    CountingDataOutputStream out = new CountingDataOutputStream(socket.getOutputStream());
                    in.readFully(new byte[11]);
                    new RapVersion().writeVersion(out, Integer.parseInt(version.substring(0, 2)),
                            Integer.parseInt(version.substring(3)));
                    in.readFully(new byte[16]);
                    StringBuilder text = new StringBuilder();
                    int type = in.readUnsignedByte();
                    text.append(type).append(' ').append(in.readUtf()).append(' ').append(in.readInt()).append(' ')
                            .append(in.readUnsignedByte());
                    for (int i = 0; i < 2; i++) {
                        text.append(' ').append(in.readInt()).append('/').append(in.readUnsignedByte()).append('/')
                                .append(in.readUnsignedByte());
                    }
                    for (int i = 0; i < (type == 2 ? 3 : type == 3 ? 2 : 1); i++) {
                        text.append(' ').append(in.readUtf());
                    }
                    login = text.toString();
                    out.writeInt((long) code);
                    out.writeUTF(message);
                    out.flush();
                    if (closeWithError) {
                        new Payload().send(out, 9, new byte[] {1, 2, 3});
                        new Payload().send(out, Payload.PLAYBACK_DATA, new byte[1920]);
                        new RapStatus().sendClose(out, 5, "Target switched off");
                    }
                    socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(10));
                    while (in.read() >= 0) {
                        // until the client closes
                    }
                } catch (IOException e) {
                    // the client went
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }
}
