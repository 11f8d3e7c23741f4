/*
 * Maps the (ss) first result of CcsgStatusUpdate.open_connection; the constructor's userName
 * argument fills the username field.
 */
package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

/**
 * String, String
 */
public final class Struct5 extends Struct {
	@Position(0) public final String username;
	@Position(1) public final String token;
	public Struct5(final String userName, final String token) {
		this.username = userName;
		this.token = token;
	}
}
