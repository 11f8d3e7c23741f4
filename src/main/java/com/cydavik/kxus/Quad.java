package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Tuple;

/**
 * Typed container for the 4 out arguments of a D-Bus method, in argument order.
 */
public final class Quad<A,B,C,D> extends Tuple {
	@Position(0) public final A a;
	@Position(1) public final B b;
	@Position(2) public final C c;
	@Position(3) public final D d;
	public Quad(final A a, final B b, final C c, final D d) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}
}
