/*
 * Forwards screen and session settings to ServerEventListener registrations. Most methods build a
 * ScreenTask whose run calls the matching listener method on value, using the arguments captured
 * at call time. The four option lists, the Session and the Dimension are copied before the task is
 * built. Other arguments are passed by reference. Tasks go to the inherited dispatchFlagged,
 * grouped by the bit given at each call, or to plain dispatch.
 */
package remote.obmevex.impl;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.Session;
import nn.pp.obmevex.FilterConfig;
import nn.pp.obmevex.ServerEventListener;
import nn.pp.obmevex.DeviceController.Subsampling;
import nn.pp.obmevex.DeviceController.Desktop;
import nn.pp.obmevex.DeviceController.Encoding;
import nn.pp.obmevex.DeviceController.Option;

/**
 * Each method queues one task. The int given to dispatchFlagged is a power-of-two bit from 1 to 512,
 * and related calls share a bit. Bit 64 is not used here. setCompressionSettings and setQualitySettings use
 * plain dispatch, so they carry no bit.
 */
public final class ScreenDispatcher extends ListenerRegistry<ServerEventListener> {
	
	/**
	 * Bit 1 is used only by this method.
	 */
	public final void setInputEnabled(final boolean enabled){
		dispatchFlagged(new ScreenTask() {
			@Override
			public final void run() {
				value.setInputEnabled(enabled);
			}
		}, 1);
	}
	
	/**
	 * Bit 2 is shared with the four list setters and setScreenFlagC.
	 */
	public final void setReadOnly(final boolean readOnly){
		dispatchFlagged(new ScreenTask() {
			@Override
			public final void run() {
				value.setReadOnly(readOnly);
			}
		}, 2);
	}
	
	
    public final void setOptions(final List<Option> options){
    	// The list is copied into a Vector at call time, so later changes by the caller do not
    	// reach listeners. The Option elements themselves are shared, not copied. setDesktops,
    	// setEncodings and setSubsamplings do the same.
    	final Vector<Option> items = new Vector<Option>(options);
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setOptions(items);
					}
				}, 2);
    }
    
    public final void setDesktops(final List<Desktop> items){
    	final Vector<Desktop> desktops = new Vector<Desktop>(items);
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setDesktops(desktops);
					}
				}, 2);
    }
    
    public final void setEncodings(final List<Encoding> options){
    	final Vector<Encoding> items = new Vector<Encoding>(options);
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setEncodings(items);
					}
				}, 2);
    }
    
    public final void setSubsamplings(final List<Subsampling> options){
    	final Vector<Subsampling> subsamplings = new Vector<Subsampling>(options);
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setSubsamplings(subsamplings);
					}
				}, 2);
    }
    
    	
    public final void setScreenFlagC(final boolean flag){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
					}
				}, 2);
    }
    
    public final void setCompressionSettings(final boolean flag){
		dispatch(new ScreenTask() {
					@Override
					public void run() {
						value.setCompressionSettings(flag);
					}
				});
    }
    
    public final void setQualitySettings(final boolean flag){
		dispatch(new ScreenTask() {
					@Override
					public void run() {
						value.setQualitySettings(flag);
					}
				});
    }
    
    /**
     * Bit 4 groups this method with the single-selection setters below, down to setScreenFlagG.
     */
    public final void setAutoBandwidth(final boolean autoBandwidth){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setAutoBandwidth(autoBandwidth);
					}
				}, 4);
    }

    /**
     * The Desktop is passed by reference, unlike the list methods, which copy. The same holds for
     * setEncoding, setSubsamplingMode and selectSubsampling.
     */
    public final void setDesktop(final Desktop desktop){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setDesktop(desktop);
					}
				}, 4);
    }

    
    public final void setEncoding(final Encoding encoding){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setEncoding(encoding);
					}
				}, 4);
    }
    
    public final void setSubsamplingMode(final Subsampling subsampling){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setSubsamplingMode(subsampling);
					}
				}, 4);
    }
    
    public final void selectSubsampling(final Subsampling cursor){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						// selectSubsampling and setSubsamplingMode both take a Subsampling and
						// share bit 4, but they call different listener methods.
						value.selectSubsampling(cursor);
					}
				}, 4);
    }
    
    public final void setScreenFlagG(final boolean showMenu){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
					}
				}, 4);
    }
    
	
    /**
     * Bit 8 groups the session toggles from here down to sendScreenConfig.
     */
    public final void setClipboardEnabled(final boolean clipboard){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setClipboardEnabled(clipboard);
					}
				}, 8);
    }
    
    public final void setBellEnabled(final boolean bell){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setBellEnabled(bell);
					}
				}, 8);
    }
    
    public final void setFileTransferEnabled(final boolean fileTransfer){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setFileTransferEnabled(fileTransfer);
					}
				}, 8);
    }
    
    public final void setScreenFlagK(final boolean showToolbar){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
					}
				}, 8);
    }
    
    public final void setSharedSession(final boolean shared){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setSharedSession(shared);
					}
				}, 8);
    }
    
    public final void sendScreenConfig(final Session options){
    	
    	// A new Session is built at call time, and listeners receive that instance.
    	final Session copy = new Session(options);
    	
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						// The copy is delivered through the listener's setConsoleOptions.
						value.setConsoleOptions(copy);
					}
				}, 8);
    }


    public final void sendDimension(final Dimension dim) {
    	
    	// The copy is made here, so a caller that changes dim after the call cannot change the
    	// width and height the listener receives.
    	final Dimension copy = new Dimension(dim);
    	
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setDimension(copy);
					}
				}, 16);
    }
	
    /**
     * The name string is passed as given. Bit 32 is used only by this method.
     */
    public final void sendNamedFlag(final String name, final boolean flag) {    	
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setNamedFlag(name, flag);
					}
				}, 32);
    }
    
    public final void setRendererLabel(final String label){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setRendererLabel(label);
					}
				}, 128);
    }
    
    /**
     * Shares bit 128 with setRendererLabel.
     */
    public final void setRenderedFrameRate(final int frameRate){
		dispatchFlagged(new ScreenTask() {
					@Override
					public void run() {
						value.setRenderedFrameRate(frameRate);
					}
				}, 128);
    }
    
    /**
     * The listener receives the caller's own list object, unlike setOptions and the other list
     * setters, which copy into a Vector. Bit 256 is used only here.
     */
    public final void sendEntries(final boolean modifierDown, final List<FilterConfig.Filter> pairs) {
    	dispatchFlagged(new ScreenTask() {
			@Override
			public final void run() {
				// The modifier flag and the filter list reach setFilters together, in one call.
				value.setFilters(modifierDown, pairs);
			}
		}, 256);
	}
    
    public final void sendImage(final FilterConfig rect, final BufferedImage image){
    	dispatchFlagged(new ScreenTask() {
			@Override
			public final void run() {
			}
		}, 512);
    }
 
}
