package nn.pp.obmevex.impl.rfb.vnc;

/**
 * Header of an RFB FramebufferUpdate: the number of rectangles.
 */
public final class SessionInfo
{
	public int rectangleCount;
}
