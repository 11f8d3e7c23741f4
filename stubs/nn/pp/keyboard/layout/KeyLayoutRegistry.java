/*
 * Stand-in for the layout registry of the device maker's keyboard tables (not available). It
 * holds one layout, US English, which is the default.
 *
 * Internal key codes of the table:
 *   0 Ctrl, 1 Shift, 2 Alt, 3 AltGr (right Alt), 4 right Ctrl, 5 right Shift, 6 left Windows,
 *   7 right Windows, 8 Menu, 9 Escape, 10 Caps Lock, 11 Num Lock, 12 Scroll Lock,
 *   13 Print Screen, 14 Pause, 15 Insert, 16 Delete, 17 Home, 18 End, 19 Tab, 20 Page Up,
 *   21 Page Down, 22 Up, 23 Down, 24 Left, 25 Right, 26 Backspace, 27 Enter, 28 Space,
 *   29-40 F1-F12, 41-50 digits 0-9, 51 `, 52 -, 53 =, 54 [, 55 ], 56 \, 57-82 letters A-Z,
 *   83 ;, 84 ', 85 ",", 86 ., 87 /, 88-97 keypad 0-9, 98 keypad /, 99 keypad *, 100 keypad -,
 *   101 keypad +, 102 keypad ., 103 keypad Enter.
 */
package nn.pp.keyboard.layout;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public final class KeyLayoutRegistry
{
	private static final char NONE = KeyEvent.CHAR_UNDEFINED;

	private static KeyLayout defaultLayout;

	private KeyLayoutRegistry()
	{
	}

	public static synchronized void initialize()
	{
		if (defaultLayout == null)
		{
			defaultLayout = new KeyLayout(createUsTable());
		}
	}

	/**
	 * The default layout; null until initialize has run.
	 */
	public static synchronized KeyLayout getDefault()
	{
		return defaultLayout;
	}

	private static KeyTable createUsTable()
	{
		KeyTable table = new KeyTable();
		table.add(new Key(0, 0x1D, KeyEvent.VK_CONTROL, NONE, InputEvent.CTRL_DOWN_MASK));
		table.add(new Key(1, 0x2A, KeyEvent.VK_SHIFT, NONE, InputEvent.SHIFT_DOWN_MASK));
		table.add(new Key(2, 0x38, KeyEvent.VK_ALT, NONE, InputEvent.ALT_DOWN_MASK));
		table.add(new Key(3, 0xE038, KeyEvent.VK_ALT_GRAPH, NONE, InputEvent.ALT_GRAPH_DOWN_MASK));
		table.add(new Key(4, 0xE01D, KeyEvent.VK_CONTROL, NONE, InputEvent.CTRL_DOWN_MASK));
		table.add(new Key(5, 0x36, KeyEvent.VK_SHIFT, NONE, InputEvent.SHIFT_DOWN_MASK));
		table.add(new Key(6, 0xE05B, KeyEvent.VK_WINDOWS, NONE, InputEvent.META_DOWN_MASK));
		table.add(new Key(7, 0xE05C, KeyEvent.VK_WINDOWS, NONE, InputEvent.META_DOWN_MASK));
		table.add(new Key(8, 0xE05D, KeyEvent.VK_CONTEXT_MENU, NONE, 0));
		table.add(new Key(9, 0x01, KeyEvent.VK_ESCAPE, (char) 27, 0));
		table.add(new Key(10, 0x3A, KeyEvent.VK_CAPS_LOCK, NONE, 0));
		table.add(new Key(11, 0x45, KeyEvent.VK_NUM_LOCK, NONE, 0));
		table.add(new Key(12, 0x46, KeyEvent.VK_SCROLL_LOCK, NONE, 0));
		table.add(new Key(13, 0xE037, KeyEvent.VK_PRINTSCREEN, NONE, 0));
		table.add(new Key(14, 0xE11D45, KeyEvent.VK_PAUSE, NONE, 0));
		table.add(new Key(15, 0xE052, KeyEvent.VK_INSERT, NONE, 0));
		table.add(new Key(16, 0xE053, KeyEvent.VK_DELETE, (char) 127, 0));
		table.add(new Key(17, 0xE047, KeyEvent.VK_HOME, NONE, 0));
		table.add(new Key(18, 0xE04F, KeyEvent.VK_END, NONE, 0));
		table.add(new Key(19, 0x0F, KeyEvent.VK_TAB, '\t', 0));
		table.add(new Key(20, 0xE049, KeyEvent.VK_PAGE_UP, NONE, 0));
		table.add(new Key(21, 0xE051, KeyEvent.VK_PAGE_DOWN, NONE, 0));
		table.add(new Key(22, 0xE048, KeyEvent.VK_UP, NONE, 0));
		table.add(new Key(23, 0xE050, KeyEvent.VK_DOWN, NONE, 0));
		table.add(new Key(24, 0xE04B, KeyEvent.VK_LEFT, NONE, 0));
		table.add(new Key(25, 0xE04D, KeyEvent.VK_RIGHT, NONE, 0));
		table.add(new Key(26, 0x0E, KeyEvent.VK_BACK_SPACE, '\b', 0));
		table.add(new Key(27, 0x1C, KeyEvent.VK_ENTER, '\n', 0));
		table.add(new Key(28, 0x39, KeyEvent.VK_SPACE, ' ', 0));

		// F1-F10 are scan codes 3B-44, F11 and F12 are 57 and 58
		int[] functionScanCodes = { 0x3B, 0x3C, 0x3D, 0x3E, 0x3F, 0x40, 0x41, 0x42, 0x43, 0x44, 0x57, 0x58 };
		for (int i = 0; i < 12; i++)
		{
			table.add(new Key(29 + i, functionScanCodes[i], KeyEvent.VK_F1 + i, NONE, 0));
		}

		// digits 0-9; on the keyboard row 1-9 are scan codes 02-0A and 0 is 0B
		for (int i = 0; i < 10; i++)
		{
			table.add(new Key(41 + i, i == 0 ? 0x0B : 0x01 + i, KeyEvent.VK_0 + i, (char) ('0' + i), 0));
		}

		table.add(new Key(51, 0x29, KeyEvent.VK_BACK_QUOTE, '`', 0));
		table.add(new Key(52, 0x0C, KeyEvent.VK_MINUS, '-', 0));
		table.add(new Key(53, 0x0D, KeyEvent.VK_EQUALS, '=', 0));
		table.add(new Key(54, 0x1A, KeyEvent.VK_OPEN_BRACKET, '[', 0));
		table.add(new Key(55, 0x1B, KeyEvent.VK_CLOSE_BRACKET, ']', 0));
		table.add(new Key(56, 0x2B, KeyEvent.VK_BACK_SLASH, '\\', 0));

		// letters A-Z in alphabetical order
		int[] letterScanCodes = { 0x1E, 0x30, 0x2E, 0x20, 0x12, 0x21, 0x22, 0x23, 0x17, 0x24, 0x25, 0x26, 0x32,
				0x31, 0x18, 0x19, 0x10, 0x13, 0x1F, 0x14, 0x16, 0x2F, 0x11, 0x2D, 0x15, 0x2C };
		for (int i = 0; i < 26; i++)
		{
			table.add(new Key(57 + i, letterScanCodes[i], KeyEvent.VK_A + i, (char) ('a' + i), 0));
		}

		table.add(new Key(83, 0x27, KeyEvent.VK_SEMICOLON, ';', 0));
		table.add(new Key(84, 0x28, KeyEvent.VK_QUOTE, '\'', 0));
		table.add(new Key(85, 0x33, KeyEvent.VK_COMMA, ',', 0));
		table.add(new Key(86, 0x34, KeyEvent.VK_PERIOD, '.', 0));
		table.add(new Key(87, 0x35, KeyEvent.VK_SLASH, '/', 0));

		// keypad 0-9
		int[] keypadScanCodes = { 0x52, 0x4F, 0x50, 0x51, 0x4B, 0x4C, 0x4D, 0x47, 0x48, 0x49 };
		for (int i = 0; i < 10; i++)
		{
			table.add(new Key(88 + i, keypadScanCodes[i], KeyEvent.VK_NUMPAD0 + i, (char) ('0' + i), 0));
		}
		table.add(new Key(98, 0xE035, KeyEvent.VK_DIVIDE, '/', 0));
		table.add(new Key(99, 0x37, KeyEvent.VK_MULTIPLY, '*', 0));
		table.add(new Key(100, 0x4A, KeyEvent.VK_SUBTRACT, '-', 0));
		table.add(new Key(101, 0x4E, KeyEvent.VK_ADD, '+', 0));
		table.add(new Key(102, 0x53, KeyEvent.VK_DECIMAL, '.', 0));
		table.add(new Key(103, 0xE01C, KeyEvent.VK_ENTER, '\n', 0));
		return table;
	}
}
