/*
 * Indexes a device list by port id and by device id for lookup, port cycling and removal. The list
 * is kept as passed, not copied, so removeDevice also changes the caller's list. removePort and
 * removeDevice keep the maps, the list and the devices in step.
 */
package com.cydavik.kxusgui.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PortRegistry {

	private final List<Device> devices;
	private final HashMap<String, Device> devicesByPortId;
	private final HashMap<String, Device> devicesById;

	public PortRegistry( List<Device>  devices) {
		this.devices = devices;
		this.devicesByPortId = new HashMap<String, Device>();
		this.devicesById = new HashMap<String, Device>();
		// devicesByPortId maps each port id to its owning device; devicesById maps each device id to the
		// device. On a duplicate key the later device wins.
		for (final Device device : devices ) {
			for (final Port port : device.getPorts()) {
				this.devicesByPortId.put(port.getId(), device);
			}
			this.devicesById.put(device.getId(), device);
		}
	}

	public final List<Device> getDevices() {
		return devices;
	}

	public final Device findDevice(Port port) {
		if( port == null ) {
			return null;
		}
		return devicesByPortId.get(port.getId());
	}

	public final Device findDeviceByPortId(String portId) {
		return devicesByPortId.get(portId);
	}

	/**
	 * Looks up by the decimal string of the id, so a device stored under "07" is not found for 7.
	 */
	public final Device findDeviceById(int deviceId) {
		return devicesById.get(String.valueOf(deviceId));
	}

	/**
	 * Flattens ports in device order and returns the one after port, wrapping to the first when
	 * port is last, null or absent; e.g. ports a, b, c give c after b and a after c.
	 */
	public final Port nextPort(Port port) {

		final List<Port> allPorts = new ArrayList<Port>();
		for (final Device device : devices) {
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
	 * Only the port map and the owning device change; the device stays registered even with no
	 * ports left.
	 */
	public final void removePort(String portId) {
		final Device device = devicesByPortId.remove(portId);
		if( device != null ) {
			device.removePort(portId);
		}
	}

	/**
	 * Matches by id, so it removes the registered device with that id even when a different object
	 * is passed.
	 */
	public final void removeDevice(Device device) {
		if( device != null ) {
			final Device oldDevice = devicesById.remove(device.getId());
			if( oldDevice != null ) {
				devices.remove(oldDevice);
				for( final Port subPort : oldDevice.getPorts() ) {
					devicesByPortId.remove(subPort.getId());
				}
			}
		}
	}

	private boolean containsDeviceId(String deviceId) {
		return devicesById.containsKey(deviceId);
	}

	public final boolean containsDeviceId( int deviceId ) {
		return containsDeviceId(String.valueOf(deviceId));
	}

	public final boolean containsDevice(Device device) {
		if( device != null ) {
			return containsDeviceId(device.getId());
		}
		return false;
	}

	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder();
		for (final Device device : devices) {
			sb.append(device.toString() + "\n");
		}
		return sb.toString();
	}
}
