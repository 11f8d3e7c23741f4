/*
 * Maps the D-Bus struct (ias), an int code and a string list, which Struct2 nests at position 1.
 */
package com.cydavik.kxus;

import java.util.List;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

/**
 * int, List<String>
 */
public final class Struct10 extends Struct {
	@Position(0) public final int errorCode;
	@Position(1) public final List<String> errorParameters;
	public Struct10(final int errorCode, final List<String> errorParameters) {
		this.errorCode = errorCode;
		this.errorParameters = errorParameters;
	}
}
