package com.calrazo;

/**
 * Exception used to control the app execution, e.g. to interrupt thread execution or to notify client.
 * It is meant to be thrown and captured without being written into the log.
 */
public class NonLoggedException extends RuntimeException {

	private static final long serialVersionUID = 6626785269062923497L;

	/**
	 * Thrown to steer control flow; catchers are meant not to log it.
	 */
	public NonLoggedException() {
		super();
	}

	public NonLoggedException(String msg) {
		super(msg);
	}

}
