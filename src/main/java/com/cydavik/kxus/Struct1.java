package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

/**
 * boolean, boolean, boolean, boolean, boolean
 * <p>
 * (bbbbb), the value type of get_named_scenes.
 */
public final class Struct1 extends Struct {
	@Position(0) public final boolean a;
	@Position(1) public final boolean b;
	@Position(2) public final boolean c;
	@Position(3) public final boolean d;
	@Position(4) public final boolean e;
	public Struct1(final boolean a, final boolean b, final boolean c, final boolean d, final boolean e) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
	}
}
