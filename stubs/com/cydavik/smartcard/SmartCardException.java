/*
 * Stand-in for the base exception of the device maker's smart-card redirection library (not
 * available).
 */
package com.cydavik.smartcard;

public class SmartCardException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SmartCardException(String message)
	{
		super(message);
	}

	public SmartCardException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
