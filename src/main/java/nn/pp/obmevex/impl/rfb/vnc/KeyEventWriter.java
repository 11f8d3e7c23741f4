package nn.pp.obmevex.impl.rfb.vnc;

import nn.pp.text.loader.Message;

/**
 * An RFB KeyEvent, filled by the handler: u8 4, u8 down, pad 2, u32 keysym.
 */
public final class KeyEventWriter extends Message
{
}
