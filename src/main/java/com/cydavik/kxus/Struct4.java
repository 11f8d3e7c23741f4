/*
 * Receives the (ss) reply of RdmStatusUpdate.get_session_info: the session id at position 0, then
 * the session key.
 */
package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

/**
 * String, String
 */
public final class Struct4 extends Struct {
	@Position(0) public final String sessionId;
	@Position(1) public final String sessionKey;
	public Struct4(final String sessionId, final String sessionKey) {
		this.sessionId = sessionId;
		this.sessionKey = sessionKey;
	}
}
