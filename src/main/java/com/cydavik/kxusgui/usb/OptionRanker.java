package com.cydavik.kxusgui.usb;

import java.util.Collections;
import java.util.List;

/**
 * A helper that ranks the virtual media options and finds the preferred one
 */
class OptionRanker {
	/**
	 * Sorted in place by pickOption, so the list given to the constructor is reordered too.
	 */
	private final List<RankedOption> options;
	
	public OptionRanker(final List<RankedOption> options) {
		// A null list becomes an empty list, so hasOptions() is false and pickOption must not be
		// called.
		this.options = (options != null) ? options : Collections.emptyList();
	}
	
	public final boolean hasOptions() {
		return options.size() > 0;
	}
	
	/**
	 * Only the first true flag among bootfirst, preferSecondary and pinned is checked, each
	 * against its own index. When the best option equals that index, the second-best is used, so
	 * at least two options must exist.
	 */
	public final int pickOption(final boolean bootfirst, final boolean preferSecondary, final boolean pinned,
		final int pinnedIdx, final int primaryIdx, final int secondaryIdx) {
		assert options.size() > 0;
		Collections.sort(options);
		
		final int bestFit = options.get(0).getSlotIndex(); // sorted on bit count, lowest first

		// the best option is skipped when it is already taken by the index that belongs to the active condition
		if (bootfirst) {
			if (bestFit != pinnedIdx) {
				return bestFit;
			} else {
				assert options.size() > 1;
				return options.get(1).getSlotIndex();
			}
		} else if (preferSecondary) {
			if (bestFit != primaryIdx) {
				return bestFit;
			} else {
				assert options.size() > 1;
				return options.get(1).getSlotIndex();
			}
		} else if (pinned) {
			if (bestFit != secondaryIdx) {
				return bestFit;
			} else {
				assert options.size() > 1;
				return options.get(1).getSlotIndex();
			}
		}
		
		return bestFit;
	}
}
