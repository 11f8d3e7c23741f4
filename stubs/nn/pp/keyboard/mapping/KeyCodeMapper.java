/*
 * Stand-in for the key-code mapping interface of the device maker's keyboard tables (not
 * available): turns a key's internal code into a Java (AWT KeyEvent) key code.
 */
package nn.pp.keyboard.mapping;

import java.util.Locale;

public interface KeyCodeMapper
{
	public int toKeyCode(short code, Locale locale);
}
