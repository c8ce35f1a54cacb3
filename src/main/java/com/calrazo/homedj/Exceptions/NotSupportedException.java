/*
 * Unchecked exception, built either without a message or with the caller's message.
 */
package com.calrazo.homedj.Exceptions;

public class NotSupportedException extends RuntimeException {
	private static final long serialVersionUID = -6180459689475700741L;

	public NotSupportedException() 
	{
		super();
	}

	public NotSupportedException(String msg) 
	{
		super(msg);
	}
}
