package com.cydavik.kxusgui.usb;

/**
 * A helper that is used to find the lowest fitness virtual media type to use
 */
final class RankedOption implements Comparable {
	private final int slotIndex;
	private final int bitCount;
	
	public RankedOption(final int slotIndex, final int flags) {
		this.slotIndex = slotIndex;
		
		// Counts set bits in the low eight bits only, e.g. flags 0x19 (binary 11001) gives 3.
		int c = 0;
		for (int i = 0; i < 8; i++) {
			c += (flags >> i) & 0x01;
		}
		
		this.bitCount = c;
	}
	
	public final int getSlotIndex() {
		return this.slotIndex;
	}
	
	public final int compareTo(final Object o) {
		// Counts lie in 0..8, so the subtraction cannot overflow.
		return this.bitCount - ((RankedOption) o).bitCount;
	}
}
