package remote.obmevex.impl;

import java.util.logging.Logger;

import nn.pp.obmevex.api.ViewerSource;
import nn.pp.obmevex.canvas.AwtCanvasView;
import nn.pp.obmevex.canvas.CanvasBase;
import nn.pp.obmevex.canvas.SwingPanelView;
import nn.pp.obmevex.opengl.GlSupportCheck;
import obmevex.impl.rfb.RfbClientFactory;

/**
 * The session of a KVM window: it renders into an OpenGL view where OpenGL is usable (a Swing
 * panel when lightweight, else an AWT canvas), otherwise into a Swing display of its own
 * (Java2D); the window embeds the view once the session has started.
 */
public final class DefaultRendererSelector extends BaseRemoteConsole implements ViewerSource {

	private final boolean lightweight;

	public DefaultRendererSelector(Logger logger, boolean lightweight) {
		super(logger);
		this.lightweight = lightweight;
	}

	@Override
	protected void startSession() {
		if (this.display == null) {
			if (GlSupportCheck.isAvailable(this.logger)) {
				this.display = this.lightweight ? new SwingPanelView(this.logger, this.hub)
						: new AwtCanvasView(this.logger, this.hub);
			} else {
				this.display = new ScreenshotDisplay(this.logger, this.hub);
			}
		}
	}

	/** An OpenGL view takes the frames as textures. */
	@Override
	protected RfbClientFactory createRfbClientFactory() {
		if (this.display instanceof CanvasBase) {
			final CanvasBase view = (CanvasBase) this.display;
			return (renderView, logger) -> view.createFrameSink(logger);
		}
		return super.createRfbClientFactory();
	}

	@Override
	public boolean isViewerReady() {
		return this.display != null;
	}
}
