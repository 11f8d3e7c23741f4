/*
 * Adapts one SWT Display to the Dispatcher interface, so posted work runs on that display's UI
 * thread. install must run before any other method. Once the display is disposed, isEventThread
 * returns false and both post methods do nothing; exceptions thrown by the display are swallowed.
 */
package com.cydavik.kxusgui.app.layout;

import nn.pp.loader.Dispatcher;

import org.eclipse.swt.widgets.Display;

public final class DisplayDispatcher extends Dispatcher {
	private static Display display = null;
	
	private DisplayDispatcher() {
		
	}
	
	@Override
	public final boolean isEventThread() {
		if (display.isDisposed())
			return false;

		try {
			if (display.getThread() == Thread.currentThread())
				return true;
		} catch (Exception e) {
			
		}		
		
		return false;
	}
	
	@Override
	public final void post(Runnable r) {
		try {
			if (!display.isDisposed())
				display.asyncExec(r);
		} catch (Exception e) {
			
		}
	}

	@Override
	public final void postAndWait(Runnable r) {
		try {
			if (!display.isDisposed())
				display.syncExec(r);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Installing the same display again is a no-op, and a different display throws, so one display
	 * serves the whole process.
	 */
	public static void install(Display display) {
		if (DisplayDispatcher.display == null) {
			DisplayDispatcher.display = display;
			Dispatcher.setCurrent(new DisplayDispatcher());
		} else if (DisplayDispatcher.display != display) {
			throw new IllegalStateException();
		}
	}
}
