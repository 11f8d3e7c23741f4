package nn.pp.obmevex.impl.rfb.vnc;

import nn.pp.loader.CountingDataOutputStream;
import nn.pp.text.loader.Message;

/**
 * RFB PointerEvent: u8 5, u8 button mask, u16 x, u16 y.
 */
public final class PointerEventWriter
{
	public final void send(CountingDataOutputStream out, int x, int y, int mask)
	{
		Message m = new Message();
		m.write(5);
		m.write(mask);
		m.writeShort(x);
		m.writeShort(y);
		out.writeWith(m);
	}
}
