package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

/**
 * String, String, boolean
 * <p>
 * (ssb): proxy connection id for video, proxy connection id for virtual media, proxy uses SSL.
 */
public final class Struct7 extends Struct {
	@Position(0) public final String a;
	@Position(1) public final String b;
	@Position(2) public final boolean c;
	public Struct7(final String a, final String b, final boolean c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}
}
