/*
 * Checked exception whose only constructor sets a fixed message.
 */
package com.calrazo.ServiceModel;

public class MainThreadException extends Exception
{
	private static final long serialVersionUID = 8266991327033059015L;

	public MainThreadException()
	{
		super("Invalid thread");
	}
}
