package remote.obmevex.impl;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.ListenerSet;

public final class NodeDispatcher extends ListenerRegistry<ListenerSet> {
	
	/**
	 * Empty task body, so neither argument reaches listeners.
	 */
	public final void setNodeOptions(final int compressionQuality, final boolean overwriteFile){
		dispatch(new NodeTask() {
			@Override
			public final void run() {
			}
		
		});
	}

	public final void getItemsWithFlags(final int receivedRemoteId){
		dispatch(new NodeTask() {
			@Override
			public final void run() {
                value.setRemoteId(receivedRemoteId);
			}
		});
	}
	
	
    public final void setNodeFlag(final boolean fullscreen){
		dispatch(new NodeTask() {
			@Override
			public final void run() {
                value.setFullscreen(fullscreen);
			}
		});
	}
	
}
