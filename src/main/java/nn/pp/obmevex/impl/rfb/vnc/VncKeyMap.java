package nn.pp.obmevex.impl.rfb.vnc;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the Java key codes of the view into the X11 keysyms a VNC server takes. A character key
 * gives the character it types on a US keyboard, so the Shift state is followed here; a key is
 * released with the keysym it was pressed with.
 */
public final class VncKeyMap
{
	/** Keys that type a character: the Java key code, then the character without and with Shift. */
	private static final int[] CHARACTER_KEYS = {
		KeyEvent.VK_BACK_QUOTE, '`', '~', KeyEvent.VK_MINUS, '-', '_', KeyEvent.VK_EQUALS, '=', '+',
		KeyEvent.VK_OPEN_BRACKET, '[', '{', KeyEvent.VK_CLOSE_BRACKET, ']', '}', KeyEvent.VK_BACK_SLASH, '\\', '|',
		KeyEvent.VK_SEMICOLON, ';', ':', KeyEvent.VK_QUOTE, '\'', '"', KeyEvent.VK_COMMA, ',', '<',
		KeyEvent.VK_PERIOD, '.', '>', KeyEvent.VK_SLASH, '/', '?', KeyEvent.VK_LESS, '<', '>',
		KeyEvent.VK_SPACE, ' ', ' '
	};

	private static final String DIGITS_SHIFTED = ")!@#$%^&*(";

	/** Keys that type no character: the Java key code, then the keysym. */
	private static final int[] FUNCTION_KEYS = {
		KeyEvent.VK_BACK_SPACE, 0xFF08, KeyEvent.VK_TAB, 0xFF09, KeyEvent.VK_ENTER, 0xFF0D,
		KeyEvent.VK_CLEAR, 0xFF0B, KeyEvent.VK_PAUSE, 0xFF13, KeyEvent.VK_SCROLL_LOCK, 0xFF14,
		KeyEvent.VK_ESCAPE, 0xFF1B, KeyEvent.VK_DELETE, 0xFFFF,
		KeyEvent.VK_HOME, 0xFF50, KeyEvent.VK_LEFT, 0xFF51, KeyEvent.VK_UP, 0xFF52, KeyEvent.VK_RIGHT, 0xFF53,
		KeyEvent.VK_DOWN, 0xFF54, KeyEvent.VK_PAGE_UP, 0xFF55, KeyEvent.VK_PAGE_DOWN, 0xFF56, KeyEvent.VK_END, 0xFF57,
		KeyEvent.VK_PRINTSCREEN, 0xFF61, KeyEvent.VK_INSERT, 0xFF63, KeyEvent.VK_CONTEXT_MENU, 0xFF67,
		KeyEvent.VK_HELP, 0xFF6A, KeyEvent.VK_NUM_LOCK, 0xFF7F,
		KeyEvent.VK_KP_LEFT, 0xFF96, KeyEvent.VK_KP_UP, 0xFF97, KeyEvent.VK_KP_RIGHT, 0xFF98, KeyEvent.VK_KP_DOWN, 0xFF99,
		KeyEvent.VK_MULTIPLY, 0xFFAA, KeyEvent.VK_ADD, 0xFFAB, KeyEvent.VK_SEPARATOR, 0xFFAC,
		KeyEvent.VK_SUBTRACT, 0xFFAD, KeyEvent.VK_DECIMAL, 0xFFAE, KeyEvent.VK_DIVIDE, 0xFFAF,
		KeyEvent.VK_SHIFT, 0xFFE1, KeyEvent.VK_CONTROL, 0xFFE3, KeyEvent.VK_CAPS_LOCK, 0xFFE5,
		KeyEvent.VK_META, 0xFFE7, KeyEvent.VK_ALT, 0xFFE9, KeyEvent.VK_WINDOWS, 0xFFEB,
		KeyEvent.VK_ALT_GRAPH, 0xFE03
	};

	private static final Map<Integer, Integer> FUNCTION_KEYSYMS = new HashMap<Integer, Integer>();

	static
	{
		for (int i = 0; i < FUNCTION_KEYS.length; i += 2)
		{
			FUNCTION_KEYSYMS.put(FUNCTION_KEYS[i], FUNCTION_KEYS[i + 1]);
		}
	}

	/** The keysym each key that is down was pressed with. */
	private final Map<Integer, Integer> pressedKeys = new HashMap<Integer, Integer>();

	private boolean shift;

	/**
	 * The keysym for a key going down or up; 0 (NoSymbol) for a key with none.
	 */
	public final synchronized int toKeySym(int javaKey, boolean pressed)
	{
		if (javaKey == KeyEvent.VK_SHIFT)
		{
			this.shift = pressed;
		}
		if (!pressed)
		{
			Integer keySym = this.pressedKeys.remove(javaKey);
			if (keySym != null)
			{
				return keySym;
			}
		}
		int keySym = keySymOf(javaKey, this.shift);
		if (pressed && keySym != 0)
		{
			this.pressedKeys.put(javaKey, keySym);
		}
		return keySym;
	}

	private static int keySymOf(int javaKey, boolean shift)
	{
		if (javaKey >= KeyEvent.VK_A && javaKey <= KeyEvent.VK_Z)
		{
			return shift ? javaKey : javaKey - KeyEvent.VK_A + 'a';
		}
		if (javaKey >= KeyEvent.VK_0 && javaKey <= KeyEvent.VK_9)
		{
			return shift ? DIGITS_SHIFTED.charAt(javaKey - KeyEvent.VK_0) : javaKey;
		}
		if (javaKey >= KeyEvent.VK_NUMPAD0 && javaKey <= KeyEvent.VK_NUMPAD9)
		{
			return 0xFFB0 + javaKey - KeyEvent.VK_NUMPAD0;
		}
		if (javaKey >= KeyEvent.VK_F1 && javaKey <= KeyEvent.VK_F12)
		{
			return 0xFFBE + javaKey - KeyEvent.VK_F1;
		}
		if (javaKey >= KeyEvent.VK_F13 && javaKey <= KeyEvent.VK_F24)
		{
			return 0xFFCA + javaKey - KeyEvent.VK_F13;
		}
		Integer keySym = FUNCTION_KEYSYMS.get(javaKey);
		if (keySym != null)
		{
			return keySym;
		}
		for (int i = 0; i < CHARACTER_KEYS.length; i += 3)
		{
			if (CHARACTER_KEYS[i] == javaKey)
			{
				return CHARACTER_KEYS[shift ? i + 2 : i + 1];
			}
		}
		return 0;
	}
}
