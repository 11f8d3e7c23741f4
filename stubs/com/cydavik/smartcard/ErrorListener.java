/*
 * Stand-in for a listener of the device maker's smart-card redirection library (not available):
 * failures of a running session. onError gives the text, onTerminated follows when the session
 * ended because of it.
 */
package com.cydavik.smartcard;

public interface ErrorListener
{
	public void onError(String message);

	public void onTerminated(Exception e);
}
