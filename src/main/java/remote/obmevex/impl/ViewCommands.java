package remote.obmevex.impl;

import java.util.List;
import java.util.Vector;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.DeviceController.MediaItem;
import nn.pp.obmevex.ErrorListener;

/**
 * Queues input and media state changes for ErrorListener values: bit 1 server started, bit 2
 * media items, bit 4 local input and commands.
 */
public final class ViewCommands extends ListenerRegistry<ErrorListener> {

	public final void setServerStarted(final boolean started) {
		dispatchFlagged(new ErrorTask() {
			@Override
			public final void run() {
				value.setServerStarted(started);
			}
		}, 1);
	}

	public final void setMediaItems(final List<MediaItem> items) {
		final Vector<MediaItem> copy = new Vector<MediaItem>(items);
		dispatchFlagged(new ErrorTask() {
			@Override
			public final void run() {
				value.setMediaItems(copy);
			}
		}, 2);
	}

	public final void setLocalInput(final boolean localInput) {
		dispatchFlagged(new ErrorTask() {
			@Override
			public final void run() {
				value.setLocalInput(localInput);
			}
		}, 4);
	}
}
