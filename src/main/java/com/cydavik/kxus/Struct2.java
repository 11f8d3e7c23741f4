/*
 * Carries the (i(ias)s) reply of RdmStatusUpdate.handle_kx_update: an int, a nested Struct10
 * holding error code and parameters, then a connection-info string.
 */
package com.cydavik.kxus;

import org.freedesktop.dbus.Position;
import org.freedesktop.dbus.Struct;

/**
 * int, Struct10(int, List<String>), String
 */
public final class Struct2 extends Struct {
	@Position(0) public final int kxId;
	@Position(1) public final Struct10 errorDetail;
	@Position(2) public final String connectionInfo;
	public Struct2(final int kxId, final Struct10 errorDetail, final String connectionInfo) {
		this.kxId = kxId;
		this.errorDetail = errorDetail;
		this.connectionInfo = connectionInfo; 
	}
}
