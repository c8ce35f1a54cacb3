/*
 * Extends Throwable directly and stores a type string alongside the message.
 */
package com.calrazo.ServiceModel;

public class WCFException extends Throwable
{
	private static final long serialVersionUID = -5987846381591238118L;
	
	public String Type;
		
	public WCFException(String type, String msg)
	{
		super(msg);		
		Type = type;
	}
}
