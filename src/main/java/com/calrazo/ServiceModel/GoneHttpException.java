/*
 * Checked exception with no members, so it never carries a message.
 */
package com.calrazo.ServiceModel;

public class GoneHttpException extends Exception
{
	
}
