/*
 * Checked exception that wraps the given name in a fixed sentence, e.g. "sd" gives "Storage sd is
 * not currently available."
 */
package com.calrazo.homedj.Exceptions;

public class StorageNotAvailableException extends Exception {
	private static final long serialVersionUID = 2790149899762034175L;
	
	public StorageNotAvailableException(String msg) {
		super("Storage " + msg + " is not currently available."); 
	}

}
