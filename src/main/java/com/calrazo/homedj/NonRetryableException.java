/*
 * Thrown from a retried operation to stop further attempts at once.
 */
package com.calrazo.homedj;

public class NonRetryableException extends Throwable
{
	private static final long serialVersionUID = 3114665346373087897L;

	protected NonRetryableException(String string)
	{
		super(string);
	}
}
