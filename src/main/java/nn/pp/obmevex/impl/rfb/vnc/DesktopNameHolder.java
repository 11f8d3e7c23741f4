package nn.pp.obmevex.impl.rfb.vnc;

/**
 * Text of the last RFB ServerCutText.
 */
public final class DesktopNameHolder
{
	public String name;
}
