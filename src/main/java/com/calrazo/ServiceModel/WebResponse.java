/*
 * Generic holder pairing a result value with error message, type and stack trace.
 */
package com.calrazo.ServiceModel;

public class WebResponse<T>
{
	public String ErrorMessage;
	public String ErrorType;
	public String StackTrace;
	public T Value;
}
