/*
 * Checked exception that always carries the same fixed message.
 */
package com.calrazo.homedj.Exceptions;

public class InvalidPlaylistTypeException extends Exception {
	private static final long serialVersionUID = 9125171132555430626L;

	public InvalidPlaylistTypeException()
	{
		super("Invalid playlist type.");
	}
}
