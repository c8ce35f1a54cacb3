/*
 * Listener told when an operation has completed successfully.
 */
package com.calrazo.homedj;

public interface OnSuccessEventListener
{
	void Success();
}
