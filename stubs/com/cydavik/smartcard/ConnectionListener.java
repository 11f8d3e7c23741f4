/*
 * Stand-in for a listener of the device maker's smart-card redirection library (not available):
 * notifications the device sends during a session.
 */
package com.cydavik.smartcard;

public interface ConnectionListener
{
	public void onNotification(String message);
}
