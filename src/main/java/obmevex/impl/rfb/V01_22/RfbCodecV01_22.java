package obmevex.impl.rfb.V01_22;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import nn.pp.obmevex.DeviceController.Subsampling;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.DeviceController.Mode;
import nn.pp.obmevex.DeviceController.Option;
import obmevex.impl.rfb.PixelFormat;
import obmevex.impl.rfb.RfbHandler;
import obmevex.impl.rfb.RfbSettings;
import remote.obmevex.impl.ScreenDispatcher;

/**
 * The video choices a device protocol version offers, from its tables: line speed profiles
 * (profileList), the colour depths of each compression (encodingProfiles) and the compressions of
 * each colour depth (colorModeProfiles); a version's subclass fills them and computes the encoding
 * word the client asks for.
 */
public abstract class RfbCodecV01_22 extends RfbSettings {

  /** A line speed and the compression and colour depth it stands for. */
  public static final class OptionProfile {
    public final Option option;
    public final Encoding encoding;
    public final Desktop desktop;
    public final boolean copyRect;

    public OptionProfile(Option option, Encoding encoding, Desktop desktop, boolean copyRect) {
      this.option = option;
      this.encoding = encoding;
      this.desktop = desktop;
      this.copyRect = copyRect;
    }
  }

  /** A compression and the colour depths allowed with it. */
  public static final class EncodingProfile {
    public final Encoding encoding;
    public final List<Desktop> desktops;

    public EncodingProfile(Encoding encoding, List<Desktop> desktops) {
      this.encoding = encoding;
      this.desktops = desktops;
    }
  }

  /** A colour depth and the compressions allowed with it. */
  public static final class ColorModeProfile {
    public final Desktop desktop;
    public final List<Encoding> encodings;

    public ColorModeProfile(Desktop desktop, List<Encoding> encodings) {
      this.desktop = desktop;
      this.encodings = encodings;
    }
  }

  protected List<OptionProfile> profileList;
  protected List<EncodingProfile> encodingProfiles;
  protected List<ColorModeProfile> colorModeProfiles;
  protected boolean useSubframing;

  private Desktop colorFormat;
  private Encoding compression;
  private Subsampling subsampling;

  public RfbCodecV01_22(Logger logger, ScreenDispatcher screenDispatcher) {
    super(logger, screenDispatcher);
    initTables();
    this.compression = this.encodingProfiles.get(0).encoding;
    this.colorFormat = this.encodingProfiles.get(0).desktops.get(0);
  }

  protected abstract void initTables();

  protected abstract int encodingValue(Encoding encoding, Desktop colorMode, Subsampling subsampling);

  public abstract List<Subsampling> getSubsamplings();

  /** The encoding word for this choice, or -1 where the tables do not allow it. */
  public final int getEncodingValue(Encoding encoding, Desktop colorMode, Subsampling subsampling) {
    try {
      return encodingValue(encoding, colorMode, subsampling);
    } catch (IllegalArgumentException e) {
      return -1;
    }
  }

  /** The message state the server init starts. */
  public final int getServerInitState() {
    return RfbHandler.STATE_INIT;
  }

  /** The message state after the server init. */
  public final int getRunningState() {
    return RfbHandler.STATE_RUNNING;
  }

  public final boolean isTrueColour() {
    return getPixelFormat().trueColour;
  }

  /** Rectangles are padded to 8 bytes where subframes are used, else to 4. */
  public final boolean isExtendedMode() {
    return this.useSubframing;
  }

  /** Tells the screen listeners what the device offers and what is chosen. */
  public final void publish() {
    this.screenDispatcher.setOptions(getSpeeds());
    this.screenDispatcher.setDesktops(getColorFormats());
    this.screenDispatcher.setEncodings(getCompressionLevels());
    this.screenDispatcher.setSubsamplings(getSubsamplings());
    this.screenDispatcher.setEncoding(this.compression);
    this.screenDispatcher.setDesktop(this.colorFormat);
    this.screenDispatcher.setCompressionSettings(true);
    this.screenDispatcher.setQualitySettings(true);
  }

  @Override
  public final List<Option> getSpeeds() {
    List<Option> list = new ArrayList<Option>();
    for (OptionProfile p : this.profileList) {
      list.add(p.option);
    }
    return list;
  }

  @Override
  public final List<Desktop> getColorFormats() {
    List<Desktop> list = new ArrayList<Desktop>();
    for (ColorModeProfile p : this.colorModeProfiles) {
      list.add(p.desktop);
    }
    return list;
  }

  @Override
  public final List<Encoding> getCompressionLevels() {
    List<Encoding> list = new ArrayList<Encoding>();
    for (EncodingProfile p : this.encodingProfiles) {
      list.add(p.encoding);
    }
    return list;
  }

  @Override
  public final List<Subsampling> getEncodings() {
    return getSubsamplings();
  }

  @Override
  public final List<Mode> getModes() {
    return Arrays.asList(Mode.values());
  }

  @Override
  public final List<Desktop> getColorFormatsFor(Encoding compression) {
    for (EncodingProfile p : this.encodingProfiles) {
      if (p.encoding == compression) {
        return new ArrayList<Desktop>(p.desktops);
      }
    }
    return new ArrayList<Desktop>();
  }

  @Override
  public final void setColorFormat(Desktop colorFormat) {
    this.colorFormat = colorFormat;
  }

  @Override
  public final void setCompression(Encoding compressionLevel) {
    this.compression = compressionLevel;
  }

  @Override
  public final void setEncoding(Subsampling encoding) {
    this.subsampling = encoding;
  }

  @Override
  public final void refresh() {
    publish();
  }

  @Override
  public final void setHost(String host) {
  }

  @Override
  public final void setUsername(String username) {
  }

  @Override
  public final void setPassword(String password) {
  }

  @Override
  public final void setDescription(String desc) {
  }

  @Override
  public final void setDefaultColorFormat(Desktop colorFormat) {
    setColorFormat(colorFormat);
  }

  @Override
  public final void setDefaultCompression(Encoding compressionLevel) {
    setCompression(compressionLevel);
  }

  @Override
  public final int[] getPalette() {
    return null;
  }

  @Override
  public final PixelFormat getPixelFormat() {
    return PixelFormat.FORMAT_32BPP;
  }
}
