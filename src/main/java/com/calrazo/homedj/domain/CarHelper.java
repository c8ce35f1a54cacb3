/*
 * Writes or clears three boolean extras in a Bundle the caller supplies; the Bundle is changed in
 * place and nothing is returned, so each flag can be set on its own.
 */
package com.calrazo.homedj.domain;

import android.os.Bundle;

/**
 * Android Auto settings carried in the media session extras.
 */
public class CarHelper
{
	private static final String SLOT_RESERVATION_QUEUE = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
	private static final String SLOT_RESERVATION_SKIP_TO_NEXT = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
	private static final String SLOT_RESERVATION_SKIP_TO_PREV = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

	/**
	 * Keeps the car UI's queue, next and previous button slots free for those actions even when
	 * custom actions would fill them; a false flag leaves the slot to custom actions.
	 */
	public static void setSlotReservationFlags(Bundle extras, boolean reservePlayingQueueSlot,
											   boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot)
	{
		setFlag(extras, SLOT_RESERVATION_QUEUE, reservePlayingQueueSlot);
		setFlag(extras, SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNextSlot);
		setFlag(extras, SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevSlot);
	}

	/**
	 * A false value removes the key rather than storing false, so a later call with false undoes
	 * an earlier true on the same Bundle and no key is ever written with the value false.
	 */
	private static void setFlag(Bundle extras, String key, boolean value)
	{
		if (value)
			extras.putBoolean(key, true);
		else
			extras.remove(key);
	}
}
