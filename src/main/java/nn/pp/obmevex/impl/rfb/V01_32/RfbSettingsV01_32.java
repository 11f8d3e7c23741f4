package nn.pp.obmevex.impl.rfb.V01_32;

import nn.pp.obmevex.ColorMode;
import nn.pp.obmevex.ColorModeImpl;
import nn.pp.text.loader.Message;

public final class RfbSettingsV01_32 extends Message{
    /**
     * Each settings message starts with its own encryption value, of type OFF.
     */
    public ColorModeImpl encryption=new ColorModeImpl(false,
        ColorMode.ColorModeType.OFF,0);
}
