/*
 * Checked exception. The no-argument form supplies a fixed default message, and the other form
 * takes the caller's message.
 */
package com.calrazo.homedj.Exceptions;

public class FailedToResolveTrackIdException extends Exception {
	private static final long serialVersionUID = -8215499558169341023L;

	public FailedToResolveTrackIdException()
	{
		super("Failed to resolve Track Id");
	}
	
	public FailedToResolveTrackIdException(String message)
	{
		super(message);
	}
	
	
}
