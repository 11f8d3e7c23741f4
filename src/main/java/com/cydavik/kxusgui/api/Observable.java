/*
 * Connectable service that holds listeners of type L; the bound for L is the empty Listener
 * marker.
 */
package com.cydavik.kxusgui.api;

public interface Observable<L extends Observable.Listener> extends Connectable {
    void addListener(L listener);
    void removeListener(L listener);
    void removeAllListeners();

    interface Listener {

    }
}
