/*
 * Extends Throwable directly rather than Exception, so catch (Exception) does not catch it.
 * Callers must catch it by its own type or as Throwable.
 */
package com.calrazo.homedj.Exceptions;

public class ServerDataRequestException extends Throwable {
	private static final long serialVersionUID = 5092025491519795717L;

	public ServerDataRequestException()
	{
	}
	
	public ServerDataRequestException(String str)
	{
		super(str);
	}
	
	public ServerDataRequestException(String str, Throwable innerException)
	{
		super(str, innerException);
	}
	
	/**
	 * Overload choice depends on the static type of the second argument. The message puts the file
	 * first, e.g. "f.log - timeout".
	 */
	public ServerDataRequestException(String str, String mmxerrorfile)
	{
		super(String.format("%s - %s", mmxerrorfile, str));
	}
}
