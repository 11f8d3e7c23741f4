/*
 * Holds port-scan timing and layout settings with value equality, plus a buffer size chosen from
 * the orientation. Orientation is a plain int compared against the ScanMode constants, so any int
 * is accepted and stored.
 */
package com.cydavik.kxusgui.model;

public final class ScanConfig {

	/**
	 * Orientation codes are kept as int constants rather than an enum; VALUES lists both in order.
	 */
	public static final class ScanMode {
		public static final int HORIZONTAL = 1;
		public static final int VERTICAL = 2;
		private static final int[] VALUES;
		
		static {
			VALUES = new int[] {
					HORIZONTAL,
					VERTICAL
			};
		}
	}
	
	private int displayInterval;
	private int portDelay;
	private int orientation;
	private boolean pauseForSessions;
	
	/**
	 * Stores values without checks; negative intervals or an unknown orientation are kept as
	 * given.
	 */
	public ScanConfig(int displayInterval, int portDelay, int orientation,
			boolean pauseForSessions) {
		super();
		this.displayInterval = displayInterval;
		this.portDelay = portDelay;
		this.orientation = orientation;
		this.pauseForSessions = pauseForSessions;
	}
	
	/**
	 * Defaults: display interval 10, port delay 1, vertical, no pause for sessions.
	 */
	public ScanConfig() {
		this(10, 1, ScanMode.VERTICAL, false);
	}
	
	/**
	 * Field-by-field copy; copy must be non-null or a NullPointerException is thrown.
	 */
	public ScanConfig( ScanConfig copy ) {
		this(copy.displayInterval, copy.portDelay,
				copy.orientation, copy.pauseForSessions);
	}
	
	public final int getDisplayInterval() {
		return displayInterval;
	}
	public final void setDisplayInterval(int displayInterval) {
		this.displayInterval = displayInterval;
	}
	public final int getPortDelay() {
		return portDelay;
	}
	public final void setPortDelay(int portDelay) {
		this.portDelay = portDelay;
	}
	public final int getOrientation() {
		return orientation;
	}
	/**
	 * Any orientation other than VERTICAL, including HORIZONTAL or an unknown value, gives 512.
	 */
	public final int getBufferSize() {
		return ( orientation == ScanMode.VERTICAL ) ? 256 : 512;
	}
	public final void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	public final boolean isPauseForSessions() {
		return pauseForSessions;
	}
	public final void setPauseForSessions(boolean pauseForSessions) {
		this.pauseForSessions = pauseForSessions;
	}

	/**
	 * Compares all four fields; null or another type gives false, and since the class is final no
	 * subclass can break symmetry.
	 */
	@Override
	public final boolean equals(Object obj) {
		if( !(obj instanceof ScanConfig) ) {
			return false;
		}
		final ScanConfig other = (ScanConfig)obj;
		if( displayInterval != other.displayInterval ) {
			return false;
		}
		if( portDelay != other.portDelay ) {
			return false;
		}
		if( orientation != other.orientation ) {
			return false;
		}
		if( pauseForSessions != other.pauseForSessions ) {
			return false;
		}
		return true;
	}

	/**
	 * Hashes the same four fields that equals compares, so equal configs hash equally.
	 */
	@Override
	public final int hashCode() {
		return java.util.Objects.hash(displayInterval, portDelay, orientation, pauseForSessions);
	}
}
