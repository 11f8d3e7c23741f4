/*
 * Forwards node calls to ListenerSet registrations. Each method wraps its call in a NodeTask and
 * hands it to the inherited dispatch, with no flag bit. hotkeyPressed and setFullscreen call the
 * same-named method on the task's value with the captured argument.
 */
package remote.obmevex.impl;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.ListenerSet;

public final class NodeDispatcher extends ListenerRegistry<ListenerSet> {
	
	public final void setNodeOptions(final int compressionQuality, final boolean overwriteFile){
		dispatch(new NodeTask() {
			@Override
			public final void run() {
			}
		
		});
	}

	public final void hotkeyPressed(final int receivedRemoteId){
		dispatch(new NodeTask() {
			@Override
			public final void run() {
                value.hotkeyPressed(receivedRemoteId);
			}
		});
	}
	
	
    public final void setFullscreen(final boolean fullscreen){
		dispatch(new NodeTask() {
			@Override
			public final void run() {
                value.setFullscreen(fullscreen);
			}
		});
	}
	
}
