package com.calrazo.homedj.wcf;

/**
 * Holds either a call's value or its error message.
 */
public class ServiceCallResult {
	public Object Value;
	public String ErrorMessage;
}
