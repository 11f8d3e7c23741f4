package com.cydavik.kxusgui.model;

import nn.pp.text.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Device with its ports
 */
public final class Device
{
	private final String id;
	private final String name;
	private final String model;
	private final String host;
	private final int tcpPort;
	private final boolean included;
	private final List<Port> ports;
	private final HashMap<String, Port> portsById;

	public Device (
			final String id, final String name, final String model, final String host, 
			final int tcpPort, final boolean included, final List<Port> ports)
	{
		this.id = id;
		this.name = name;
		this.model = model;
		this.host = host;
		this.tcpPort = tcpPort;
		this.included = included;
		// The list is kept as given, not copied, so removePort also changes the caller's list.
		this.ports = ports;

		// With duplicate ids, the map keeps the last port.
		this.portsById = new HashMap<> ();
		for (final Port p : ports) {
			this.portsById.put (p.getId (), p);
		}
	}

	/**
	 * @return the id
	 */
	public String getId () {
		return id;
	}

	/**
	 * @return the id as an integer
	 */
	public int getIdAsInt () {
		try {
			return Integer.parseInt (this.id);
		} catch (final NumberFormatException ex) {
				// Non-numeric ids give 0.
				return 0;
		}
	}

	/**
	 * @return the name
	 */
	public String getName () {
		return name;
	}

	/**
	 * @return the host
	 */
	public String getHost () {
		return host;
	}

	/**
	 * @return the TCP port
	 */
	public int getTcpPort () {
		return tcpPort;
	}

	/**
	 * @return whether the device is included in the scanner
	 */
	public boolean isIncluded () {
		return included;
	}

	/**
	 * @return the ports
	 */
	public List<Port> getPorts () {
		return ports;
	}

	/**
	 * @return the ids of all ports
	 */
	public List<String> getPortIds () {
		ArrayList<String> ids = new ArrayList<>(this.ports.size());
		for (Port p : this.ports) {
			ids.add(p.getId());
		}
		return ids;
	}

	/**
	 * @return the instance ids of all ports
	 */
	public List<String> getPortInstanceIds () {
		ArrayList<String> instanceIds = new ArrayList<>(this.ports.size());
		for (Port p : this.ports) {
			instanceIds.add(p.getInstanceId());
		}
		return instanceIds;
	}

	/**
	 * @return the names of all ports
	 */
	public List<String> getPortNames () {
		final List<String> names = new ArrayList<String> (this.ports.size ());
		for (final Port p : this.ports) {
			names.add (p.getName ());
		}
		return names;
	}

	/**
	 * @param id the id of the port to remove
	 */
	public void removePort (final String id) {
		// Every port with a matching id is removed, not only the first.
		for (final Iterator<Port> iterator = this.ports.iterator (); iterator.hasNext ();) {
			final Port p = iterator.next ();
			if (p.getId ().equals (id)) {
				iterator.remove ();
			}
		}
		this.portsById.remove (id);
	}

	/**
	 * On Windows this is always false. Elsewhere it is false only for the two listed models.
	 */
	public boolean isAllowedKvmAccess () {
		return 
				!Platform.isWindows ()
				&& !"DKX2-101-V2".equals(this.model) && !"DKX4-101".equals(this.model);
	}

	/**
	 * Substring match, so any model name containing DKX2 or DKSX2 counts.
	 */
	public boolean isDkx2Family () {
		return 
				this.model.contains("DKX2") || this.model.contains("DKSX2");
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder ();
		sb.append("item id: " + this.id + ", name: " + this.name + ", model: " + this.model + ", Ports:\n");
		for (Port port : this.ports) {
			sb.append("  "+port.toString()+"\n");
		}
		return sb.toString ();
	}

}
