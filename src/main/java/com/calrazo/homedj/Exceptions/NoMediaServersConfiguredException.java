/*
 * Unchecked exception whose only constructor sets a fixed message.
 */
package com.calrazo.homedj.Exceptions;

public class NoMediaServersConfiguredException  extends RuntimeException {
	public NoMediaServersConfiguredException ()
	{
		super("Media Server is not configured yet.");
	}
}
