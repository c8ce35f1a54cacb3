/*
 * Checked exception carrying only the caller's message.
 */
package com.calrazo.homedj.Exceptions;

public class PlaylistBlacklistException extends Exception {
	private static final long serialVersionUID = 2856943033407482037L;

	public PlaylistBlacklistException(String msg) {
		super(msg); 
	}
}
