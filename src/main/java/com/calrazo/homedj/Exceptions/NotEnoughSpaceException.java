/*
 * Checked exception carrying only the message the thrower supplies.
 */
package com.calrazo.homedj.Exceptions;

public class NotEnoughSpaceException extends Exception {
	private static final long serialVersionUID = -8353518416985082877L;

	public NotEnoughSpaceException(String msg) {
		super(msg); 
	}
}
