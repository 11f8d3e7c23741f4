/*
 * Stand-in for the KVM device (a KVM-over-IP appliance, a server that commands other machines),
 * which is not rebuilt: a small server that speaks the device protocol exactly as the client's
 * own protocol classes define it (obmevex.impl.rfb: RfbHandler's message types, the readers and
 * writers of V01_21 .. V01_31, the handshake classes), so that the client can be run and tested.
 * It checks the login against its arguments, draws a screen of its own, applies the client's
 * keys and pointer to it and sends it as raw frame updates.
 *
 * The same port also takes the channels the client opens for the USB devices of a session; the
 * first 11 bytes the client sends tell them apart: the KVM greeting (AuthHandshake), the audio
 * hello (RapHello, exchange in nn.pp.audiocore.impl.rap.RapConnection), "VMEDIA 1.0\n" (virtual
 * media, exchange in nn.pp.vmcore.VMCore) and "SCARD 1.00\n" (smart card, exchange in
 * com.cydavik.smartcard.Connector and Session). Each checks its login like the KVM login. The
 * device plays a tone to an audio channel and counts what the microphone sends, reads the first
 * blocks of a virtual-media drive (and logs the ISO volume or FAT label), and sends a SELECT to
 * the card of a smart-card channel; the KVM sessions hear of the audio state, the ISO mounts and
 * the USB slot configuration (three slots: one for a CD-ROM or a mass storage drive, one for a
 * smart card reader, one for audio).
 *
 *   java -cp <classes> standin.KvmDevice --port 5900 [--tls] [--user admin --password secret]
 *        [--session-id ID] [--rdm-session-id ID] [--port-name NAME] [--size 800x600] [--iso PATH]
 *        [--features smartcard,external_device,reset_cache,auto_bandwidth,audio,quality_settings=false]
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import nn.pp.audiocore.impl.rap.protocol.Payload;
import nn.pp.audiocore.impl.rap.protocol.RapHello;
import nn.pp.audiocore.impl.rap.protocol.RapStatus;
import nn.pp.audiocore.impl.rap.protocol.RapVersion;
import nn.pp.loader.CountingDataInputStream;
import nn.pp.loader.CountingDataOutputStream;
import nn.pp.obmevex.impl.rfb.handshake.AuthHandshake;
import nn.pp.obmevex.impl.rfb.handshake.VersionHandshake;
import obmevex.impl.rfb.RfbHandler;
import obmevex.impl.rfb.V01_22.ByteReader;
import obmevex.impl.rfb.V01_22.ClientCutWriter;
import obmevex.impl.rfb.V01_22.ColourMapWriter;
import obmevex.impl.rfb.V01_22.FieldWriter;
import obmevex.impl.rfb.V01_22.IntReader;
import obmevex.impl.rfb.V01_22.KeyEventWriter;
import obmevex.impl.rfb.V01_22.KeyWriter;
import obmevex.impl.rfb.V01_22.PointerEventWriter;
import obmevex.impl.rfb.V01_22.RectWriter;
import obmevex.impl.rfb.V01_22.RefreshWriter;
import obmevex.impl.rfb.V01_22.RequestWriter;
import obmevex.impl.rfb.V01_22.ScaleWriter;
import obmevex.impl.rfb.V01_22.UpdateWriter;
import obmevex.impl.rfb.V01_26.CursorWriter;
import obmevex.impl.rfb.V01_27.KeyboardWriter;
import obmevex.impl.rfb.V01_27.PixelFormatWriter;
import obmevex.impl.rfb.V01_27.PropertyWriter;
import obmevex.impl.rfb.V01_27.TextWriter;
import obmevex.impl.rfb.V01_29.ClipboardWriter;
import obmevex.impl.rfb.V01_29.LaunchWriter;
import obmevex.impl.rfb.V01_31.CloseWriter;
import obmevex.impl.rfb.V01_31.PingWriter;

public final class KvmDevice {
  /** Code of the event the client takes as "switched to port"; its message is the port name. */
  public static final int SWITCHED_TO_PORT = 302120971;
  /** Code of a refused login ("Authentication failed"). */
  public static final int AUTHENTICATION_FAILED = 268435459;
  /** Code of a refused audio channel while another one runs on the port. */
  public static final int AUDIO_CONNECTED = -1878982653;

  private final Map<String, String> options = new LinkedHashMap<String, String>();
  private final int width;
  private final int height;

  // The device's state, kept across sessions.
  /** Analog video settings in Session's slider order: supported, min, max, value. */
  private final int[][] sliders = {
      {1, 1000, 2000, 1344}, {1, 0, 31, 16}, {1, 0, 300, 160}, {1, 0, 100, 35}, {1, 0, 127, 64},
      {1, 0, 127, 64}, {1, 0, 127, 64}, {1, 0, 127, 64}, {1, 0, 127, 64}, {1, 0, 127, 64}, {1, 0, 127, 64},
      {1, 0, 7, 2}};
  private final int[] pendingSliders = new int[sliders.length];
  private boolean autoSense = true;
  private boolean calibration = false;
  private boolean pendingAutoSense, pendingCalibration;
  private int noiseFilter = 2;
  private int quality = 0;
  private int compression = 0;
  private final String[] profiles = {"Generic", "Troubleshooting 1", "BIOS"};
  private int activeProfile = 0;
  private int ledMode = 0;
  private int ledInterval = 1;
  private boolean power = true;
  private String clipboard = "";
  private final List<String[]> mounts = new ArrayList<String[]>();
  /** USB slot flags (VmConfig: 1 the CD-ROM's slot, 4 the mass storage's, 8 a smart card's, 16 audio's). */
  private final int[] slotFlags = {0x05, 0x08, 0x10};
  /** Format names of the running audio channel's directions, null while not connected. */
  private String playbackFormat;
  private String captureFormat;
  private boolean audioConnected;
  /** The logged-in KVM sessions, which hear of state changes. */
  private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
  /** The id the last KVM session was given. */
  private int lastSessionId;

  public KvmDevice(Map<String, String> options) {
    this.options.putAll(options);
    String[] size = option("size", "800x600").split("x");
    this.width = Integer.parseInt(size[0]);
    this.height = Integer.parseInt(size[1]);
  }

  private String option(String name, String fallback) {
    String v = this.options.get(name);
    return v != null ? v : fallback;
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> options = new LinkedHashMap<String, String>();
    for (int i = 0; i < args.length; i++) {
      String name = args[i].replaceFirst("^--", "");
      if (name.equals("tls")) {
        options.put(name, "true");
      } else if (i + 1 < args.length) {
        options.put(name, args[++i]);
      }
    }
    KvmDevice device = new KvmDevice(options);
    if (options.containsKey("iso")) {
      device.mounts.add(new String[] {"0", "ISO Image", options.get("iso"), "1"});
    }
    device.serve();
  }

  /** Accepts connections until the process ends, one session thread each. */
  public void serve() throws Exception {
    int port = Integer.parseInt(option("port", "5900"));
    ServerSocket server = Boolean.parseBoolean(option("tls", "false")) ? tlsServerSocket(port) : new ServerSocket(port);
    log("listening on port " + server.getLocalPort() + (server instanceof javax.net.ssl.SSLServerSocket ? " (TLS)" : ""));
    while (true) {
      final Socket socket = server.accept();
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            new Session(socket).run();
          } catch (EOFException e) {
            log("client closed the connection");
          } catch (Exception e) {
            log("session ended: " + e);
          } finally {
            try {
              socket.close();
            } catch (IOException ignored) {
            }
          }
        }
      }, "session").start();
    }
  }

  private SSLContext tls;

  /** A TLS server socket with a key pair keytool makes for this run, unless --keystore names one. */
  private ServerSocket tlsServerSocket(int port) throws Exception {
    return tlsContext().getServerSocketFactory().createServerSocket(port);
  }

  private synchronized SSLContext tlsContext() throws Exception {
    if (this.tls != null) {
      return this.tls;
    }
    String path = option("keystore", null);
    char[] pass = option("storepass", "standin").toCharArray();
    if (path == null) {
      File store = File.createTempFile("standin", ".p12");
      store.delete();
      store.deleteOnExit();
      String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
      Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048",
          "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
          "-storepass", new String(pass), "-keypass", new String(pass)).inheritIO().start();
      if (p.waitFor() != 0) {
        throw new IOException("keytool failed");
      }
      path = store.getPath();
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(path)) {
      ks.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    this.tls = ctx;
    return ctx;
  }

  private static synchronized void log(String text) {
    System.out.println("[device] " + text);
    System.out.flush();
  }

  /** A login of any channel: the session id, the RDM session id, or user name and password. */
  private boolean accepted(String user, String password, String sessionId, String rdmSessionId) {
    String id = option("session-id", null);
    String rdm = option("rdm-session-id", null);
    String knownUser = option("user", null);
    if (id != null && id.equals(sessionId)) {
      return true;
    }
    if (rdm != null && rdm.equals(rdmSessionId)) {
      return true;
    }
    return knownUser != null && knownUser.equals(user) && option("password", "").equals(password);
  }

  /**
   * The credentials of an audio or virtual-media login, by its auth type (1 session id; 2 RDM
   * session id, proxy connection id, proxy-uses-SSL text; 3 user name, password), checked.
   */
  private boolean channelLogin(CountingDataInputStream in, int authType, String channel) throws IOException {
    String user = null, password = null, sessionId = null, rdm = null;
    if (authType == 1) {
      sessionId = in.readUtf();
    } else if (authType == 2) {
      rdm = in.readUtf();
      log(channel + " proxy connection " + in.readUtf() + " ssl " + in.readUtf());
    } else if (authType == 3) {
      user = in.readUtf();
      password = in.readUtf();
    } else {
      throw new IOException(channel + ": unknown login type " + authType);
    }
    boolean ok = accepted(user, password, sessionId, rdm);
    log(channel + " login " + (user != null ? "user=" + user : sessionId != null ? "session=" + sessionId : "rdm=" + rdm)
        + (ok ? "" : ", refused"));
    return ok;
  }

  /** A message to one KVM session. */
  private interface StateMessage {
    void send(Session session) throws IOException;
  }

  /** Tells every logged-in KVM session of a changed state. */
  private void broadcast(StateMessage message) {
    for (Session session : sessions) {
      try {
        message.send(session);
      } catch (IOException e) {
        log("state not sent: " + e);
      }
    }
  }

  private static String hex(byte[] data, int length) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < length; i++) {
      text.append(String.format("%02X", data[i] & 0xFF));
    }
    return text.toString();
  }

  /** One client connection. */
  private final class Session {
    private final CountingDataInputStream in;
    private final CountingDataOutputStream out;
    private final BufferedImage screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    private final StringBuilder typed = new StringBuilder();
    private final List<int[]> clicks = new ArrayList<int[]>();
    private int pointerX = -1, pointerY = -1, buttons;
    private boolean changed = true;
    /** The device's id of this KVM session, sent with the USB slots. */
    private int id;

    private final String address;

    Session(Socket socket) throws Exception {
      this.address = socket.getInetAddress().getHostAddress();
      PushbackInputStream raw = new PushbackInputStream(socket.getInputStream(), 1);
      int first = raw.read();
      if (first == 0) {
        // A proxied connection first names its proxy connection id (u16 length, UTF-8), and
        // then may switch to TLS (its first record byte is 0x16).
        byte[] id = new byte[raw.read()];
        new DataInputStream(raw).readFully(id);
        log("proxy connection " + new String(id, "UTF-8"));
        int next = raw.read();
        if (next == 0x16) {
          socket = tlsContext().getSocketFactory().createSocket(socket,
              new java.io.ByteArrayInputStream(new byte[] {0x16}), true);
          ((SSLSocket) socket).setUseClientMode(false);
          raw = new PushbackInputStream(socket.getInputStream(), 1);
          log("proxy switched to TLS");
        } else {
          raw.unread(next);
        }
      } else {
        raw.unread(first);
      }
      this.in = new CountingDataInputStream(new BufferedInputStream(raw));
      this.out = new CountingDataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** The client's first 11 bytes pick the channel. */
    void run() throws Exception {
      byte[] greeting = new byte[11];
      this.in.readFully(greeting);
      ByteArrayOutputStream auth = new ByteArrayOutputStream();
      new AuthHandshake().sendAuth(new CountingDataOutputStream(auth));
      ByteArrayOutputStream rap = new ByteArrayOutputStream();
      new RapHello().sendHello(new CountingDataOutputStream(rap));
      if (Arrays.equals(greeting, rap.toByteArray())) {
        new AudioChannel(this.in, this.out).run();
      } else if (Arrays.equals(greeting, "VMEDIA 1.0\n".getBytes("US-ASCII"))) {
        new MediaChannel(this.in, this.out).run();
      } else if (Arrays.equals(greeting, "SCARD 1.00\n".getBytes("US-ASCII"))) {
        new SmartCardChannel(this.in, this.out).run();
      } else if (!Arrays.equals(greeting, auth.toByteArray())) {
        throw new IOException("bad greeting");
      } else {
        try {
          handshake();
          login();
          while (true) {
            if (!message(this.in.readUnsignedByte())) {
              return;
            }
          }
        } finally {
          sessions.remove(this);
        }
      }
    }

    /** After the client's greeting: the device's version (01.32), the client's echo. */
    private void handshake() throws IOException {
      VersionHandshake version = new VersionHandshake();
      version.writeVersion(this.out, 1, Integer.parseInt(option("minor-version", "32")));
      version.readVersion(this.in);
      log("client speaks " + version.majorVersion + "." + version.minorVersion);
    }

    /** Asks for the login, reads the properties and the session id, and checks them. */
    private void login() throws IOException {
      this.out.write(RfbHandler.MSG_LOGIN);
      this.out.flush();
      Map<String, String> props = new LinkedHashMap<String, String>();
      String sessionId = null;
      while (sessionId == null) {
        int type = this.in.readUnsignedByte();
        if (type == ClipboardWriter.TYPE) {
          int n = this.in.readUnsignedShort();
          for (int i = 0; i < n; i++) {
            props.put(this.in.readUtf(), this.in.readUtf());
          }
        } else if (type == LaunchWriter.TYPE) {
          log("multi-monitor association " + this.in.readUtf());
        } else if (type == TextWriter.TYPE) {
          sessionId = this.in.readUtf();
        } else {
          throw new IOException("unexpected message " + type + " during login");
        }
      }
      String password = props.remove("PASSWORD");
      log("login port=" + props.get("PORT_ID") + " user=" + props.get("USERNAME") + " session=" + sessionId
          + " rdm=" + props.get("RDM_SESSION_ID"));
      if (!accepted(props.get("USERNAME"), password, sessionId, props.get("RDM_SESSION_ID"))) {
        log("login refused");
        this.out.write(RfbHandler.MSG_LOGIN_RESULT);
        this.out.writeInt((long) AUTHENTICATION_FAILED);
        this.out.writeUTF("Authentication failed");
        this.out.flush();
        throw new EOFException();
      }
      this.out.write(RfbHandler.MSG_LOGIN_RESULT);
      this.out.writeInt(0L);
      synchronized (KvmDevice.this) {
        this.id = ++lastSessionId;
      }
      serverInit();
      String portName = option("port-name", props.containsKey("PORT_ID") ? props.get("PORT_ID") : "Port 1");
      this.out.write(RfbHandler.MSG_STATUS);
      this.out.writeInt((long) SWITCHED_TO_PORT);
      this.out.writeUTF(portName);
      this.out.flush();
      log("switched to port " + portName);
      this.out.write(RfbHandler.MSG_USERS);
      this.out.writeShortBE(1);
      this.out.writeUTF(props.containsKey("USERNAME") ? props.get("USERNAME") : "session");
      this.out.writeUTF(this.address);
      this.out.flush();
      sendState();
      sendSlots();
      sessions.add(this);
    }

    private void serverInit() throws IOException {
      this.out.write(RfbHandler.MSG_SERVER_INIT);
      this.out.writeShortBE(width);
      this.out.writeShortBE(height);
      this.out.writeInt(0L);
      this.out.writeUTF(option("name", "KVM Device"));
      // pixel format: 32 bpp, depth 24, big endian, true colour, 255/255/255, shifts 16/8/0
      this.out.write(32);
      this.out.write(24);
      this.out.write(1);
      this.out.write(1);
      this.out.writeShortBE(255);
      this.out.writeShortBE(255);
      this.out.writeShortBE(255);
      this.out.write(16);
      this.out.write(8);
      this.out.write(0);
      this.out.write(new byte[3]);
      this.out.writeInt(0L);
      this.out.writeInt(0L);
      this.out.writeInt(0L);
      String[] features = option("features", "smartcard,external_device,reset_cache,auto_bandwidth,audio").split(",");
      this.out.writeShortBE(features.length + 1);
      for (String f : features) {
        // "name" offers a feature, "name=false" withholds it (e.g. compression_settings=false)
        String[] nameValue = f.split("=", 2);
        this.out.writeUTF(nameValue[0]);
        this.out.writeUTF(nameValue.length > 1 ? nameValue[1] : "true");
      }
      this.out.writeUTF("power");
      this.out.writeUTF(String.valueOf(power));
      this.out.flush();
    }

    /** Handles one client message; false ends the session. */
    private boolean message(int type) throws Exception {
      DataInputStream d = new DataInputStream(this.in);
      switch (type) {
        case ClientCutWriter.TYPE:
          d.readFully(new byte[19]);
          log("pixel format");
          return true;
        case FieldWriter.TYPE:
          log("encoding 0x" + Integer.toHexString(d.readInt()));
          return true;
        case UpdateWriter.TYPE:
          boolean incremental = d.readUnsignedByte() != 0;
          d.readFully(new byte[8]);
          sendUpdate(incremental);
          return true;
        case KeyWriter.TYPE:
          key(d.readInt());
          return true;
        case ColourMapWriter.TYPE:
          int mask = d.readUnsignedByte();
          pointer(d.readUnsignedShort(), d.readUnsignedShort(), mask);
          return true;
        case KeyEventWriter.TYPE:
          synchronized (KvmDevice.this) {
            clipboard = this.in.readUtf();
            log("clipboard " + clipboard);
            this.out.write(RfbHandler.MSG_CLIPBOARD);
            this.out.writeUTF(clipboard);
            this.out.flush();
          }
          return true;
        case TextWriter.TYPE:
        case LaunchWriter.TYPE:
          log("text " + this.in.readUtf());
          return true;
        case IntReader.TYPE:
        case CursorWriter.TYPE:
        case PingWriter.TYPE:
          log("message " + type + " value " + d.readInt());
          return true;
        case ByteReader.TYPE:
        case RefreshWriter.TYPE:
          log("message " + type + " value " + d.readUnsignedByte());
          return true;
        case RectWriter.TYPE:
          d.readFully(new byte[9]);
          log("view region");
          return true;
        case PixelFormatWriter.TYPE:
          log("flag " + d.readUnsignedByte() + " " + d.readUnsignedByte());
          return true;
        case ScaleWriter.TYPE:
          log("scale " + d.readUnsignedShort() + "x" + d.readUnsignedShort());
          return true;
        case RequestWriter.TYPE:
          log("settings requested");
          sendState();
          return true;
        case KeyboardWriter.TYPE:
          int monitors = d.readUnsignedShort();
          for (int i = 0; i < monitors; i++) {
            log("monitor " + this.in.readUtf() + " " + d.readShort() + "," + d.readShort() + " " + d.readUnsignedShort()
                + "x" + d.readUnsignedShort());
          }
          return true;
        case PropertyWriter.TYPE:
          property(this.in.readUtf(), this.in.readUtf());
          return true;
        case PointerEventWriter.TYPE:
          command(this.in.readUtf(), d.readInt());
          d.readInt();
          return true;
        case RfbHandler.MSG_LED_STATE:
          synchronized (KvmDevice.this) {
            ledMode = d.readUnsignedByte();
            ledInterval = d.readUnsignedByte();
            log("external device mode " + ledMode + " interval " + ledInterval);
          }
          sendLedState();
          return true;
        case CloseWriter.TYPE:
          log("client closed the session");
          return false;
        default:
          log("unknown message " + type);
          return false;
      }
    }

    /** Named device commands (PointerEventWriter). */
    private void command(String name, int value) throws IOException {
      log("command " + name + " " + value);
      synchronized (KvmDevice.this) {
        if (name.startsWith("video_setting_")) {
          pendingSliders[Integer.parseInt(name.substring(14))] = value;
          return;
        }
        switch (name) {
          case "quality":
            quality = value;
            return;
          case "compression":
            compression = value;
            return;
          case "noise_filter":
            if (value >= 0) {
              noiseFilter = value;
              // the session that made the change knows it; the port's other sessions hear of it
              broadcast(s -> {
                if (s != this) {
                  s.sendState();
                }
              });
            }
            return;
          case "video_auto_sense":
            pendingAutoSense = value != 0;
            return;
          case "video_auto_calibration":
            pendingCalibration = value != 0;
            return;
          case "usb_profile":
            activeProfile = value;
            broadcast(Session::sendProfiles);
            return;
          case "power":
            power = value != 2;
            log("power " + (value == 1 ? "on" : value == 2 ? "off" : "cycle") + ", target is " + (power ? "on" : "off"));
            this.out.write(RfbHandler.MSG_PROPERTIES);
            this.out.writeShortBE(1);
            this.out.writeUTF("power");
            this.out.writeUTF(String.valueOf(power));
            this.out.flush();
            return;
          case "usage":
          case "auto_bandwidth":
            return;
          case "mouse_sync":
            log("mouse synchronized");
            return;
          case "mouse_mode":
            log("mouse mode " + (value == 1 ? "absolute" : value == 2 ? "automatic" : "standard"));
            return;
          case "video":
            if (value == 1) {
              for (int i = 0; i < sliders.length; i++) {
                sliders[i][3] = pendingSliders[i];
              }
              autoSense = pendingAutoSense;
              calibration = pendingCalibration;
            } else if (value == 3) {
              sliders[nn.pp.obmevex.Session.CLOCK][3] = 1344;
              sliders[nn.pp.obmevex.Session.PHASE][3] = 16;
            } else if (value == 4) {
              calibration = true;
            }
            break;
          default:
            return;
        }
      }
      sendState();
    }

    private void property(String name, String value) throws IOException {
      log("property " + name + "=" + value);
      if ("iso_mount".equals(name)) {
        String[] slotState = value.split(":");
        synchronized (KvmDevice.this) {
          for (String[] m : mounts) {
            if (m[0].equals(slotState[0])) {
              m[3] = slotState[1];
            }
          }
        }
        sendMounts();
      }
    }

    /** Everything the client shows of the device: video settings, USB profiles, audio, LED. */
    private void sendState() throws IOException {
      synchronized (KvmDevice.this) {
        this.out.write(RfbHandler.MSG_VIDEO_SETTINGS);
        this.out.write(sliders.length);
        for (int i = 0; i < sliders.length; i++) {
          pendingSliders[i] = sliders[i][3];
          this.out.write(sliders[i][0]);
          this.out.writeInt((long) sliders[i][1]);
          this.out.writeInt((long) sliders[i][2]);
          this.out.writeInt((long) sliders[i][3]);
        }
        pendingAutoSense = autoSense;
        pendingCalibration = calibration;
        this.out.write(1);
        this.out.write(autoSense ? 1 : 0);
        this.out.write(1);
        this.out.write(calibration ? 1 : 0);
        this.out.writeShortBE(width);
        this.out.writeShortBE(height);
        this.out.writeShortBE(60);
        this.out.writeInt((long) compression);
        this.out.write(1);
        this.out.writeInt((long) noiseFilter);
        this.out.writeInt(0L);
        this.out.writeInt(7L);
        this.out.flush();
      }
      sendProfiles();
      sendAudioState();
      sendLedState();
      sendMounts();
    }

    private void sendProfiles() throws IOException {
      synchronized (KvmDevice.this) {
        this.out.write(RfbHandler.MSG_USB_PROFILES);
        this.out.writeShortBE(profiles.length);
        for (int i = 0; i < profiles.length; i++) {
          this.out.writeInt((long) i);
          this.out.writeUTF(profiles[i]);
          this.out.write(i == 0 ? 1 : 0);
        }
        this.out.writeInt((long) activeProfile);
        this.out.flush();
      }
    }

    private void sendAudioState() throws IOException {
      synchronized (KvmDevice.this) {
        this.out.write(RfbHandler.MSG_AUDIO_STATE);
        this.out.write(playbackFormat != null ? 1 : 0);
        this.out.writeUTF(playbackFormat != null ? playbackFormat : "");
        this.out.write(captureFormat != null ? 1 : 0);
        this.out.writeUTF(captureFormat != null ? captureFormat : "");
        this.out.write(0);
        this.out.writeUTF("48000/16/2");
        this.out.flush();
      }
    }

    private void sendSlots() throws IOException {
      synchronized (KvmDevice.this) {
        this.out.write(RfbHandler.MSG_SLOTS);
        this.out.writeInt((long) this.id);
        this.out.writeUTF("");
        this.out.writeShortBE(slotFlags.length);
        for (int flags : slotFlags) {
          this.out.writeInt((long) flags);
        }
        this.out.flush();
      }
    }

    private void sendLedState() throws IOException {
      synchronized (KvmDevice.this) {
        this.out.write(RfbHandler.MSG_LED_STATE);
        this.out.write(1);
        this.out.write(ledMode);
        this.out.write(ledInterval);
        this.out.flush();
      }
    }

    private void sendMounts() throws IOException {
      synchronized (KvmDevice.this) {
        this.out.write(RfbHandler.MSG_MOUNTS);
        this.out.writeShortBE(mounts.size());
        for (String[] m : mounts) {
          this.out.write(Integer.parseInt(m[0]));
          this.out.writeUTF(m[1]);
          this.out.writeUTF(m[2]);
          this.out.write(Integer.parseInt(m[3]));
        }
        this.out.flush();
      }
    }

    private void key(int key) {
      boolean released = key < 0;
      int code = key & 0x7FFFFFFF;
      log("key " + code + (released ? " up" : " down"));
      if (!released) {
        if (code >= 0x20 && code < 0x7F) {
          this.typed.append((char) code);
        } else if (code == '\n') {
          this.typed.append(' ');
        }
        this.changed = true;
      }
    }

    private void pointer(int x, int y, int mask) {
      log("pointer " + x + "," + y + " buttons " + mask);
      if ((mask & 1) != 0 && (this.buttons & 1) == 0) {
        this.clicks.add(new int[] {x, y});
      }
      this.pointerX = x;
      this.pointerY = y;
      this.buttons = mask;
      this.changed = true;
    }

    /** A full frame on a full request; on an incremental one, a frame once the screen changed. */
    private void sendUpdate(boolean incremental) throws Exception {
      if (incremental && !this.changed) {
        Thread.sleep(100);
      }
      // state messages of other threads (the USB channels) go out between whole messages
      synchronized (KvmDevice.this) {
        writeUpdate(incremental);
      }
    }

    private void writeUpdate(boolean incremental) throws IOException {
      this.out.write(RfbHandler.MSG_FRAMEBUFFER_UPDATE);
      this.out.write(0);
      if (incremental && !this.changed) {
        this.out.writeShortBE(0);
        this.out.flush();
        return;
      }
      this.changed = false;
      draw();
      this.out.writeShortBE(1);
      int length = 4 * width * height;
      this.out.writeShortBE(0);
      this.out.writeShortBE(0);
      this.out.writeShortBE(width);
      this.out.writeShortBE(height);
      this.out.writeInt(0L);
      this.out.writeInt((long) length);
      int[] row = new int[width];
      byte[] bytes = new byte[4 * width];
      for (int y = 0; y < height; y++) {
        this.screen.getRGB(0, y, width, 1, row, 0, width);
        for (int x = 0; x < width; x++) {
          int p = row[x];
          bytes[4 * x] = 0;
          bytes[4 * x + 1] = (byte) (p >> 16);
          bytes[4 * x + 2] = (byte) (p >> 8);
          bytes[4 * x + 3] = (byte) p;
        }
        this.out.write(bytes);
      }
      // rectangles are padded to 8 bytes (protocol 01.30 and later)
      this.out.write(new byte[(8 - length % 8) % 8]);
      this.out.flush();
    }

    private void draw() {
      Graphics2D g = this.screen.createGraphics();
      for (int y = 0; y < height; y++) {
        g.setColor(new Color(0, 40 + 80 * y / height, 120 + 100 * y / height));
        g.drawLine(0, y, width, y);
      }
      g.setColor(Color.WHITE);
      g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
      g.drawString(option("name", "KVM Device") + " - " + option("port-name", "Port 1"), 20, 40);
      g.drawString("> " + this.typed, 20, 80);
      g.setColor(Color.YELLOW);
      for (int[] c : this.clicks) {
        g.fillOval(c[0] - 4, c[1] - 4, 9, 9);
      }
      if (this.pointerX >= 0) {
        g.setColor(Color.RED);
        g.drawLine(this.pointerX - 6, this.pointerY, this.pointerX + 6, this.pointerY);
        g.drawLine(this.pointerX, this.pointerY - 6, this.pointerX, this.pointerY + 6);
      }
      g.dispose();
    }
  }

  /**
   * An audio channel (RAP): the device's version, the client's, the login with the formats, the
   * result; then a 440 Hz tone in the playback format and the microphone's frames, until either
   * side sends a CLOSE frame.
   */
  private final class AudioChannel {
    private final CountingDataInputStream in;
    private final CountingDataOutputStream out;
    private volatile boolean running = true;
    private int captureFrames;
    private long captureBytes;
    private int playbackFrames;

    AudioChannel(CountingDataInputStream in, CountingDataOutputStream out) {
      this.in = in;
      this.out = out;
    }

    void run() throws Exception {
      RapVersion version = new RapVersion();
      version.writeVersion(this.out, 1, 0);
      version.readVersion(this.in);
      int authType = this.in.readUnsignedByte();
      String portId = this.in.readUtf();
      int kvmSession = this.in.readInt();
      int slot = this.in.readUnsignedByte();
      int[] playback = {this.in.readInt(), this.in.readUnsignedByte(), this.in.readUnsignedByte()};
      int[] capture = {this.in.readInt(), this.in.readUnsignedByte(), this.in.readUnsignedByte()};
      int refusal = channelLogin(this.in, authType, "audio") ? 0 : AUTHENTICATION_FAILED;
      synchronized (KvmDevice.this) {
        if (refusal == 0 && audioConnected) {
          refusal = AUDIO_CONNECTED;
        } else if (refusal == 0) {
          audioConnected = true;
          playbackFormat = playback[0] > 0 ? playback[0] + "/" + playback[1] + "/" + playback[2] : null;
          captureFormat = capture[0] > 0 ? capture[0] + "/" + capture[1] + "/" + capture[2] : null;
        }
      }
      this.out.writeInt((long) refusal);
      this.out.writeUTF(refusal == 0 ? "" : refusal == AUTHENTICATION_FAILED ? "Authentication failed"
          : "Audio is already connected to this port.");
      this.out.flush();
      if (refusal == AUDIO_CONNECTED) {
        log("audio refused: another audio channel runs");
      }
      if (refusal != 0) {
        return;
      }
      log("audio connected on port " + portId + ", slot " + slot + ", KVM session " + kvmSession + ": playback "
          + playbackFormat + ", capture " + captureFormat);
      broadcast(Session::sendAudioState);
      Thread tone = null;
      try {
        if (playback[0] > 0) {
          tone = new Thread(() -> playTone(playback[0], playback[1], playback[2]), "audio playback");
          tone.setDaemon(true);
          tone.start();
        }
        receive();
      } finally {
        this.running = false;
        if (tone != null) {
          tone.join(1000);
        }
        synchronized (KvmDevice.this) {
          audioConnected = false;
          playbackFormat = null;
          captureFormat = null;
        }
        log("audio disconnected: " + playbackFrames + " playback frames sent, " + captureFrames
            + " capture frames received (" + captureBytes + " bytes)");
        broadcast(Session::sendAudioState);
      }
    }

    /** The client's frames: microphone samples, counted, and CLOSE; any other type ends the channel. */
    private void receive() throws Exception {
      Payload frame = new Payload();
      while (true) {
        frame.read(this.in);
        if (frame.type == Payload.CAPTURE_DATA) {
          if (captureFrames++ == 0) {
            log("audio capture: first frame, " + frame.length + " bytes, peak " + peak(frame.data, frame.length));
          }
          captureBytes += frame.length;
        } else if (frame.type == Payload.CLOSE) {
          RapStatus status = new RapStatus();
          status.read(frame.data, frame.length);
          log("audio closed by the client (" + status.code + ")");
          return;
        } else {
          log("unknown audio frame " + frame.type);
          synchronized (this.out) {
            new RapStatus().sendClose(this.out, 1, "Unknown frame " + frame.type);
          }
          return;
        }
      }
    }

    /** 20 ms frames of a sine tone, signed samples (16 bit little-endian), paced to real time. */
    private void playTone(int rate, int bits, int channels) {
      int frameBytes = (bits + 7) / 8 * channels;
      int samples = rate / 50;
      Payload payload = new Payload();
      long start = System.nanoTime();
      long position = 0;
      try {
        while (this.running) {
          byte[] body = new byte[samples * frameBytes];
          for (int i = 0; i < samples; i++, position++) {
            double value = 0.3 * Math.sin(2 * Math.PI * 440 * position / rate);
            for (int c = 0; c < channels; c++) {
              int at = (i * channels + c) * (bits / 8);
              if (bits == 8) {
                body[at] = (byte) (value * 127);
              } else {
                int sample = (int) (value * 32767);
                body[at] = (byte) sample;
                body[at + 1] = (byte) (sample >> 8);
              }
            }
          }
          synchronized (this.out) {
            payload.send(this.out, Payload.PLAYBACK_DATA, body);
          }
          playbackFrames++;
          long due = start + position * 1000000000L / rate;
          long wait = due - System.nanoTime();
          if (wait > 0) {
            Thread.sleep(wait / 1000000, (int) (wait % 1000000));
          }
        }
      } catch (Exception e) {
        if (this.running) {
          log("audio playback ended: " + e);
        }
      }
    }

    /** Largest magnitude of the 16-bit little-endian samples. */
    private int peak(byte[] data, int length) {
      int peak = 0;
      for (int i = 0; i + 1 < length; i += 2) {
        peak = Math.max(peak, Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))));
      }
      return peak;
    }
  }

  /**
   * A virtual-media channel: the login names the slot and the drive (medium, block size and
   * count, label); once accepted, the device reads the drive's first blocks (an ISO's volume
   * descriptor, a disk's boot sector) and logs what they hold, then keeps the drive until the
   * client ends the channel. A CD-ROM is listed among the ISO mounts while it is connected.
   */
  private final class MediaChannel {
    private final CountingDataInputStream in;
    private final CountingDataOutputStream out;
    private int tag;

    MediaChannel(CountingDataInputStream in, CountingDataOutputStream out) {
      this.in = in;
      this.out = out;
    }

    void run() throws Exception {
      int authType = this.in.readUnsignedByte();
      String portId = this.in.readUtf();
      int kvmSession = this.in.readInt();
      int slot = this.in.readUnsignedByte();
      boolean cdRom = this.in.readUnsignedByte() == 2;
      boolean readOnly = this.in.readUnsignedByte() != 0;
      int blockSize = this.in.readInt();
      long blockCount = this.in.readLong();
      String label = this.in.readUtf();
      boolean ok = channelLogin(this.in, authType, "virtual media");
      this.out.writeInt(ok ? 0L : AUTHENTICATION_FAILED);
      this.out.writeUTF(ok ? "" : "Authentication failed");
      this.out.flush();
      if (!ok) {
        return;
      }
      log("virtual media slot " + slot + " (port " + portId + ", KVM session " + kvmSession + "): "
          + (cdRom ? "CD-ROM" : "mass storage") + " '" + label + "', " + blockCount + " blocks of " + blockSize
          + " bytes, " + (readOnly ? "read-only" : "read-write"));
      String[] mount = {String.valueOf(slot), "CD-ROM", label, "1"};
      if (cdRom) {
        synchronized (KvmDevice.this) {
          mounts.add(mount);
        }
        broadcast(Session::sendMounts);
      }
      try {
        long first = cdRom ? 16 : 0;
        byte[] block = read(first, blockSize);
        if (block == null) {
          log("virtual media slot " + slot + ": block " + first + " not readable");
        } else if (cdRom) {
          boolean iso = block[0] == 1 && new String(block, 1, 5, "US-ASCII").equals("CD001");
          log("virtual media slot " + slot + " read block 16: " + (iso
              ? "ISO 9660 volume '" + new String(block, 40, 32, "US-ASCII").trim() + "'"
              : "no ISO 9660 volume descriptor"));
        } else {
          log("virtual media slot " + slot + " read block 0: " + describeBootSector(block));
        }
        // the drive stays with the device until the client ends the channel
        while (true) {
          int op = this.in.readUnsignedByte();
          this.in.readInt();
          this.in.readInt();
          if (op == 3) {
            log("virtual media slot " + slot + " disconnected by the client");
            return;
          }
          log("virtual media slot " + slot + ": unexpected message " + op);
          return;
        }
      } finally {
        if (cdRom) {
          synchronized (KvmDevice.this) {
            mounts.remove(mount);
          }
          broadcast(Session::sendMounts);
        }
      }
    }

    /** One block read request; null when the client answers with an error status. */
    private byte[] read(long first, int blockSize) throws IOException {
      int request = ++this.tag;
      this.out.write(1);
      this.out.writeInt((long) request);
      this.out.writeLong(first);
      this.out.writeInt(1L);
      this.out.flush();
      int op = this.in.readUnsignedByte();
      int answer = this.in.readInt();
      int status = this.in.readInt();
      if (op != 1 || answer != request) {
        throw new IOException("virtual media: answer " + op + "/" + answer + " to read " + request);
      }
      if (status != 0) {
        return null;
      }
      byte[] block = new byte[blockSize];
      this.in.readFully(block);
      return block;
    }

    /** The text at the start of a disk's first block, and its FAT volume label if it has one. */
    private String describeBootSector(byte[] block) throws IOException {
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < 64; i++) {
        int c = block[i] & 0xFF;
        text.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
      }
      String description = "\"" + text + "\"";
      if ((block[510] & 0xFF) == 0x55 && (block[511] & 0xFF) == 0xAA) {
        if (new String(block, 82, 5, "US-ASCII").equals("FAT32")) {
          description += ", FAT32 volume '" + new String(block, 71, 11, "US-ASCII").trim() + "'";
        } else if (new String(block, 54, 3, "US-ASCII").equals("FAT")) {
          description += ", FAT volume '" + new String(block, 43, 11, "US-ASCII").trim() + "'";
        } else {
          description += ", boot signature";
        }
      }
      return description;
    }
  }

  /**
   * A smart-card channel: the login (user name and password, or a session key in place of the
   * password) with the reader's name; then the client's frames. When a card is inserted the device
   * sends it a SELECT and logs the card's answer.
   */
  private final class SmartCardChannel {
    /** SELECT of the master file (ISO 7816-4). */
    private final byte[] select = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00};
    private final CountingDataInputStream in;
    private final CountingDataOutputStream out;

    SmartCardChannel(CountingDataInputStream in, CountingDataOutputStream out) {
      this.in = in;
      this.out = out;
    }

    void run() throws Exception {
      String user = this.in.readUtf();
      String password = this.in.readUtf();
      String osType = this.in.readUtf();
      String version = this.in.readUtf();
      String language = this.in.readUtf();
      String reader = this.in.readUtf();
      boolean ok = user.isEmpty() ? accepted(null, null, password, password) : accepted(user, password, null, null);
      log("smart card login reader '" + reader + "' (" + osType + ", client " + version
          + (language.isEmpty() ? "" : ", " + language) + ") " + (user.isEmpty() ? "session key" : "user=" + user)
          + (ok ? "" : ", refused"));
      this.out.writeInt(ok ? 0L : AUTHENTICATION_FAILED);
      this.out.writeUTF(ok ? "" : "Authentication failed");
      this.out.flush();
      if (!ok) {
        return;
      }
      while (true) {
        int type = this.in.readUnsignedByte();
        byte[] body = new byte[this.in.readInt()];
        this.in.readFully(body);
        if (type == 1) {
          log("smart card inserted, ATR " + hex(body, body.length) + "; sending SELECT " + hex(select, select.length));
          send(17, select);
        } else if (type == 2) {
          log("smart card removed");
        } else if (type == 3) {
          log("smart card answered " + (body.length >= 2
              ? hex(body, body.length) + " (SW " + hex(Arrays.copyOfRange(body, body.length - 2, body.length), 2) + ")"
              : "nothing"));
        } else if (type == 4) {
          log("smart card session closed by the client");
          return;
        } else {
          log("unknown smart card frame " + type);
          send(20, ("Unknown frame " + type).getBytes("UTF-8"));
          return;
        }
      }
    }

    private void send(int type, byte[] body) throws IOException {
      this.out.write(type);
      this.out.writeInt((long) body.length);
      this.out.write(body);
      this.out.flush();
    }
  }
}
