package com.cydavik.kxusgui;

import com.cydavik.kxusgui.model.ConnectionInfo;
import com.cydavik.kxusgui.window.WindowState;

import java.util.List;

/**
 * KVM client variant that connects through VNC.
 */
public final class VncClient extends KvmSessionClient
{
	public VncClient (String[] args) {
		super (args, "VNC Client");
	}

	/**
	 * Marks the first window as a VNC connection before the ports are collected.
	 */
	@Override
	protected final void collectPorts (List<WindowState> states) {
		/*
		 * Tell the connection info of the first window that this is no KVM connection
		 */
		states.get (0).setConnectionType (ConnectionInfo.ConnectionType.VNC);

		// This runs only after the first window is marked VNC, so the inherited collection already
		// sees that type. An empty list throws before reaching here.
		super.collectPorts (states);
	}
}
