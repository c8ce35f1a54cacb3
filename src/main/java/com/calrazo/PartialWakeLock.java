/*
 * Holds a partial wake lock, which keeps the CPU running while the screen may turn off; acquire
 * and release swallow every error.
 */
package com.calrazo;

import android.content.Context;
import android.os.PowerManager;

/**
 * Partial wake lock in the sleep mode
 */
public class PartialWakeLock implements IDisposable {

	private PowerManager.WakeLock _wakeLock;

	public PartialWakeLock(Context context, String tag) {

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		this._wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
	}

	public void acquire() {
		try {
			if (_wakeLock != null) {
				_wakeLock.acquire();
			}
		} catch (Throwable e) {
		}
	}

	public void release() {
		try {
			if (_wakeLock != null) {
				_wakeLock.release();
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void dispose() {
		// After dispose the lock is dropped, so later acquire or release calls fail the null check
		// and do nothing.
		release();
		_wakeLock = null;
	}
}
