/*
 * Generic holder for two values, set in the constructor and read through getFirst and getSecond;
 * it has no setter.
 */
package remote.obmevex.impl;

public final class ImmutablePair<K, V> {
    private K first;
	private V second;

    public ImmutablePair(final K first, final V second) {
        this.first = first;
        this.second = second;
    }

    public final K getFirst() {
    	return first;
    }

    public final V getSecond() {
    	return second;
    }
}
