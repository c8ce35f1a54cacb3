/*
 * Checked exception that always requires a message.
 */
package com.calrazo.ServiceModel;

public class ServiceCallFailedException extends Exception
{
	private static final long serialVersionUID = 1735045459450169207L;

	public ServiceCallFailedException(String msg)
	{
		super(msg);
	}

}
