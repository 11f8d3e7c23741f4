package remote.obmevex.impl;

import java.util.logging.Logger;

import nn.pp.obmevex.api.ViewerSource;

/**
 * The session of a KVM window: it renders into a Swing display of its own (Java2D), which the
 * window embeds once the session has started.
 */
public final class DefaultRendererSelector extends BaseRemoteConsole implements ViewerSource {

	public DefaultRendererSelector(Logger logger, boolean lightweight) {
		super(logger);
	}

	@Override
	protected void startSession() {
		if (this.display == null) {
			this.display = new ScreenshotDisplay(this.logger, this.listeners);
		}
	}

	@Override
	public boolean isViewerReady() {
		return this.display != null;
	}
}
