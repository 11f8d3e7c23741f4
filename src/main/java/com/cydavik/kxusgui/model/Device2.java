package com.cydavik.kxusgui.model;

import nn.pp.text.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Device with its ports
 */
public final class Device2
{
	private final String id;
	private final String name;
	private final String model;
	private final String description;
	private final int maxPorts;
	private final boolean extended;
	private final List<Port> ports;
	private final HashMap<String, Port> portsById;

	public Device2 (
			final String id, final String name, final String model, final String description, 
			final int maxPorts, final boolean extended, final List<Port> ports)
	{
		this.id = id;
		this.name = name;
		this.model = model;
		this.description = description;
		this.maxPorts = maxPorts;
		this.extended = extended;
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
	 * @return the description
	 */
	public String getDescription () {
		return description;
	}

	/**
	 * @return the maxPorts
	 */
	public int getMaxPorts () {
		return maxPorts;
	}

	/**
	 * @return the extended
	 */
	public boolean isExtended () {
		return extended;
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
	 * @return the portId values of all ports
	 */
	public List<String> getPortLabels () {
		// The values collected are portId values, not labels.
		ArrayList<String> labels = new ArrayList<>(this.ports.size());
		for (Port p : this.ports) {
			labels.add(p.getPortId());
		}
		return labels;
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
				Platform.isWindows ()
				? false
				: (!"DKX2-101-V2".equals(this.model) && !"DKX4-101".equals(this.model));
	}

	/**
	 * Substring match, so any model name containing DKX2 or DKSX2 counts.
	 */
	public boolean isDkx2Family () {
		return 
				this.model.contains("DKX2") || this.model.contains("DKSX2")
				? true
				: false;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder ();
		sb.append(("item id: " + this.id + ", name: " + this.name + ", model: " + this.model + ", Ports:\n"));
		for (Port port : this.ports) {
			sb.append(("  "+port.toString()+"\n"));
		}
		return sb.toString ();
	}

}
