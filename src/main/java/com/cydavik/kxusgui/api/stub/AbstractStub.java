/*
 * Base of the stubs: a Connectable whose disconnect and connectChecked do nothing.
 */
package com.cydavik.kxusgui.api.stub;

import com.cydavik.kxusgui.api.Connectable;

abstract class AbstractStub implements Connectable {

	protected AbstractStub() {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void connectChecked() {
	}
}
