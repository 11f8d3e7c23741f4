package remote.obmevex.impl;

import java.util.logging.Logger;

/**
 * A session that renders into a view the caller supplies (e.g. an off-screen MemoryDisplay).
 */
public final class ExternalRendererHolder extends BaseRemoteConsole {

	public ExternalRendererHolder(Logger logger, RenderView view) {
		super(logger);
		this.display = view;
	}

	@Override
	protected void startSession() {
	}
}
