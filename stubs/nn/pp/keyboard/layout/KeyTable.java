/*
 * Stand-in for the key table of the device maker's keyboard tables (not available): the keys of
 * one layout by their internal code.
 */
package nn.pp.keyboard.layout;

import java.util.HashMap;
import java.util.Map;

public final class KeyTable
{
	private final Map<Integer, Key> keys = new HashMap<>();

	void add(Key key)
	{
		keys.put(key.getCode(), key);
	}

	/**
	 * The key with this internal code, or null if the layout has none.
	 */
	public Key getKey(int code)
	{
		return keys.get(code);
	}
}
