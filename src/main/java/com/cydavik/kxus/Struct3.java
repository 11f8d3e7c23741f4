package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

/**
 * int, String, int
 * <p>
 * (isi), one element of get_status_all.
 */
public final class Struct3 extends Struct {
	@Position(0) public final int a;
	@Position(1) public final String b;
	@Position(2) public final int c;
	public Struct3(final int a, final String b, final int c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}
}
