/*
 * Forwards core settings to ConnectionListener registrations. Each method builds a CoreTask and
 * hands it to the inherited dispatchFlagged with bit 1, 2 or 4. The three boolean and item setters
 * use bits 1 and 2, the ISO mount setters use bit 2, and the USB setters use bit 4. Inside run,
 * value is the listener-typed field inherited through CoreTask.
 */
package remote.obmevex.impl;

import java.util.List;
import java.util.Vector;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.BufferedRenderer;
import nn.pp.obmevex.ConnectionListener;
import nn.pp.obmevex.EventSink;
import nn.pp.obmevex.Settings;

public final class CoreDispatcher extends ListenerRegistry<ConnectionListener> {

	
	public final void setCoreFlagA(final boolean flag){
		dispatchFlagged(new CoreTask() {
			@Override
			public final void run() {
			}
		}, 1);
	}
	
	public final void setCoreFlagB(final boolean flag){
		dispatchFlagged(new CoreTask() {
			@Override
			public final void run() {
			}
		}, 1);
	}
	
	
    public final void getItemsWithFlags(final int args) {
		dispatchFlagged(new CoreTask() {
			@Override
			public final void run() {
			}
		}, 1);
    }
    
    public final void setCoreFlagC(final boolean flag){
		dispatchFlagged(new CoreTask() {
					@Override
					public void run() {
					}
				}, 2);
    }
      
    public final void setIsoMounts(final List<BufferedRenderer> mounts){
    	// Copies the list into a Vector at call time, so later changes to the caller's list do not
    	// reach the task. The BufferedRenderer elements are shared, not copied.
    	final Vector<BufferedRenderer> vi = new Vector<BufferedRenderer>(mounts);
		dispatchFlagged(new CoreTask() {
					@Override
					public void run() {
						value.setIsoMounts(vi);
					}
				}, 2);
    }
    
    public final void setIsoMount(final BufferedRenderer mount){
    	// The BufferedRenderer copy constructor runs here, on the calling side, so the task holds
    	// its own instance rather than the caller's.
    	final BufferedRenderer copy = new BufferedRenderer(mount);
		dispatchFlagged(new CoreTask() {
					@Override
					public void run() {
						value.setIsoMount(copy);
					}
				}, 2);
    }
    
    /**
     * The renderer is passed as is, without copying. The same holds for setUsbProfiles.
     */
    public final void setUsbSlots(final EventSink slots){
		// Shares bit 4 with setUsbProfiles.
		dispatchFlagged(new CoreTask() {
					@Override
					public void run() {
						value.setUsbSlots(slots);
					}
				}, 4);
    }
    
    public final void setUsbProfiles(final Settings profiles){
		dispatchFlagged(new CoreTask() {
					@Override
					public void run() {
						value.setUsbProfiles(profiles);
					}
				}, 4);
    }
    
}
