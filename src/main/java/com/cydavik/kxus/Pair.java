package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Tuple;

/**
 * Typed container for the 2 out arguments of a D-Bus method, in argument order.
 */
public final class Pair<A,B> extends Tuple {
	@Position(0) public final A a;
	@Position(1) public final B b;
	public Pair(final A a, final B b) {
		this.a = a;
		this.b = b;
	}
}
