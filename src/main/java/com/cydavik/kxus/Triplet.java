package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Tuple;

/**
 * Typed container for the 3 out arguments of a D-Bus method, in argument order.
 */
public final class Triplet<A,B,C> extends Tuple {
	@Position(0) public final A a;
	@Position(1) public final B b;
	@Position(2) public final C c;
	public Triplet(final A a, final B b, final C c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}
}
