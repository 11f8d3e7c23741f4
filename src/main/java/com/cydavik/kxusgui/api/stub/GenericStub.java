package com.cydavik.kxusgui.api.stub;

import com.cydavik.kxusgui.api.Observable;

/**
 * Listeners are accepted but never stored, so removeAllListeners has nothing to remove and no
 * events arrive.
 */
abstract class GenericStub<LT extends Observable.Listener> extends AbstractStub implements Observable<LT> {

	public GenericStub() {
	}

	@Override
	public final void addListener(LT l) {
	}

	@Override
	public final void removeListener(LT l) {
	}

	@Override
	public void removeAllListeners() {}
}
