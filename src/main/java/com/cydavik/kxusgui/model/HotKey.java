package com.cydavik.kxusgui.model;

import com.cydavik.kxusgui.util.StringUtils;
import nn.pp.keyboard.mapping.KeyCodeMapper;
import nn.pp.text.Localization;

import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Hot key definition: a key together with its modifiers. 
 */
public final class HotKey
{
	/**
	 * Possible values for hot key modifiers
	 */ 
	public enum HotKeyModifier {
		Shift,
		Ctrl,
		Alt,
		Meta,
		AltGr
	}

	/**
	 * The text of the hot key as given. 
	 */
	private final String text;
	
	/**
	 * The list of modifiers for the key, can be zero or more.
	 */
	private final EnumSet<HotKeyModifier> modifiers; 
	
	/** 
	 * The key code of the key portion.
	 */
	private final int keyCode;

	/**
	 * Whether the key code is returned as is instead of being mapped.
	 */
	private final boolean useRawKeyCode;

	private HotKey (final String text, final EnumSet<HotKeyModifier> modifiers, final int keyCode, final boolean rawKeyCode) {
		this.text = text;
		// The set is copied, so later changes to the caller's set do not affect this hot key.
		this.modifiers = EnumSet.copyOf (modifiers);
		this.keyCode = keyCode;
		this.useRawKeyCode = rawKeyCode;
	}

	/**
	 * 
	 * @param text
	 * @param modifiers
	 * @param keyCode
	 */
	public HotKey (final String text, final EnumSet<HotKeyModifier> modifiers, final int keyCode) {
		// Keys built here are not raw, so keyCodeFor maps them through the keyboard mapper.
		this (text, modifiers, keyCode, false);
	}

	/**
	 * @return the hot key modifiers
	 */
	public EnumSet<HotKeyModifier> getModifiers () {
		// The stored set itself is returned, so changes by the caller alter this hot key.
		return this.modifiers;
	}

	/**
	 * @param keyboard maps the stored key code for the locale
	 * @param loc the locale to map for
	 * @return the key code of the key portion in the modifier + hot key combination
	 */
	public int keyCodeFor (final KeyCodeMapper keyboard, final Locale loc) {
		return 
				this.useRawKeyCode 
				? this.keyCode
				: keyboard.toKeyCode ((short)this.keyCode, loc);
	}

	/**
	 * Return the hot key text.
	 */
	@Override
	public String toString () {
		return this.text; 
	}

	/**
	 * Try to parse the string encoded hot key.
	 * 
	 * @param text
	 * @return the created object, null if the hot key is disabled
	 * @throws ParseException if the text cannot be recognized (with the format and error position)
	 */
	public static HotKey parse (final String text) throws ParseException
	{
		if (StringUtils.isEmpty (text)) 
			throw new ParseException (Localization.translate ("Cannot parse an empty hotkey text"), 0);

		// "disabled" in any case means no hot key and yields null.
		if (text.equalsIgnoreCase ("disabled"))
			return null;

		final EnumSet<HotKeyModifier> mods = EnumSet.noneOf (HotKeyModifier.class);
		// Modifiers are found by case-insensitive substring anywhere in the text: "Ctrl+Alt+F12"
		// gives Ctrl and Alt.
		if (text.toLowerCase ().contains ("shift+"))	mods.add (HotKeyModifier.Shift);
		if (text.toLowerCase ().contains ("ctrl+"))		mods.add (HotKeyModifier.Ctrl);
		if (text.toLowerCase ().contains ("alt+"))		mods.add (HotKeyModifier.Alt);
		if (text.toLowerCase ().contains ("meta+"))		mods.add (HotKeyModifier.Meta);
		if (text.toLowerCase ().contains ("altgr+"))	mods.add (HotKeyModifier.AltGr);

		// the key name follows the last '+', or is the whole text if there is none
		String keyName = text;
		// crossPos is the index after the last '+', or 0 when there is none. "Ctrl+A" gives 5 and
		// key name "A".
		int crossPos = 1 + text.lastIndexOf ('+');
		if (crossPos > 0) {
			keyName = text.substring (crossPos);
		}

		final String constantName = "VK_" + keyName.toUpperCase ();

		/*
		 * look up the matching KeyEvent.VK_* constant
		 */
		final int keyCode;
		// The matching KeyEvent constant, for example VK_F12, supplies the code. Parsed keys are
		// stored raw, so this code is used unmapped. An unknown name fails with crossPos as the
		// error position.
		try {
			keyCode = KeyEvent.class.getDeclaredField (constantName).getInt (null);

		} catch (final NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			throw new ParseException (Localization.translate ("Could not parse key sequence"), crossPos);
		} 

		// text contains the original text representation
		return new HotKey (text, mods, keyCode, true);
	}
}
