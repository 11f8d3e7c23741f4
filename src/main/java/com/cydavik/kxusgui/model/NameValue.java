/*
 * Pairs a name with a value string, both fixed at construction and returned exactly as given,
 * nulls included.
 */
package com.cydavik.kxusgui.model;

public final class NameValue {
	private final String name;
	private final String value;

	public NameValue (final String name, final String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @return the name
	 */
	public String getName () {
		return name;
	}

	/**
	 * @return the value
	 */
	public String getValue () {
		return value;
	}
}
