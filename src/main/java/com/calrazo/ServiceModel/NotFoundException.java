/*
 * Checked exception with an optional message.
 */
package com.calrazo.ServiceModel;

public class NotFoundException extends Exception
{
	private static final long serialVersionUID = -1899145702089597296L;

	public NotFoundException()
	{
	}

	public NotFoundException(String msg)
	{
		super(msg);
	}
}
