/*
 * Checked exception with a fixed serial version and no message.
 */
package com.calrazo.ServiceModel;

public class EmptyResponseException extends Exception
{
	private static final long serialVersionUID = 6135709353482345605L;
}
