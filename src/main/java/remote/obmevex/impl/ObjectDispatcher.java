/*
 * Dispatcher for Object-typed listeners. setObjectEnabled hands an ObjectTask to dispatch without
 * a flag bit.
 */
package remote.obmevex.impl;

import nn.pp.loader.ListenerRegistry;

public final class ObjectDispatcher extends ListenerRegistry<Object> {

	public final void setObjectEnabled(final boolean isEnabled) {
		dispatch(new ObjectTask() {
			@Override
			public final void run() {
			}
		
		});
	}
}
