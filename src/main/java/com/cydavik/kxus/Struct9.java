package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

/**
 * String, String, String, int, int, int
 * <p>
 * (sssiii): monitor id, server capability, target port id, layout mode, monitor X, monitor Y.
 */
public final class Struct9 extends Struct {
	@Position(0) public final String a;
	@Position(1) public final String b;
	@Position(2) public final String c;
	@Position(3) public final int d;
	@Position(4) public final int e;
	@Position(5) public final int f;
	public Struct9(final String a, final String b, final String c, final int d, final int e, final int f) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
	}
}
