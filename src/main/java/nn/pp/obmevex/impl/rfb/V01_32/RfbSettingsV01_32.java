package nn.pp.obmevex.impl.rfb.V01_32;

import nn.pp.obmevex.ColorMode;
import nn.pp.obmevex.ColorModeImpl;
import nn.pp.text.loader.Message;

public final class RfbSettingsV01_32 extends Message{
    /**
     * The external device (LED) state, OFF until the device sends one.
     */
    public ColorModeImpl ledState=new ColorModeImpl(false,
        ColorMode.ColorModeType.OFF,0);
}
