/*
 * Checked exception that carries only the caller's message.
 */
package com.calrazo.homedj.Exceptions;

public class DeactivatedException extends Exception {
	private static final long serialVersionUID = 8266991327033059015L;
	
	public DeactivatedException(String str) { 
		super(str); 
	}
}
