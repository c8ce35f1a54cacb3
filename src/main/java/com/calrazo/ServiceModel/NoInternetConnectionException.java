/*
 * Checked exception with a fixed default message or a caller-supplied one.
 */
package com.calrazo.ServiceModel;

public class NoInternetConnectionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoInternetConnectionException()
	{
		super("No Internet Connection Found.");
	}

	public NoInternetConnectionException(String msg)
	{
		super(msg);
	}
}
