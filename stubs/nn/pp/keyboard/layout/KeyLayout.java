/*
 * Stand-in for a keyboard layout of the device maker's keyboard tables (not available): maps the
 * internal key codes used in key sequences and hotkeys to scan codes, Java key codes and
 * characters.
 */
package nn.pp.keyboard.layout;

import java.awt.event.KeyEvent;
import java.util.Locale;

import nn.pp.keyboard.mapping.KeyCodeMapper;

public final class KeyLayout implements KeyCodeMapper
{
	private final KeyTable keyTable;

	KeyLayout(KeyTable keyTable)
	{
		this.keyTable = keyTable;
	}

	public KeyTable getKeyTable()
	{
		return keyTable;
	}

	/**
	 * The character the key types without modifiers, KeyEvent.CHAR_UNDEFINED for a key that types
	 * none or an unknown code.
	 */
	public char getKeyChar(short code)
	{
		Key key = keyTable.getKey(code);
		return key != null ? key.getKeyChar() : KeyEvent.CHAR_UNDEFINED;
	}

	/**
	 * The key's Java key code, KeyEvent.VK_UNDEFINED for an unknown code. The table holds the keys'
	 * positions on this layout, so the code is the same for every locale.
	 */
	public int getJavaKeyCode(short code, Locale locale)
	{
		Key key = keyTable.getKey(code);
		return key != null ? key.getJavaKeyCode() : KeyEvent.VK_UNDEFINED;
	}

	@Override
	public int toKeyCode(short code, Locale locale)
	{
		return getJavaKeyCode(code, locale);
	}
}
