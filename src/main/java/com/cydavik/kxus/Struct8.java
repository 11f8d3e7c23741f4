package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

/**
 * String, String, String
 * <p>
 * (sss): KVM, virtual media and power permission texts.
 */
public final class Struct8 extends Struct {
	@Position(0) public final String a;
	@Position(1) public final String b;
	@Position(2) public final String c;
	public Struct8(final String a, final String b, final String c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}
}
