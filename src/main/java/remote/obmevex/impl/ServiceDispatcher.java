package remote.obmevex.impl;

import java.util.List;
import java.util.Vector;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.Device;
import nn.pp.obmevex.Device2;
import nn.pp.obmevex.InputListener;

/**
 * reportError, getAllItems and setServiceFlagI use plain dispatch. The rest pass power-of-two bits from
 * 1 to 32768 to dispatchFlagged. Bits 32 and 1024 are not used, while 8, 16, 256 and 512 are each
 * shared.
 */
public final class ServiceDispatcher extends ListenerRegistry<InputListener> {
	
	public final void reportError(final Exception ex){
		dispatch(new InputTask() {
			@Override
			public final void run() {
				value.onError(ex);
			}
		});
		
	}
	
	public final void getAllItems() {
		dispatch(new InputTask() {
			@Override
			public final void run() {
				value.onUpdate();
			}
		});
		
	}
	
	
    public final String buildReport(List<? extends Device> instances) {
    	
    	// Each Device is wrapped in a Device2 before queuing, so the report sees these wrappers.
    	// An empty list gives an empty report input.
    	final List<Device2> infos = new Vector<Device2>();
    	for (Device mi : instances){
    		infos.add(new Device2(mi));
    	}

		final ResultCollector<String> vc = new ResultCollector<String>();
						
		final StringTask task = new StringTask() {
			@Override
			public final void run() {
				result = input.buildReport(infos);
			}
		};			
			
		// Uses bit 1, the same bit as setServiceFlagA. A null result is returned as is.
		String result = vc.collectFlagged(task, 1);
		if (result != null) return result;
						
		return null;				
    }	
    

	public final void setServiceFlagA(final boolean obmevexInitialized){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setInitialized(obmevexInitialized);
			}
		}, 1);
		
	}
	public final void getItemsWithFlags(final int keyCode){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setKeyCode(keyCode);
			}
		}, 2);
		
	}
	
	public final void setServiceCodeB(final int databaseOption){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setDatabaseOption(databaseOption);
			}
		}, 4);
		
	}
	
	
	/**
	 * Empty task body, so popups is not delivered.
	 */
	public final void setServiceFlagB(final boolean popups){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
			}
		}, 8);
		
	}
	
	public final void setServiceFlagC(final boolean minimize){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setMinimize(minimize);
			}
		}, 8);
		
	}
	
	
	/**
	 * Empty task body, so proxySwitchingEnabled is not delivered.
	 */
	public final void setServiceFlagD(final boolean proxySwitchingEnabled){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
			}
		}, 16);
		
	}
	
	/**
	 * Empty task body, so warnMinutely is not delivered.
	 */
	public final void setServiceFlagE(final boolean warnMinutely){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
			}
		}, 16);
		
	}
	
	public final void setServiceName(final String stopNotificationName) {
		
		// Copied at call time. A null argument throws NullPointerException here, before anything
		// is queued. setServiceAlias does the same.
		final String stopNotificationName2 = new String(stopNotificationName);
		
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setStopNotificationName(stopNotificationName2);
			}
		}, 64);  
		
	}
	
	
	public final void setServiceAlias(final String language) {
		
		final String language2 = new String(language);
		
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setLanguage(language2);
			}
		}, 128);
		
	}
		
	public final void setServiceCodeC(final int optionGroup){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setOptionGroup(optionGroup);
			}
		}, 256);
		
	}
	

    /**
     * setServiceCodeC, setServiceCodeD and setServiceCodeE all share bit 256.
     */
    public final void setServiceCodeD(final int instance){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setInstance(instance);
			}
		}, 256);
		
	}
	
    public final void setServiceCodeE(final int instance){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setInstanceId(instance);
			}
		}, 256);
		
	}
	
    
    /**
     * The copy is made, but the task body is empty, so the name is not delivered. The same holds
     * for setServiceTextE.
     */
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
	
	
    /**
     * Empty task body, so serverListEmpty is not delivered.
     */
    public final void setServiceFlagF(final boolean serverListEmpty){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
			}
		}, 2048);
		
	}

    
    public final void setServiceFlagG(final boolean active2){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setActive(active2);
			}
		}, 4096);
		
	}
   
	
	/**
	 * Unlike setServiceName, the string is not copied, and null is accepted.
	 */
	public final void setServiceText(final String sourceg) {
		
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setSource(sourceg);
			}
		}, 8192);
		
	}		
	
	
	public final void setServiceNamedFlag(final String optionId, final boolean optionValue) {
		
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setOption(optionId, optionValue);
			}
		}, 16384);
		
	}	
	
	
	public final void setServiceFlagH(final boolean activeInstance){
		dispatchFlagged(new InputTask() {
			@Override
			public final void run() {
				value.setActiveInstance(activeInstance);
			}
		}, 32768);
		
	}
	
	/**
	 * Empty task queued without a bit, so the argument is not delivered.
	 */
	public final void setServiceFlagI(final boolean activeInstance){
		dispatch(new InputTask() {
			@Override
			public final void run() {
				
			}
		});
		
	}
    
}
