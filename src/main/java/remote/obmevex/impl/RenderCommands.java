package remote.obmevex.impl;

import nn.pp.loader.ListenerRegistry;
import obmevex.impl.rfb.RfbHandler;

/**
 * Carries a view's keyboard and pointer input to the protocol handler of its session, which
 * registers here while it is connected.
 */
public final class RenderCommands extends ListenerRegistry<RfbHandler> {

	public final void sendKey(final int keyCode, final boolean pressed) {
		dispatch(new RenderTask() {
			@Override
			public final void run() {
				value.sendKeyInput(keyCode, pressed);
			}
		});
	}

	public final void sendPointer(final int x, final int y, final int buttons) {
		dispatch(new RenderTask() {
			@Override
			public final void run() {
				value.sendPointerInput(x, y, buttons);
			}
		});
	}

	public final void sendWheel(final int delta) {
		dispatch(new RenderTask() {
			@Override
			public final void run() {
				value.setWheel(delta);
			}
		});
	}

	public final void sendRefresh() {
		dispatch(new RenderTask() {
			@Override
			public final void run() {
				value.requestRefresh(false);
			}
		});
	}
}
