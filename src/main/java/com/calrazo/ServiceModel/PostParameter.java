/*
 * Mutable name and value pair for a posted parameter.
 */
package com.calrazo.ServiceModel;

public class PostParameter
{
	public String Name;
	public String Value;

	public PostParameter(String name, String value)
	{
		Name = name;
		Value = value;
	}
}
