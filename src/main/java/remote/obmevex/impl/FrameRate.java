package remote.obmevex.impl;

/**
 * Counts frames and tells how many fell in the last whole second.
 */
public final class FrameRate {
	private long second;
	private int count;
	private int perSecond;

	public synchronized void count() {
		perSecond();
		this.count++;
	}

	/** The frames counted in the second before the current one. */
	public synchronized int perSecond() {
		long now = System.currentTimeMillis() / 1000;
		if (now != this.second) {
			this.perSecond = now == this.second + 1 ? this.count : 0;
			this.second = now;
			this.count = 0;
		}
		return this.perSecond;
	}
}
