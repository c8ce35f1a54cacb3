/*
 * Listener told of a failure, with the exception and a message.
 */
package com.calrazo.homedj;

public interface OnFailedEventListener
{
	void Failed(Throwable exception, String message);
}
