/*
 * Stand-in for a listener of the device maker's smart-card redirection library (not available):
 * the state of a session. onConnected when the card is redirected (again), onInterrupted while it
 * is withdrawn (suspend), onClosed when the device ended the session.
 */
package com.cydavik.smartcard;

public interface StatusListener
{
	public void onConnected(String host);

	public void onInterrupted(String host);

	public void onClosed(String reason);
}
