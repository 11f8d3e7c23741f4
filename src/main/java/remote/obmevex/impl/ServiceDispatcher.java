/*
 * Forwards session, device and traffic state to InputListener registrations. Most methods capture
 * their arguments in an InputTask whose run calls the matching listener method on value, then pass
 * it to the inherited dispatch or dispatchFlagged. setUsers differs: it wraps each Device, builds
 * a StringTask and returns the String that a ResultCollector gives back for that task. The other
 * methods return nothing.
 */
package remote.obmevex.impl;

import java.util.List;
import java.util.Vector;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.Device;
import nn.pp.obmevex.DeviceImpl;
import nn.pp.obmevex.InputListener;

/**
 * reportError, sendUpdate and setServiceFlagI use plain dispatch. The rest pass power-of-two bits from
 * 1 to 32768 to dispatchFlagged. Bits 32 and 1024 are not used, while 8, 16, 256 and 512 are each
 * shared.
 */
public final class ServiceDispatcher extends ListenerRegistry<InputListener> {
	
	/**
	 * The exception object itself is passed to onError, not a copy.
	 */
	public final void reportError(final Exception ex){
		dispatch(new InputTask() {
			@Override
			public final void run() {
				value.onError(ex);
			}
		});
		
	}
	
	public final void sendUpdate() {
		dispatch(new InputTask() {
			@Override
			public final void run() {
				value.onUpdate();
			}
		});
		
	}
	
	
    public final String setUsers(List<? extends Device> instances) {
    	
    	// Each Device is wrapped in a DeviceImpl before queuing, so the report sees these wrappers.
    	// An empty list gives an empty report input.
    	final List<DeviceImpl> infos = new Vector<DeviceImpl>();
    	// A null instances list throws NullPointerException here, before any task is built.
    	for (Device mi : instances){
    		infos.add(new DeviceImpl(mi));
    	}

		final ResultCollector<String> collector = new ResultCollector<String>();
						
		final StringTask task = new StringTask() {
			@Override
			public final void run() {
				// input and result are fields inherited from FunctionTask through StringTask. run
				// stores the listener's answer in result for the collector to read.
				result = input.setUsers(infos);
			}
		};			
			
		// Uses bit 1, the same bit as setInitialized. A null result is returned as is.
		return collector.collectFlagged(task, 1);
    }	
    

	public final void setInitialized(final boolean initialized){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setInitialized(initialized);
			}
		}, 1);
		
	}
	/**
	 * Bit 2 here and bit 4 in setConnectedUsers each belong to a single method.
	 */
	public final void setUsbSessionId(final int usbSessionId){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setUsbSessionId(usbSessionId);
			}
		}, 2);
		
	}
	
	public final void setConnectedUsers(final int connectedUsers){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setConnectedUsers(connectedUsers);
			}
		}, 4);
		
	}
	
	
	public final void setServiceFlagB(final boolean popups){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
			}
		}, 8);
		
	}
	
	/**
	 * Shares bit 8 with setServiceFlagB.
	 */
	public final void setRefreshRequested(final boolean refreshRequested){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setRefreshRequested(refreshRequested);
			}
		}, 8);
		
	}
	
	
	public final void setServiceFlagD(final boolean proxySwitchingEnabled){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
			}
		}, 16);
		
	}
	
	public final void setServiceFlagE(final boolean warnMinutely){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
			}
		}, 16);
		
	}
	
	public final void setSessionName(final String sessionName) {
		
		// Copied at call time. A null argument throws NullPointerException here, before anything
		// is queued. setDeviceName does the same.
		final String copy = new String(sessionName);
		
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setSessionName(copy);
			}
		}, 64);  
		
	}
	
	
	public final void setDeviceName(final String deviceName) {
		
		// Bit 128 is used only by setDeviceName, just as bit 64 is used only by setSessionName.
		final String copy = new String(deviceName);
		
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setDeviceName(copy);
			}
		}, 128);
		
	}
		
	/**
	 * The int count reaches the listener unchanged.
	 */
	public final void setBytesIn(final int bytesIn){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setBytesIn(bytesIn);
			}
		}, 256);
		
	}
	

    /**
     * setBytesIn, setBytesOut and setDecodedFps all share bit 256.
     */
    public final void setBytesOut(final int bytesOut){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setBytesOut(bytesOut);
			}
		}, 256);
		
	}
	
    public final void setDecodedFps(final int decodedFps){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setDecodedFps(decodedFps);
			}
		}, 256);
		
	}
	
    
    public final void setServiceTextC(final String sessionName){
		
		final String sessionName2 = new String(sessionName);
		
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
			}
		}, 512);
		
	}
	
	
	public final void setServiceTextE(final String sessionName){
		
		final String sessionName2 = new String(sessionName);
		
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
			}
		}, 512);
		
	}
	
	
    public final void setServiceFlagF(final boolean serverListEmpty){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
			}
		}, 2048);
		
	}

    
    /**
     * Bits 2048 through 32768 each belong to a single method, from setServiceFlagF down to
     * setTracking.
     */
    public final void setCropped(final boolean cropped){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setCropped(cropped);
			}
		}, 4096);
		
	}
   
	
	/**
	 * Unlike setSessionName, the string is not copied, and null is accepted.
	 */
	public final void setSource(final String source) {
		
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setSource(source);
			}
		}, 8192);
		
	}		
	
	
	/**
	 * optionId is neither copied nor checked, and it reaches setOption together with its value in
	 * one call.
	 */
	public final void setOption(final String optionId, final boolean optionValue) {
		
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setOption(optionId, optionValue);
			}
		}, 16384);
		
	}	
	
	
	public final void setTracking(final boolean tracking){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setTracking(tracking);
			}
		}, 32768);
		
	}
	
	public final void setServiceFlagI(final boolean activeInstance){
		dispatch(new InputTask() {
			@Override
			public final void run() {
				
			}
		});
		
	}
    
}
