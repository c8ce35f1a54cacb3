/*
 * A checked exception that carries no message or cause, only its type.
 */
package com.calrazo.homedj.domain;

public class PlayerNotInitializedException extends Exception {
	private static final long serialVersionUID = -5705961537879256991L;
	public PlayerNotInitializedException()
	{
		super();
	}
}
