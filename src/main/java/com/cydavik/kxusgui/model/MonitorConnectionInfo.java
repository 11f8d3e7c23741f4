package com.cydavik.kxusgui.model;

/**
 * Holds all known information to set up and run a KVM connection session.
 * In addition to the basic ConnectionInfo class it has four
 * fields for multiple monitors of the target.
 */
public class MonitorConnectionInfo extends ConnectionInfo {

	/**
	 * copy entirely from an existing object
	 * @param original the object to copy 
	 */
	public MonitorConnectionInfo(final MonitorConnectionInfo original) {
		// The implicit super constructor runs first, then the base and monitor fields are copied
		// in full.
		copyMonitorFrom (original);
	}

	/**
	 * The default constructor
	 */
	public MonitorConnectionInfo()
	{
		super ();
	}

	/**
	 * Copies the basic connection information
	 * @param cinfo
	 */
	public MonitorConnectionInfo(final ConnectionInfo cinfo) {
		super ();
		// Only the base fields are copied. The monitor fields keep their defaults: one monitor,
		// monitor index 0, position (0, 0).
		copyFrom (cinfo);
	}

	/**
	 * Number of monitors configured for the target
	 */
    private int numberOfMonitors = 1;

    /**
     * The monitor index, 0 is the primary monitor
     */
	private int monitorIndex = 0;

	/**
	 * The X coordinate of the top left corner 
	 */
	private int monitorX = 0;

	/**
	 * The Y coordinate of the top left corner 
	 */
	private int monitorY = 0;

	/**
	 * Completely copy the monitor stuff
	 * @param original
	 */
	public final void copyMonitorFrom (final MonitorConnectionInfo original) {
		// A full base copy, including empty strings, then the monitor fields.
		super.copyFrom (original);
		this.numberOfMonitors = original.numberOfMonitors;
		this.monitorIndex = original.monitorIndex;
		this.monitorX = original.monitorX;
		this.monitorY = original.monitorY;
	}

	/**
	 * merge the connection fields and copy the monitor fields
	 * @param original
	 */
	public final void mergeMonitorFrom (final MonitorConnectionInfo original) {
		// Base strings are taken only when non-empty, but the monitor fields are always
		// overwritten.
		super.mergeFrom (original);
		this.numberOfMonitors = original.numberOfMonitors;
		this.monitorIndex = original.monitorIndex;
		this.monitorX = original.monitorX;
		this.monitorY = original.monitorY;
	}

	/**
	 * @see com.cydavik.kxusgui.model.ConnectionInfo#toString()
	 */
	@Override
	public String toString () {
		// The monitor index is not included here.
		return super.toString () + 
				",\nnumberOfMonitorsForTarget: " + this.numberOfMonitors + 
				", monitorPosition: (" + this.monitorX + ", " + this.monitorY + ")";
	}

	/**
	 * @return true if this instance is the top left
	 */
	public final boolean isAtOrigin () {
		return (this.monitorX == 0 && this.monitorY == 0);
	}

	/**
	 * @return true if this is the primary monitor
	 */
	public final boolean isPrimaryMonitor () {
		return (this.monitorIndex == 0);
	}

	/**
	 * @return true if this is the primary monitor and there is more than one monitor.
	 */
	public final boolean isPrimaryOfSeveralMonitors () {
		// Index 0 with 2 monitors gives true. Index 0 with 1 monitor gives false.
		return (this.monitorIndex == 0 && this.numberOfMonitors > 1);
	}

	/**
	 * @return true if this is not the primary monitor
	 */
	public final boolean isSecondaryMonitor () {
		// This is always the opposite of isPrimaryMonitor.
		return (this.monitorIndex != 0);
	}

   /**
    * @return true if the number of monitors is greater than 1
    */
   public final boolean hasMultipleMonitors() {
       return (this.numberOfMonitors > 1);
   }

	/**
	 * @return the numberOfMonitors
	 */
	public final int getNumberOfMonitors () {
		return this.numberOfMonitors;
	}

	/**
	 * @param numberOfMonitors the numberOfMonitors to set
	 */
	public final void setNumberOfMonitors (final int numberOfMonitors) {
		this.numberOfMonitors = numberOfMonitors;
	}

	/**
	 * @return the monitor index
	 */
	public final int getMonitorIndex () {
		return this.monitorIndex;
	}

	/**
	 * @param monitorIndex the monitor index to set
	 */
	public final void setMonitorIndex (final int monitorIndex) {
		this.monitorIndex = monitorIndex;
	}

	/**
	 * @return the monitorX
	 */
	public final int getMonitorX () {
		return this.monitorX;
	}

	/**
	 * @param x the monitorX to set
	 */
	public final void setMonitorX (final int x) {
		this.monitorX = x;
	}

	/**
	 * @return the monitorY
	 */
	public final int getMonitorY () {
		return this.monitorY;
	}

	/**
	 * @param y the monitorY to set
	 */
	public final void setMonitorY (final int y) {
		this.monitorY = y;
	}
}
