/*
 * Checked exception whose message is the same fixed text for every instance.
 */
package com.calrazo.homedj.Exceptions;

public class TrackNotMixableException extends Exception
{
	private static final long serialVersionUID = 9026730426103733828L;

	public TrackNotMixableException(String name) {
		super("Song is not yet mixable. Try Library Scan on your home computer."); 
	}
}
