package nn.pp.obmevex.impl.rfb.vnc;

/**
 * What the RFB ServerInit message tells: the desktop size and name.
 */
public final class ServerInit
{
	public int width;
	public int height;
	public String name;
}
