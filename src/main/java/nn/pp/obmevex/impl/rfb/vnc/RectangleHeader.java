package nn.pp.obmevex.impl.rfb.vnc;

/**
 * Header of an RFB rectangle.
 */
public final class RectangleHeader
{
	public int x;
	public int y;
	public int width;
	public int height;
	public int encoding;
}
