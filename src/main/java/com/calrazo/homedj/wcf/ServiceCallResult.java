/*
 * Generic holder that pairs a call's value with an error message.
 */
package com.calrazo.homedj.wcf;

public class ServiceCallResult<T> {
	public T Value;
	public String ErrorMessage;
}
