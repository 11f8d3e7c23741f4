/*
 * Forwards sound and color mode changes to ConsoleEventListener registrations, through VersionTask
 * objects handed to the inherited dispatch with no flag bit.
 */
package remote.obmevex.impl;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.ColorMode;
import nn.pp.obmevex.ColorModeImpl;
import nn.pp.obmevex.ConsoleEventListener;

public final class VersionDispatcher extends ListenerRegistry<ConsoleEventListener> {
	
	public final void setSoundEnabled(final boolean soundEnabled) {
		dispatch(new VersionTask() {
			@Override
			public final void run() {
				value.setSoundEnabled(soundEnabled);			
			}
		
		});
	}
	
	/**
	 * Wraps the mode in a ColorModeImpl at call time, and the listener's stateChanged receives
	 * that wrapper rather than the caller's object.
	 */
	public final void dispatch(final ColorMode m) {
		
		final ColorModeImpl impl = new ColorModeImpl(m);
		
		dispatch(new VersionTask() {
			@Override
			public final void run() {
			    value.stateChanged(impl);
			}
		});	

	}
}
