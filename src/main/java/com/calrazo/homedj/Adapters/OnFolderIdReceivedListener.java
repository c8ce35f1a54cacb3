/*
 * Callback receiving an id and a flag marking it as new.
 */
package com.calrazo.homedj.Adapters;

public interface OnFolderIdReceivedListener
{
	void received(long id, boolean isNew);
}
