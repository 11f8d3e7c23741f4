/*
 * Keeps the virtual device slots of a KVM session and answers questions about them. applyConfig
 * takes the per-slot flag words from an EventSink, records the primary and pinned slot indexes and
 * builds two OptionRankers from the slots carrying bit 8 or bit 16. The slot list itself is filled
 * by setSlot and emptied by removeSlot and clearSlot, each of which asks the session window to
 * refresh. The query methods match occupied slots by their exact flags value, and selectPrimary
 * and selectSecondary combine those answers with the recorded indexes to choose a slot through the
 * rankers.
 */
package com.cydavik.kxusgui.usb;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import com.cydavik.kxusgui.viewer.KvmSessionWindow;

import nn.pp.obmevex.DeviceController;
import nn.pp.obmevex.EventSink;

/**
 * A helper that keeps track of the currently negotiated virtual device configuration
 */
public class VmConfig {
	
	/**
	 * The values 1 to 5 are codes, not separate bits: BOOT (3) has the same bits as PRIMARY and
	 * SECONDARY together, so stored slot flags are compared for equality, while applyConfig tests
	 * the sink's words bit by bit.
	 */
	public static final class ConfigFlag {
		public static final int PRIMARY = 0x0001;
		public static final int SECONDARY = 0x0002;
		public static final int BOOT = 0x0003;
		public static final int PINNED = 0x0004;
		public static final int RECOVERY = 0x0005;

		/** What each flag holds: a CD-ROM drive, an ISO image, a mass storage drive, audio, a smart card reader. */
		public static final int CD_ROM = PRIMARY;
		public static final int ISO_IMAGE = SECONDARY;
		public static final int MASS_STORAGE = BOOT;
		public static final int AUDIO = PINNED;
		public static final int SMART_CARD = RECOVERY;
		
		private static final int[] ALL_FLAGS = new int[] {
			PRIMARY,
			SECONDARY,
			BOOT,
			PINNED,
			RECOVERY
		};
		
		/**
		 * Returns a copy so callers cannot change the shared array.
		 */
		public static int[] copyAll() {
			return ALL_FLAGS.clone();
		}
	}

	public static final class ConfigMode {
		public static final int CAPTURE = 0x0001;
		public static final int PLAYBACK = 0x0002;
		public static final int PLAYBACK_AND_CAPTURE = 0x0003;
		
		private static final int[] ALL_MODES = new int[] {
			CAPTURE,
			PLAYBACK,
			PLAYBACK_AND_CAPTURE
		};
	}
	
	public final class Slot {
		private final String label;
		private final int flags;
		private final int mode;
		
		public final String getLabel() {
			return this.label;
		}
		
		public final int getFlags() {
			return this.flags;
		}
		
		public final int getMode() {
			return this.mode;
		}
		
		private Slot(final String label, final int flags, final int mode) {
			this.label = label;
			this.flags = flags;
			this.mode = mode;
		}
	}
	
	private final KvmSessionWindow context;
	private final DeviceController controller;
	
	private List<Slot> slots;
	/**
	 * The defaults of slotCount, pinnedIndex and primaryIndex hold only until applyConfig replaces
	 * them.
	 */
	private int slotCount = 2;
	
	private int pinnedIndex = 1;
	private int primaryIndex = 0;
	
	private int audioIndex = -1;
	private int smartCardIndex = -1;
	
	private OptionRanker primaryRanker = new OptionRanker(null);
	private OptionRanker secondaryRanker = new OptionRanker(null);

	public VmConfig(final KvmSessionWindow context) {	
		this.context = context;
		this.controller = context.getObmeVex();
		
		// The list is pre-filled with 256 nulls because List.set needs an existing element, so
		// setSlot works for any index from 0 to 255 without growing the list first.
		this.slots = new ArrayList<Slot>(256);
		
		for (int i = 0; i < 256; i++) {
			this.slots.add(null);
		}
	}
	
	/**
	 * Must run before selectPrimary or selectSecondary; until then both rankers are empty and
	 * picking from them fails.
	 */
	public final void applyConfig(final EventSink sink) {
		final int[] slotFlags = sink.getSlotFlags();
		this.slotCount = slotFlags.length;
		
		// The list only grows here and never shrinks, so slotCount can be smaller than the list
		// size.
		while (this.slotCount > this.slots.size()) {
			this.slots.add(null);
		}
		
		// Reset to -1 so that a configuration without the PRIMARY or PINNED bit leaves the index
		// at -1; when several slots carry a bit, the last one wins.
		this.pinnedIndex = -1;
		this.primaryIndex = -1;
		
		List<RankedOption> primaryTemp = null;
		List<RankedOption> secondaryTemp = null;
		
		for (int i = 0; i < slotFlags.length; i++) {
			if ((slotFlags[i] & ConfigFlag.PRIMARY) == ConfigFlag.PRIMARY) {
				this.primaryIndex = i;
			}
			
			if ((slotFlags[i] & ConfigFlag.PINNED) == ConfigFlag.PINNED) {
				this.pinnedIndex = i;
			}
			
			// For flag words {0x09, 0x1D}, slot 0 sets primaryIndex 0 and joins the primary
			// candidates with a bit count of 2, then slot 1 (bits 1, 4, 8, 16) moves primaryIndex
			// and pinnedIndex to 1 and joins both candidate lists with a bit count of 4.
			if ((slotFlags[i] & 8) != 0) {
				if (primaryTemp == null) {
					primaryTemp = new ArrayList<RankedOption>(10);
				}
				
				primaryTemp.add(new RankedOption(i, slotFlags[i]));
			}
			
			if ((slotFlags[i] & 16) != 0) {
				if (secondaryTemp == null) {
					secondaryTemp = new ArrayList<RankedOption>(10);
				}
				
				secondaryTemp.add(new RankedOption(i, slotFlags[i]));
			}
		}
		
		this.primaryRanker = new OptionRanker(primaryTemp);
		this.secondaryRanker = new OptionRanker(secondaryTemp);
	
		this.context.getSessionLogger().log(
			Level.FINE, 
			new StringBuilder("VM Config Info Received \n")
				.append(sink.toString())
				.toString()
			);
	}
	
	public final Slot getSlot(final int index) {
		return this.slots.get(index);
	}
	
	public final List<Slot> getSlots() {
		return this.slots;
	}
	
	/**
	 * Checks only the first slotCount entries, while hasAnySlot scans the whole list.
	 */
	public final boolean allSlotsPresent() {
		for (int i = 0; i < this.slotCount; i++) {
			if (this.slots.get(i) == null) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The slot a mass storage drive is mounted into: the pinned slot, where the disconnect looks
	 * for it. The caller checks that the slot is still empty.
	 */
	public final int findFreeSlot() {
		return this.pinnedIndex;
	}
	
	public final boolean hasAnySlot() {
		for (final Slot slot : this.slots) {
			if (slot != null) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The second clause also holds when pinnedIndex and primaryIndex are both -1 because
	 * applyConfig found neither bit.
	 */
	public final boolean needsReset() {
		return (this.hasFlag(ConfigFlag.BOOT) && this.hasPrimaryOrSecondaryFlag())
			|| ((this.hasFlag(ConfigFlag.BOOT) || this.hasPrimaryOrSecondaryFlag()) && (this.pinnedIndex == this.primaryIndex));
	}
	
	/**
	 * Returns the first occupied slot whose flags equal the value exactly, so a BOOT slot (3) is
	 * not found by a PRIMARY query.
	 */
	private int findSlotIndex(final int flags) {
		for (int i = 0; i < this.slots.size(); i++) {
			if (this.slots.get(i) != null && this.slots.get(i).getFlags() == flags) {
				return i;
			}
		}
		
		return -1;
	}
	
	public final Slot findSlot(final int flags) {
		for (int i = 0; i < this.slots.size(); i++) {
			if (this.slots.get(i) != null && this.slots.get(i).getFlags() == flags) {
				return this.slots.get(i);
			}
		}
		
		return null;
	}
	
	private boolean hasFlag(final int flags) {
		return (this.findSlotIndex(flags) != -1);
	}
	
	public final boolean hasBootFlag() {
		return this.hasFlag(ConfigFlag.BOOT);
	}
	
	public final boolean isPinnedOnly() {
		return (this.pinnedIndex >= 0
				&& !this.hasFlag(ConfigFlag.BOOT)
				&& !((this.pinnedIndex == this.primaryIndex) && this.hasPrimaryOrSecondaryFlag())
				);
	}
	
	public final int getPinnedIndex() {
		return this.pinnedIndex;
	}
	
	public final boolean hasRecoveryFlag() {
		return this.hasFlag(ConfigFlag.RECOVERY);
	}
	
	public final boolean hasPrimaryOrSecondaryFlag() {
		return (this.hasFlag(ConfigFlag.PRIMARY) || this.hasFlag(ConfigFlag.SECONDARY));
	}
	
	public final boolean needsSwap() {
		return (this.primaryIndex >= 0 
				&& !this.hasPrimaryOrSecondaryFlag() 
				&& !((this.pinnedIndex == this.primaryIndex) && this.hasFlag(ConfigFlag.BOOT)));
	}
	
	public final int getPrimaryIndex() {
		return this.primaryIndex;
	}
	
	/**
	 * Callers should check this before selectPrimary, because pickOption needs at least one
	 * candidate.
	 */
	public final boolean isRecoverable() {
		return (this.primaryRanker.hasOptions() && !this.hasFlag(ConfigFlag.RECOVERY));
	}
	
	/**
	 * With ranked candidates [slot 2, slot 5], an occupied BOOT slot and pinnedIndex 2, the best
	 * fit collides and slot 5 is returned; a collision with only one candidate has no second
	 * option to fall back on. The audio index counts as taken only while a PINNED slot is
	 * occupied.
	 */
	public final int selectPrimary() {
		return this.primaryRanker.pickOption(
			this.hasFlag(ConfigFlag.BOOT),
			this.hasPrimaryOrSecondaryFlag(),
			this.hasFlag(ConfigFlag.PINNED),
			this.pinnedIndex,
			this.primaryIndex,
			this.hasFlag(ConfigFlag.PINNED) ? this.audioIndex : -1
			);
	}
	
	public final boolean hasPinnedFlagOnly() {
		return this.hasFlag(ConfigFlag.PINNED);
	}
	
	public final boolean needsExtraSlot() {
		return ((this.secondaryRanker.hasOptions() || this.controller.hasReservedSlot())
				&& !this.hasFlag(ConfigFlag.PINNED));
	}
	
	/**
	 * 0xFF stands for the controller's reserved slot and skips ranking; otherwise the smart card
	 * index counts as taken only while a RECOVERY slot is occupied.
	 */
	public final int selectSecondary() {
		if (this.controller.hasReservedSlot()) {
			return 0xFF;
		}
		
		return this.secondaryRanker.pickOption(
			this.hasFlag(ConfigFlag.BOOT),
			this.hasPrimaryOrSecondaryFlag(),
			this.hasFlag(ConfigFlag.RECOVERY),
			this.pinnedIndex,
			this.primaryIndex,
			this.hasFlag(ConfigFlag.RECOVERY) ? this.smartCardIndex : -1
			);
	}
	
	/**
	 * The index must lie inside the list, and the session window is refreshed after every change.
	 */
	public final void setSlot(final int index, final String label, final int flags, final int mode) {
		this.slots.set(index, new Slot(label, flags, mode));
		this.context.refreshSession();
	}
	
	public final void setSlotWithDefault(final int index, final String label, final int flags) {
		// Mode 0 is none of the ConfigMode values.
		this.setSlot(index, label, flags, 0);
	}
	
	/**
	 * Clears only the first slot with exactly these flags, and refreshes only when a slot was
	 * found.
	 */
	public final void removeSlot(final int flags) {
		int index = -1;
		if ((index = this.findSlotIndex(flags)) != -1) {
			this.slots.set(index, null);
			this.context.refreshSession();
		}
	}
	
	public final void clearSlot(final int idx) {
		// Refreshes even when the slot was already empty.
		this.slots.set(idx, null);
		this.context.refreshSession();
	}
	
	public final void setAudioIndex(final int index) {
		// selectPrimary treats this index as taken when a PINNED slot is present;
		// setSmartCardIndex does the same for selectSecondary and a RECOVERY slot.
		this.audioIndex = index;
	}
	
	public final void setSmartCardIndex(final int index) {
		this.smartCardIndex = index;
	}
}
