package com.cydavik.kxusgui.app.callbacks;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;
import com.cydavik.kxusgui.connectiondialog.BaseDialog;
import com.cydavik.kxusgui.usb.VmConfig;

import nn.pp.obmevex.DeviceController;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 *  Base for the actions that connect or disconnect USB devices (virtual media, audio, smart card)
 *  of a session.
 */
public abstract class UsbActionBase extends DialogLaunchAction
{
	/// The session's USB slot bookkeeping
	protected final VmConfig usbDevices;

	/// The session's remote console
	protected final DeviceController protocol;

	/// Widget the action was last fired from
	private Widget source;

	public UsbActionBase(KvmSessionWindow session)
	{
		super(session);
		usbDevices = session.getVirtualMediaState();
		protocol = controller;
	}

	@Override
	protected void onWidgetEvent(Widget widget, Event event)
	{
		source = widget;
		super.onWidgetEvent(widget, event);
	}

	/// Actions that only act and open no dialog of their own override perform instead.
	@Override
	protected BaseDialog createDialog()
	{
		return null;
	}

	/**
	 * The shell of the widget (e.g. a button of the USB devices page) the action was fired from,
	 * else the session window.
	 */
	protected Shell getParentShell()
	{
		if(source instanceof Control && !source.isDisposed()) {
			return ((Control) source).getShell();
		}
		return session.getShell();
	}
}
