package nn.pp.obmevex.impl.rfb.vnc;

import nn.pp.loader.CountingDataOutputStream;

/**
 * RFB PointerEvent: u8 5, u8 button mask, u16 x, u16 y.
 */
public final class PointerEventWriter
{
	public final void send(CountingDataOutputStream out, int x, int y, int mask)
	{
		out.write(5);
		out.write(mask);
		out.writeShortBE(x);
		out.writeShortBE(y);
		out.flush();
	}
}
