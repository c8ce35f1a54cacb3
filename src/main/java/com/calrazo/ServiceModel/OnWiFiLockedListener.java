/*
 * Callback reporting a lock state as a boolean; it may throw any exception.
 */
package com.calrazo.ServiceModel;

public interface OnWiFiLockedListener
{
	void Locked(boolean structLocked) throws Exception;
}
