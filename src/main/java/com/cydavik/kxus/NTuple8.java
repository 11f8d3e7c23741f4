/*
 * Holds eight values of independent generic types as the out arguments of one D-Bus reply, ordered
 * by the @Position indices 0 to 7, from field a to field h.
 */
package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Tuple;

/**
 * Typed container for the 8 out arguments of a D-Bus method, in argument order.
 */
public final class NTuple8<A,B,C,D,E,F,G,H> extends Tuple {
	@Position(0) public final A a;
	@Position(1) public final B b;
	@Position(2) public final C c;
	@Position(3) public final D d;
	@Position(4) public final E e;
	@Position(5) public final F f;
	@Position(6) public final G g;
	@Position(7) public final H h;
	public NTuple8(final A a, final B b, final C c, final D d, final E e, final F f, final G g, final H h) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
		this.g = g;
		this.h = h;
	}
}
