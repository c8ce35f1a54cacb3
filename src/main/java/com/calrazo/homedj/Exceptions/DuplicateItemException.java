/*
 * Unchecked exception, so callers need not declare it. It can be built with or without a message.
 */
package com.calrazo.homedj.Exceptions;

public class DuplicateItemException extends RuntimeException {
	private static final long serialVersionUID = -8379221277519435509L;

	public DuplicateItemException()
	{
	}
	
	public DuplicateItemException(String str)
	{
		super(str);
	}
}
