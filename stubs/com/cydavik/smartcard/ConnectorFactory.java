/*
 * Stand-in for the factory of the device maker's smart-card redirection library (not available).
 */
package com.cydavik.smartcard;

public final class ConnectorFactory
{
	private ConnectorFactory()
	{
	}

	public static Connector createConnector()
	{
		return new Connector();
	}
}
