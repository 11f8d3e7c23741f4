/*
 * Holds one boolean fixed at construction, false when built without an argument.
 */
package com.cydavik.kxusgui.model;

public final class BooleanFlag {
	private final boolean value;

	public BooleanFlag (final boolean value) {
		this.value = value;
	}

	public BooleanFlag () {
		this (false);
	}

	/**
	 * @return the value, default: false
	 */
	public boolean getValue () {
		return this.value;
	}
}
