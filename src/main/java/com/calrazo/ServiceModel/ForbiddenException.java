/*
 * Checked exception that can carry an optional message.
 */
package com.calrazo.ServiceModel;

public class ForbiddenException extends Exception
{
	private static final long serialVersionUID = 1972368259595992949L;

	public ForbiddenException()
	{
	}

	public ForbiddenException(String msg)
	{
		super(msg);
	}

}
