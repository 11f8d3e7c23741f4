/*
 * Describes one port by id, label, instance id and name, all fixed at construction and read back
 * through getters and toString.
 */
package com.cydavik.kxusgui.model;

/**
 * Port details
 */
public final class Port
{
	private final String id;
	private final String label;
	private final String instanceId;
	private final String name;

	public Port (final String id, final String label, final String instanceId, final String name) {
		this.id = id;
		this.label = label;
		this.instanceId = instanceId;
		this.name = name;
	}

	public final String getId () {
		return this.id;
	}

	public final String getInstanceId () {
		return this.instanceId;
	}

	public final String getLabel () {
		return this.label;
	}

	public final String getName () {
		return this.name;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString () {
		return "port id: " + this.id + ", label: " + this.label + ", portId: " + this.instanceId + ", name: " + this.name;
	}

	/**
	 * @return the id as a number ('g' ids offset by 1000000000), 0 if it cannot be parsed
	 */
	public final int getNumericId () {
		try {
			// A leading 'p' is dropped, so "p12" gives 12; a leading 'g' adds 1000000000, so "g5"
			// gives 1000000005; any other id is parsed whole.
			if (this.id.charAt (0) == 'p') 
				return Integer.parseInt (this.id.substring (1));
			else 
			if (this.id.charAt (0) == 'g')
				return 1000000000 + Integer.parseInt (this.id.substring (1));
			else
				return Integer.parseInt (this.id);
		} catch (final Exception ex) {}
			// A null or empty id, or text that is not a number, falls back to 0.
			return 0;
	}
}
