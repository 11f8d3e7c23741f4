/*
 * Forwards command lists, locales, regions and panel visibility to StateListener registrations.
 * Each method hands a LocaleTask to dispatchFlagged with its own bit, from 1 to 16. Arguments are
 * prepared at call time: commands are copied one by one, locales are normalized through
 * UiUtils.normalizeLocale, and regions are copied into a new Vector.
 */
package remote.obmevex.impl;

import com.cydavik.kxusgui.app.layout.UiUtils;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.Command;
import nn.pp.obmevex.StateListener;
import nn.pp.obmevex.DeviceController.Region;

public final class SettingsDispatcher extends ListenerRegistry<StateListener> {
	
	public final void setCommands(final List<Command> items){
		// Sized to the input, so the loop adds without growing the Vector. A null items list
		// throws NullPointerException here, before anything is dispatched.
		final List<Command> clonedItems = new Vector<Command>(items.size());
		
		for (Command item : items){
			// The copy constructor gives the listener new Command objects rather than the
			// caller's.
			clonedItems.add(new Command(item));
		}
		
		dispatchFlagged(new LocaleTask() {
			@Override
			public final void run() {
				value.setCommands(clonedItems);
			}
		}, 1);
	}
	
    
    public final void setLocale(final Locale clientLocale){

    	// Normalization runs on the calling side before dispatchFlagged, so the task carries the
    	// already normalized Locale. setFallbackLocale works the same way.
    	final Locale locale = UiUtils.normalizeLocale(clientLocale);
		dispatchFlagged(new LocaleTask() {
			@Override
			public final void run() {
				value.setLocale(locale);
			}
		}, 2);
    }
    
    public final void setFallbackLocale(final Locale fallbackLocale){

    	final Locale locale = UiUtils.normalizeLocale(fallbackLocale);
		dispatchFlagged(new LocaleTask() {
			@Override
			public final void run() {
				value.setFallbackLocale(locale);
			}
		}, 4);
    }
    
    
    public final void setRegions(final List<Region> items){
    	// Only the list is copied; the Region elements are shared.
    	final Vector<Region> e = new Vector<Region>(items);
		dispatchFlagged(new LocaleTask() {
			@Override
			public final void run() {
				value.setRegions(e);
			}
		}, 8);
    }  

    public final void setPanelShown(final boolean showPanel){
		dispatchFlagged(new LocaleTask() {
			@Override
			public final void run() {
				value.setPanelShown(showPanel);
			}
		}, 16);
    }
    
}
