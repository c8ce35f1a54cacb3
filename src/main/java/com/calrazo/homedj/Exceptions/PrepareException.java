/*
 * Unchecked exception, with or without a message.
 */
package com.calrazo.homedj.Exceptions;

public class PrepareException extends RuntimeException {
	public PrepareException()
	{
	}
	
	public PrepareException(String str)
	{
		super(str);
	}
}
