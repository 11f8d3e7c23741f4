package com.cydavik.kxusgui.model;

/**
 * Scan parameters with value equality over all four fields.
 */
public final class ScanConfig {

	public static final class ScanMode {
		public static final int LOW = 1;
		public static final int HIGH = 2;
		private static final int[] VALUES;
		
		static {
			VALUES = new int[] {
					LOW,
					HIGH
			};
		}
	}
	
	private int resolution;
	private int colorDepth;
	private int mode;
	private boolean compressed;
	
	public ScanConfig(int resolution, int colorDepth, int mode,
			boolean compressed) {
		super();
		this.resolution = resolution;
		this.colorDepth = colorDepth;
		this.mode = mode;
		this.compressed = compressed;
	}
	
	/**
	 * Defaults: resolution 10, colour depth 1, HIGH mode, uncompressed.
	 */
	public ScanConfig() {
		this(10, 1, ScanMode.HIGH, false);
	}
	
	/**
	 * copy must not be null; its fields are read directly.
	 */
	public ScanConfig( ScanConfig copy ) {
		this(copy.resolution, copy.colorDepth,
				copy.mode, copy.compressed);
	}
	
	public final int getResolution() {
		return resolution;
	}
	public final void setResolution(int resolution) {
		this.resolution = resolution;
	}
	public final int getColorDepth() {
		return colorDepth;
	}
	public final void setColorDepth(int colorDepth) {
		this.colorDepth = colorDepth;
	}
	public final int getMode() {
		return mode;
	}
	/**
	 * Any mode other than HIGH, including LOW or an unknown value, gives 512.
	 */
	public final int getBufferSize() {
		return ( mode == ScanMode.HIGH ) ? 256 : 512;
	}
	public final void setMode(int mode) {
		this.mode = mode;
	}
	public final boolean isCompressed() {
		return compressed;
	}
	public final void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	@Override
	public final boolean equals(Object obj) {
		if( !(obj instanceof ScanConfig) ) {
			return false;
		}
		final ScanConfig other = (ScanConfig)obj;
		if( resolution != other.resolution ) {
			return false;
		}
		if( colorDepth != other.colorDepth ) {
			return false;
		}
		if( mode != other.mode ) {
			return false;
		}
		if( compressed != other.compressed ) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		return java.util.Objects.hash(resolution, colorDepth, mode, compressed);
	}
}
