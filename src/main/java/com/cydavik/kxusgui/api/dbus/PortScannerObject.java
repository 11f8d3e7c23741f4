/*
 * Exports a PortScanner on the system D-Bus that drives the panel held in payload. Location, size
 * and bounds calls all use monitor index 0. The base class gets the one anonymous instance through
 * createExportObject and supplies objectPath, payload, runAsync and callSync. Getters turn a null
 * panel answer into a result whose first element is false and whose numbers are zero, so remote
 * callers can tell a missing window from one at the origin.
 */
package com.cydavik.kxusgui.api.dbus;

import com.cydavik.kxus.PortScanner;
import com.cydavik.kxus.Quintuple;
import com.cydavik.kxus.Triplet;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import com.cydavik.kxusgui.api.PanelApi;

import org.freedesktop.dbus.DBusConnection;

/**
 * Exposes a PortScanner on the bus that forwards window operations to the PanelApi held in
 * payload. Setters are queued with runAsync and return at once; getters block in callSync until
 * the panel answers.
 */
public class PortScannerObject extends ExportedObject<PortScanner, PanelApi> {

	/**
	 * Built once with the object, so every createExportObject call hands out this same
	 * implementation.
	 */
	private PortScanner portScanner = new PortScanner() {

		@Override
		public final boolean isRemote() {
			return false;
		}

		@Override
		public final String getObjectPath() {
			return objectPath;
		}

		@Override
		public final void close() {
			runAsync(() -> payload.close());
		}

		@Override
		public final void focus() {
			runAsync(() -> payload.activate());
		}

		@Override
		public final void setLocation(int x, int y) {
			runAsync(() -> payload.setLocationOnMonitor(0, new Point(x, y)));
		}

		@Override
		public final Triplet<Boolean, Integer, Integer> getLocation() {
			Point p;
			// callSync blocks until the panel answers: Point(10, 20) becomes (true, 10, 20), and
			// null becomes (false, 0, 0).
			if ((p = callSync(() -> payload.getLocationOnMonitor(0))) == null) {
				return new Triplet<>(false, 0, 0);
			} else {
				return new Triplet<>(true, p.x, p.y);
			}
		}

		@Override
		public final void setSize(int width, int height) {
			runAsync(() -> payload.setSizeOnMonitor(0, new Dimension(width, height)));
		}

		@Override
		public final Triplet<Boolean, Integer, Integer> getSize() {
			Dimension d;
			if ((d = callSync(() -> payload.getSizeOnMonitor(0))) == null) {
				return new Triplet<>(false, 0, 0);
			} else {
				return new Triplet<>(true, d.width, d.height);
			}
		}

		@Override
		public final void setBounds(int x, int y, int w, int h) {
			// All four values go into one Rectangle, so the panel gets position and size in a
			// single queued call.
			runAsync(() -> payload.setBoundsOnMonitor(0, new Rectangle(x, y, w, h)));
		}

		@Override
		public final Quintuple<Boolean, Integer, Integer, Integer, Integer> getBounds() {
			Rectangle r;
			if ((r = callSync(() -> payload.getBoundsOnMonitor(0))) == null) {
				return new Quintuple<>(false, 0, 0, 0, 0);
			} else {
				return new Quintuple<>(true, r.x, r.y, r.width, r.height);
			}
		}

		@Override
		public final void setRelativeLocation(int x, int y) {
			// Unlike setLocation, this passes no monitor index and goes to anchorTo.
			runAsync(() -> payload.anchorTo(new Point(x, y)));
		}

		@Override
		public final void setMaximized(boolean maximized) {
			runAsync(() -> payload.setMaximized(maximized));
		}

		@Override
		public final boolean isMaximized() {
			return callSync(() -> payload.isMaximized());
		}

		@Override
		public final void setMinimized(boolean minimized) {
			runAsync(() -> payload.setMinimized(minimized));

		}

		@Override
		public final boolean isMinimized() {
			return callSync(() -> payload.isMinimized());
		}
	};

	public PortScannerObject() {
		// The bus name and object path must match what remote clients look up.
		super(DBusConnection.SYSTEM, "com.cydavik.kxus.port_scanner", "/com/raritan/kxus/PortScanner/0");
	}

	@Override
	public final boolean isAttached() {
		// Overridden only to make it final; the behaviour is the base class's.
		return super.isAttached();
	}

	@Override
	protected final PortScanner createExportObject() {
		return portScanner;
	}

	@Override
	public final void disconnect() {
		// Likewise only delegates, and is final.
		super.disconnect();
	}
}
