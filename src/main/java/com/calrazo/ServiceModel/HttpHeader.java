/*
 * Mutable header name and value pair with public fields.
 */
package com.calrazo.ServiceModel;

public class HttpHeader
{
	public String Name;
	public String Value;
	
	public HttpHeader()
	{
		
	}
	
	public HttpHeader(String name, String value)
	{
		Name = name;
		Value = value;
	}
	
}
