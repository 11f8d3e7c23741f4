/*
 * Stand-in for a key of the device maker's keyboard tables (not available): one physical key with
 * its PC scan code (set 1; extended keys carry the E0/E1 prefix in the high bytes), its Java key
 * code and character, and, for a modifier key, its Java modifier mask.
 */
package nn.pp.keyboard.layout;

public final class Key
{
	private final int code;
	private final int scanCode;
	private final int javaKeyCode;
	private final char keyChar;
	private final int modifierCode;

	Key(int code, int scanCode, int javaKeyCode, char keyChar, int modifierCode)
	{
		this.code = code;
		this.scanCode = scanCode;
		this.javaKeyCode = javaKeyCode;
		this.keyChar = keyChar;
		this.modifierCode = modifierCode;
	}

	int getCode()
	{
		return code;
	}

	public int getScanCode()
	{
		return scanCode;
	}

	int getJavaKeyCode()
	{
		return javaKeyCode;
	}

	char getKeyChar()
	{
		return keyChar;
	}

	/**
	 * The InputEvent *_DOWN_MASK of a modifier key (Shift 0x40, Ctrl 0x80, Meta 0x100, Alt 0x200,
	 * AltGr 0x2000), 0 for any other key.
	 */
	public int getModifierCode()
	{
		return modifierCode;
	}
}
