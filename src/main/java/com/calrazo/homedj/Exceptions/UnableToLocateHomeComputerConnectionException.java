/*
 * Extends Throwable directly, so catch (Exception) misses it. Each message starts with who and a
 * colon, and a fixed sentence is used when no message is given.
 */
package com.calrazo.homedj.Exceptions;

public class UnableToLocateHomeComputerConnectionException extends Throwable {
	private static final long serialVersionUID = -5187646643059056068L;

	public 	UnableToLocateHomeComputerConnectionException(String who)
	{
		super(who + ": Cannot find connected Muzecast Home Streaming Server.");
	}
	
	public 	UnableToLocateHomeComputerConnectionException(String who, String msg)
	{
		super(who + ": " + msg);
	}
}
