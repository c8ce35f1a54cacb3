/*
 * Both calls pass straight to the deprecated AudioManager methods, keeping the deprecation
 * suppression in one place; unregister should get the same ComponentName that was registered.
 */
package com.calrazo.homedj.domain;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver that gets the headset and hardware media button events.
 */
public class MediaButtonHelper
{
	@SuppressWarnings("deprecation")
	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver)
	{
		audioManager.registerMediaButtonEventReceiver(receiver);
	}

	@SuppressWarnings("deprecation")
	public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver)
	{
		audioManager.unregisterMediaButtonEventReceiver(receiver);
	}
}
