/*
 * Abstract base for connection settings that keeps the logger, the screen dispatcher and three
 * state flags: view-only, connected and ready. Subclasses supply the lists of speeds, colour
 * formats, compression levels, encodings and modes, plus the setters for host, credentials and
 * defaults. Three inner holder classes carry option values. The static ConfigNameLookup turns
 * configuration strings into enum values, falling back to a default when a name is unknown.
 */
package obmevex.impl.rfb;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import nn.pp.obmevex.DeviceController.Subsampling;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.DeviceController.Mode;
import nn.pp.obmevex.DeviceController.Option;
import remote.obmevex.impl.ScreenDispatcher;

public abstract class RfbSettings {

  public RfbSettings(Logger logger, ScreenDispatcher screenDispatcher) {
    this.logger = logger;
    this.screenDispatcher = screenDispatcher;
  }

  public final void setViewOnly(boolean flag) {
    this.viewOnly = flag;
  }

  /**
   * Unlike the other state setters, this one is not final, so a subclass may override it to react
   * when the connection state changes.
   */
  public void setConnected(boolean flag) {
    this.connected = flag;
  }

  public final void setReady(boolean flag) {
    this.ready = flag;
  }

  public final boolean isConnected() {
    return this.connected;
  }

  public final boolean isReady() {
    return this.ready;
  }

  public abstract List<Option> getSpeeds();

  public abstract List<Desktop> getColorFormats();

  public abstract List<Encoding> getCompressionLevels();

  public abstract List<Subsampling> getEncodings();

  public abstract List<Mode> getModes();

  public abstract List<Desktop> getColorFormatsFor(Encoding compression);

  public abstract void setColorFormat(Desktop colorFormat);

  public abstract void setCompression(Encoding compressionLevel);

  public abstract void setEncoding(Subsampling encoding);

  public abstract void refresh();


  public abstract void setHost(String host);

  public abstract void setUsername(String username);

  public abstract void setPassword(String password);

  public abstract void setDescription(String desc);

  public abstract void setDefaultColorFormat(Desktop colorFormat);

  public abstract void setDefaultCompression(Encoding compressionLevel);

  public abstract int[] getPalette();

  public abstract PixelFormat getPixelFormat();


  /**
   * An inner class, not a static one, so each instance needs an enclosing RfbSettings object, as
   * in settings.new CompressionOption(...). The jpegColorLoss argument is stored in colorLevel.
   */
  public final class CompressionOption {
    public CompressionOption(Encoding compression, List<Desktop> colorFormats, int level, int jpegColorLoss) {
      this.compression = compression;
      this.colorFormats = colorFormats;
      this.qualityLevel = level;
      this.colorLevel = jpegColorLoss;
    }

    /**
     * Delegates to the four-argument constructor first, then sets progressive. Through the other
     * constructor, progressive keeps its default of false.
     */
    public CompressionOption(Encoding compression, List<Desktop> colorFormats, int level, int jpegColorLoss, boolean progressive) {
      this(compression, colorFormats, level, jpegColorLoss);
      this.progressive = progressive;
    }

    public Encoding compression;
    public List<Desktop> colorFormats;
    public int qualityLevel;
    public int colorLevel;
    public boolean progressive = false;
  }
  
  /**
   * Also an inner class that needs an enclosing RfbSettings instance. The copyRect argument
   * becomes preferCopyRect.
   */
  public final class ConnectionSettings {
    public ConnectionSettings(Option speed, Encoding compression, Desktop colorFormat, boolean copyRect) {
      this.speed = speed;
      this.compression = compression;
      this.colorFormat = colorFormat;
      this.preferCopyRect = copyRect;
    }

    public Option speed;
    public Encoding compression;
    public Desktop colorFormat;
    public boolean preferCopyRect;

  }

  /**
   * Inner class like the two above. Quality bounds, priority and pixel format are stored as given,
   * with no check that minQuality is at most maxQuality.
   */
  public final class ColorPreset {

    public ColorPreset(Desktop format, List<Encoding> best, int priority, int minQuality, int maxQuality, PixelFormat pixelFormat) {
      this.colorFormat = format;
      this.priority = priority;
      this.minQuality = minQuality;
      this.maxQuality = maxQuality;
      this.pixelFormat = pixelFormat;
    }

    public Desktop colorFormat;
    public int priority;
    public int minQuality;
    public int maxQuality;
    public PixelFormat pixelFormat;
  }

  /**
   * The three flags below start as false and change only through their setters.
   */
  protected Logger logger;
  protected ScreenDispatcher screenDispatcher;
  protected boolean viewOnly;
  protected boolean connected;
  protected boolean ready;

  /**
   * A static nested class, so it can be created without any RfbSettings instance. Each instance
   * builds its own three maps in the constructor.
   */
  public static final class ConfigNameLookup {
    /**
     * The two maps declared with initialisers already exist when this body runs, because field
     * initialisers run before the constructor body. speedNames is created further down, before its
     * first put.
     */
    public ConfigNameLookup() {
      colorFormatNames.put("color_32bpp", Desktop.COLOR_32_BIT);
      colorFormatNames.put("color_24bpp", Desktop.COLOR_24_BIT);
      colorFormatNames.put("color_16bpp", Desktop.COLOR_16_BIT);

      colorFormatNames.put("color_8bpp", Desktop.COLOR_8_BIT);
      colorFormatNames.put("color_4bpp", Desktop.COLOR_4_BIT);
      colorFormatNames.put("grey_8bpp", Desktop.GREY_8_BIT);
      colorFormatNames.put("grey_4bpp", Desktop.GREY_4_BIT);
      colorFormatNames.put("grey_3bpp", Desktop.GREY_3_BIT);
      colorFormatNames.put("grey_2bpp", Desktop.GREY_2_BIT);
      colorFormatNames.put("grey_1bpp", Desktop.BW_1_BIT);

      colorFormatNames.put("ycbcr_233", Desktop.SUB_YCBCR_233);
      colorFormatNames.put("ycbcr_244", Desktop.SUB_YCBCR_244);
      colorFormatNames.put("ycbcr_333", Desktop.SUB_YCBCR_333);
      colorFormatNames.put("ycbcr_344", Desktop.SUB_YCBCR_344);
      colorFormatNames.put("ycbcr_433", Desktop.SUB_YCBCR_433);
      colorFormatNames.put("ycbcr_444", Desktop.SUB_YCBCR_444);

      compressionNames.put("uncompressed", Encoding.UNCOMPRESSED);
      compressionNames.put("comp1", Encoding.LEVEL_1);
      compressionNames.put("comp2", Encoding.LEVEL_2);
      compressionNames.put("comp3", Encoding.LEVEL_3);
      compressionNames.put("comp4", Encoding.LEVEL_4);
      compressionNames.put("comp5", Encoding.LEVEL_5);
      compressionNames.put("comp6", Encoding.LEVEL_6);
      compressionNames.put("comp7", Encoding.LEVEL_7);
      compressionNames.put("comp8", Encoding.LEVEL_8);
      compressionNames.put("comp9", Encoding.LEVEL_9);

      compressionNames.put("jpeg_6_25", Encoding.JPEG_6_25);
      compressionNames.put("jpeg_9", Encoding.JPEG_9);
      compressionNames.put("jpeg_12_5", Encoding.JPEG_12_5);
      compressionNames.put("jpeg_18", Encoding.JPEG_18);
      compressionNames.put("jpeg_25", Encoding.JPEG_25);
      compressionNames.put("jpeg_31", Encoding.JPEG_31);
      compressionNames.put("jpeg_36", Encoding.JPEG_36);
      compressionNames.put("jpeg_42", Encoding.JPEG_42);
      compressionNames.put("jpeg_50", Encoding.JPEG_50);
      compressionNames.put("jpeg_60", Encoding.JPEG_60);
      compressionNames.put("jpeg_65", Encoding.JPEG_65);
      compressionNames.put("jpeg_70", Encoding.JPEG_70);
      compressionNames.put("jpeg_75", Encoding.JPEG_75);
      compressionNames.put("jpeg_80", Encoding.JPEG_80);
      compressionNames.put("jpeg_85", Encoding.JPEG_85);
      compressionNames.put("jpeg_87_5", Encoding.JPEG_87_5);
      compressionNames.put("jpeg_90", Encoding.JPEG_90);
      compressionNames.put("jpeg_92_5", Encoding.JPEG_92_5);
      compressionNames.put("jpeg_93_75", Encoding.JPEG_93_75);
      compressionNames.put("jpeg_lossless", Encoding.JPEG_LOSSLESS);

      compressionNames.put("lbe", Encoding.LOW_BANDWIDTH_MODE);

      speedNames = new HashMap<String, Option>();
      // Several keys are aliases: "videohi" and "lanhi" both map to LAN_HICOLOR, and "video" and
      // "lan" both map to LAN.
      speedNames.put("videohi", Option.LAN_HICOLOR);
      speedNames.put("video", Option.LAN);
      speedNames.put("lanhi", Option.LAN_HICOLOR);
      speedNames.put("lan", Option.LAN);
      speedNames.put("dsl", Option.DSL);
      speedNames.put("umts", Option.UMTS);
      speedNames.put("isdn", Option.ISDN);
      speedNames.put("modem", Option.MODEM);
      speedNames.put("modem_4bit", Option.MODEM_4BIT);
      speedNames.put("gprs", Option.GPRS);
      speedNames.put("gsm", Option.GSM);
    }

    public final Desktop parseColorFormat(String name) {
      final Desktop fmt = colorFormatNames.get(name);
      // An unknown name falls back to COLOR_24_BIT, and so does null, since HashMap.get(null)
      // returns null when no null key was stored. For example, "color_12bpp" gives COLOR_24_BIT.
      return (fmt != null) ? fmt : Desktop.COLOR_24_BIT;
    }

    public final Encoding parseCompression(String name) {
      final Encoding fmt = compressionNames.get(name);
      // Names not in the map fall back to UNCOMPRESSED, so a typo such as "comp10" silently
      // selects no compression.
      return (fmt != null) ? fmt : Encoding.UNCOMPRESSED;
    }

    public final Option parseSpeed(String name) {
      Option speed = speedNames.get(name);
      // Matching is case-sensitive, so "LAN" is not found and returns the LAN_HICOLOR default
      // rather than LAN.
      return speed != null ? speed : Option.LAN_HICOLOR;
    }

    private HashMap<String, Desktop> colorFormatNames = new HashMap<String, Desktop>();
    private HashMap<String, Encoding> compressionNames = new HashMap<String, Encoding>();
    /**
     * These maps are written only in the constructor; the parse methods only read them.
     */
    private HashMap<String, Option> speedNames;
  }
}
