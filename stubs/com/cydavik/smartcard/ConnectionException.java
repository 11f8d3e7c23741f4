/*
 * Stand-in for the connection exception of the device maker's smart-card redirection library (not
 * available): a smart-card session could not be set up.
 */
package com.cydavik.smartcard;

public class ConnectionException extends SmartCardException
{
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message)
	{
		super(message);
	}

	public ConnectionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
