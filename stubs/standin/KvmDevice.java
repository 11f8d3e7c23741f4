/*
 * Stand-in for the KVM device (a KVM-over-IP appliance, a server that commands other machines),
 * which is not rebuilt: a small server that speaks the device protocol exactly as the client's
 * own protocol classes define it (obmevex.impl.rfb: RfbHandler's message types, the readers and
 * writers of V01_21 .. V01_31, the handshake classes), so that the client can be run and tested.
 * It checks the login against its arguments, draws a screen of its own, applies the client's
 * keys and pointer to it and sends it as raw frame updates.
 *
 *   java -cp <classes> standin.KvmDevice --port 5900 [--tls] [--user admin --password secret]
 *        [--session-id ID] [--rdm-session-id ID] [--port-name NAME] [--size 800x600]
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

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
      device.mounts.add(new String[] {"2", "ISO Image", options.get("iso"), "1"});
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

  /** One client connection. */
  private final class Session {
    private final CountingDataInputStream in;
    private final CountingDataOutputStream out;
    private final BufferedImage screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    private final StringBuilder typed = new StringBuilder();
    private final List<int[]> clicks = new ArrayList<int[]>();
    private int pointerX = -1, pointerY = -1, buttons;
    private boolean changed = true;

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

    void run() throws Exception {
      handshake();
      login();
      while (true) {
        if (!message(this.in.readUnsignedByte())) {
          return;
        }
      }
    }

    /** The client's greeting, the device's version (01.32), the client's echo. */
    private void handshake() throws IOException {
      ByteArrayOutputStream expected = new ByteArrayOutputStream();
      CountingDataOutputStream e = new CountingDataOutputStream(expected);
      new AuthHandshake().sendAuth(e);
      byte[] greeting = new byte[expected.size()];
      this.in.readFully(greeting);
      if (!Arrays.equals(greeting, expected.toByteArray())) {
        throw new IOException("bad greeting");
      }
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
      if (!accepted(props, password, sessionId)) {
        log("login refused");
        this.out.write(RfbHandler.MSG_LOGIN_RESULT);
        this.out.writeInt((long) AUTHENTICATION_FAILED);
        this.out.writeUTF("Authentication failed");
        this.out.flush();
        throw new EOFException();
      }
      this.out.write(RfbHandler.MSG_LOGIN_RESULT);
      this.out.writeInt(0L);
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
    }

    private boolean accepted(Map<String, String> props, String password, String sessionId) {
      String id = option("session-id", null);
      String rdm = option("rdm-session-id", null);
      String user = option("user", null);
      if (id != null && id.equals(sessionId)) {
        return true;
      }
      if (rdm != null && rdm.equals(props.get("RDM_SESSION_ID"))) {
        return true;
      }
      return user != null && user.equals(props.get("USERNAME")) && option("password", "").equals(password);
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
      String[] features = {"smartcard", "external_device", "reset_cache", "auto_bandwidth", "audio"};
      this.out.writeShortBE(features.length + 1);
      for (String f : features) {
        this.out.writeUTF(f);
        this.out.writeUTF("true");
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
            }
            break;
          case "usb_profile":
            activeProfile = value;
            break;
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
            } else if (value == 3) {
              sliders[0][3] = 1344;
              sliders[1][3] = 16;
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
        this.out.write(RfbHandler.MSG_USB_PROFILES);
        this.out.writeShortBE(profiles.length);
        for (int i = 0; i < profiles.length; i++) {
          this.out.writeInt((long) i);
          this.out.writeUTF(profiles[i]);
          this.out.write(i == 0 ? 1 : 0);
        }
        this.out.writeInt((long) activeProfile);
        this.out.write(RfbHandler.MSG_AUDIO_STATE);
        this.out.write(0);
        this.out.writeUTF("");
        this.out.write(0);
        this.out.writeUTF("");
        this.out.write(0);
        this.out.writeUTF("48000/16/2");
        this.out.flush();
      }
      sendLedState();
      sendMounts();
    }

    private void sendLedState() throws IOException {
      synchronized (KvmDevice.this) {
        this.out.write(RfbHandler.MSG_LED_STATE);
        this.out.write(ledMode != 0 ? 1 : 0);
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
        } else if (code == '\n' || code == 10) {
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
}
