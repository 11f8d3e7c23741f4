package com.cydavik.kxus;

import java.util.List;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

/**
 * String, int, boolean, boolean, Struct7, boolean, Struct8, List<Struct9>
 * <p>
 * (sibb(ssb)b(sss)a(sssiii)), the conn_info of connection_info_response2: host node id, port, ssl,
 * proxy in use, the proxy data, permissions present, the permissions and one entry per monitor.
 */
public final class Struct6 extends Struct {
	@Position(0) public final String a;
	@Position(1) public final int b;
	@Position(2) public final boolean c;
	@Position(3) public final boolean d;
	@Position(4) public final Struct7 e;
	@Position(5) public final boolean f;
	@Position(6) public final Struct8 g;
	@Position(7) public final List<Struct9> h;
	public Struct6(final String a, final int b, final boolean c, final boolean d, final Struct7 e, final boolean f, final Struct8 g, final List<Struct9> h) {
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
