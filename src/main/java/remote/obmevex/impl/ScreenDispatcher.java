package remote.obmevex.impl;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.Session;
import nn.pp.obmevex.FilterConfig;
import nn.pp.obmevex.ServerEventListener;
import nn.pp.obmevex.DeviceController.Cursor2;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.DeviceController.Option;

/**
 * Each method queues one task. The int given to dispatchFlagged is a power-of-two bit from 1 to 512,
 * and related calls share a bit. Bit 64 is not used here. setScreenFlagD and setScreenFlagE use
 * plain dispatch, so they carry no bit.
 */
public final class ScreenDispatcher extends ListenerRegistry<ServerEventListener> {
	
	public final void setScreenEnabled(final boolean enabled){
		dispatchFlagged(new ScreenTask() {
			@Override
			public final void run() {
				value.setScreenEnabled(enabled);
			}
		}, 1);
	}
	
	public final void setScreenVisible(final boolean visible){
		dispatchFlagged(new ScreenTask() {
			@Override
			public final void run() {
				value.setScreenVisible(visible);
			}
		}, 2);
	}
	
	
    public final void setItemsK(final List<Option> options){
    	// The list is copied into a Vector at call time, so later changes by the caller do not
    	// reach listeners. The Option elements themselves are shared, not copied. setItemsB,
    	// setItemsD and setItemsC do the same.
    	final Vector<Option> items = new Vector<Option>(options);
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setOptions(items);
					}
				}, 2);
    }
    
    public final void setItemsB(final List<Desktop> items){
    	final Vector<Desktop> vi = new Vector<Desktop>(items);
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setDesktops(vi);
					}
				}, 2);
    }
    
    public final void setItemsD(final List<Encoding> options){
    	final Vector<Encoding> items = new Vector<Encoding>(options);
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setEncodings(items);
					}
				}, 2);
    }
    
    public final void setItemsC(final List<Cursor2> options){
    	final Vector<Cursor2> c = new Vector<Cursor2>(options);
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setCursors(c);
					}
				}, 2);
    }
    
    	
    /**
     * Empty task body, so the flag is not delivered to listeners, although bit 2 is still used.
     */
    public final void setScreenFlagC(final boolean flag){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
					}
				}, 2);
    }
    
    public final void setScreenFlagD(final boolean flag){
		dispatch(new ScreenTask() {
					@Override
					public void run() {
						value.setScreenFlagD(flag);
					}
				});
    }
    
    public final void setScreenFlagE(final boolean flag){
		dispatch(new ScreenTask() {
					@Override
					public void run() {
						value.setScreenFlagE(flag);
					}
				});
    }
    
    public final void setScreenFlagF(final boolean payloadEnabled){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setScreenFlagF(payloadEnabled);
					}
				}, 4);
    }

    /**
     * The Desktop is passed by reference, unlike the list methods, which copy. The same holds for
     * sendItemD, sendItemC and sendItemCAlt.
     */
    public final void sendItemB(final Desktop options){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setDesktop(options);
					}
				}, 4);
    }

    
    public final void sendItemD(final Encoding options){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setEncoding(options);
					}
				}, 4);
    }
    
    public final void sendItemC(final Cursor2 cursor){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setCursor(cursor);
					}
				}, 4);
    }
    
    public final void sendItemCAlt(final Cursor2 cursor){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.selectCursor(cursor);
					}
				}, 4);
    }
    
    /**
     * Empty task body, so showMenu is not delivered.
     */
    public final void setScreenFlagG(final boolean showMenu){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
					}
				}, 4);
    }
    
	
    public final void setScreenFlagH(final boolean showScrollbars){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setScreenFlagH(showScrollbars);
					}
				}, 8);
    }
    
    public final void setScreenFlagI(final boolean showNotifications){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setScreenFlagI(showNotifications);
					}
				}, 8);
    }
    
    public final void setScreenFlagJ(final boolean showStatusbar){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setScreenFlagJ(showStatusbar);
					}
				}, 8);
    }
    
    /**
     * Empty task body, so showToolbar is not delivered.
     */
    public final void setScreenFlagK(final boolean showToolbar){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
					}
				}, 8);
    }
    
    public final void setScreenFlagL(final boolean showInfo){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setScreenFlagL(showInfo);
					}
				}, 8);
    }
    
    public final void sendScreenConfig(final Session options){
    	
    	// A new Session is built at call time, and listeners receive that instance.
    	final Session copy = new Session(options);
    	
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setConsoleOptions(copy);
					}
				}, 8);
    }


    public final void sendDimension(final Dimension dim) {
    	
    	// Dimension is mutable, so it is copied before queuing. Caller changes afterwards do not
    	// reach listeners.
    	final Dimension copy = new Dimension(dim);
    	
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setDimension(copy);
					}
				}, 16);
    }
	
    public final void sendNamedFlag(final String name, final boolean flag) {    	
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setNamedFlag(name, flag);
					}
				}, 32);
    }
    
    public final void sendText(final String text){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setText(text);
					}
				}, 128);
    }
    
    /**
     * Shares bit 128 with sendText.
     */
    public final void getItemsWithFlags(final int keyId){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setKeyId(keyId);
					}
				}, 128);
    }
    
    /**
     * The pairs list is handed on as given, not copied.
     */
    public final void sendEntries(final boolean modifierDown, final List<FilterConfig.Filter> pairs) {
    	dispatchFlagged(new ScreenTask() {
			@Override
			public final void run() {
				value.setEntries(modifierDown, pairs);
			}
		}, 256);
	}
    
    /**
     * Empty task body, so neither rect nor image reaches listeners.
     */
    public final void sendImage(final FilterConfig rect, final BufferedImage image){
    	dispatchFlagged(new ScreenTask() {
			@Override
			public final void run() {
			}
		}, 512);
    }
 
}
