/*
 * Forwards viewer states and HDMI audio settings to ViewerListener registrations. setStates,
 * setHdmiAudio and setHdmiAudioFormat capture their arguments in a ProfileTask whose run calls the
 * same-named ViewerListener method on value. The states and the format string are passed by
 * reference, not copied.
 */
package remote.obmevex.impl;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.ViewerListener;

/**
 * All methods use plain dispatch, so no flag bits are involved.
 */
public final class ProfileDispatcher extends ListenerRegistry<ViewerListener> {
	
	public final void setProfileFlag(final boolean isEnabled){
		dispatch(new ProfileTask() {
			@Override
			public final void run() {
			}
		
		});
	}
	
	public final void setStates(final ViewerListener.ViewerState playback, final ViewerListener.ViewerState capture){
		dispatch(new ProfileTask() {
			@Override
			public final void run() {
				// Both states reach the listener in one call, in playback, capture order.
				value.setStates(playback, capture);							
			}
		});
	}
	
	public final void setHdmiAudio(final boolean hdmiAudio){
		dispatch(new ProfileTask() {
			@Override
			public final void run() {
				value.setHdmiAudio(hdmiAudio);			
			}
		});
	}		
	
	public final void setHdmiAudioFormat(final String hdmiAudioFormat){
		dispatch(new ProfileTask() {
			@Override
			public final void run() {
				value.setHdmiAudioFormat(hdmiAudioFormat);			
			}
		});
	}
	
}
