package com.cydavik.kxusgui.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Index over a list of devices and the ports they hold. The list is kept by reference, not copied,
 * so removePort changes the caller's list too.
 */
public final class PortRegistry {

	private final List<Device2> ports;
	private final HashMap<String, Device2> portsByName;
	private final HashMap<String, Device2> portsById;

	public PortRegistry( List<Device2>  ports) {
		this.ports = ports;
		this.portsByName = new HashMap<String, Device2>();
		this.portsById = new HashMap<String, Device2>();
		// portsByName maps each port id to its owning device; portsById maps each device id to the
		// device. On a duplicate key the later device wins.
		for (final Device2 device : ports ) {
			for (final Port port : device.getPorts()) {
				this.portsByName.put(port.getId(), device);
			}
			this.portsById.put(device.getId(), device);
		}
	}

	public final List<Device2> getPorts() {
		return ports;
	}

	public final Device2 findPort(Port port) {
		if( port == null ) {
			return null;
		}
		return portsByName.get(port.getId());
	}

	public final Device2 findPortByName(String portName) {
		return portsByName.get(portName);
	}

	public final Device2 findPortById(int portId) {
		return portsById.get(String.valueOf(portId));
	}

	/**
	 * Returns the port after the given one across all devices in list order. It wraps to the first
	 * port when the given one is last, null or not found. Matching uses equals(). Null only when
	 * there are no ports at all.
	 */
	public final Port nextPort(Port port) {

		final List<Port> allPorts = new ArrayList<Port>();
		for (final Device2 device : ports) {
			allPorts.addAll(device.getPorts());
		}

		if( allPorts.isEmpty() ) {
			return null;
		}

		if( port != null ) {
			final int i = allPorts.indexOf(port);
			if( i != -1 && i + 1 < allPorts.size() ) {
				return allPorts.get(i + 1);
			}
		}
		return allPorts.get(0);
	}

	/**
	 * Drops the name from the index and from its device. The device stays listed even if it ends
	 * up with no ports.
	 */
	public final void removePortByName(String name) {
		final Device2 device = portsByName.remove(name);
		if( device != null ) {
			device.removePort(name);
		}
	}

	/**
	 * Removes the device and every index entry for its ports. A device not indexed by id is
	 * ignored, even if it is in the list.
	 */
	public final void removePort(Device2 device) {
		if( device != null ) {
			final Device2 oldDevice = portsById.remove(device.getId());
			if( oldDevice != null ) {
				ports.remove(oldDevice);
				for( final Port subPort : oldDevice.getPorts() ) {
					portsByName.remove(subPort.getId());
				}
			}
		}
	}

	private boolean containsName(String portName) {
		return portsById.containsKey(portName);
	}

	public final boolean containsId( int portId ) {
		return containsName(String.valueOf(portId));
	}

	public final boolean containsPort(Device2 port) {
		if( port != null ) {
			return containsName(port.getId());
		}
		return false;
	}

	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder();
		for (final Device2 device : ports) {
			sb.append(device.toString() + "\n");
		}
		return sb.toString();
	}
}
