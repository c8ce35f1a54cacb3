/*
 * Keeps one process-wide WiFi lock held while at least one counted instance is alive. Each
 * constructor starts a background thread that, under a shared monitor, checks airplane mode, WiFi
 * connectivity and whether WiFi is enabled, then raises a static count and acquires the lock on
 * the step from 0 to 1. dispose, on a second background thread, lowers the count only for counted
 * instances and releases the lock once it reaches zero. Both threads run asynchronously, so the
 * lock may not be held yet when the constructor returns.
 */
package com.calrazo.ServiceModel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.calrazo.BackgroundThread;
import com.calrazo.Logger;

public class WiFiLock
{

	private Context _context;
	/**
	 * Shared by all instances and changed only inside blocks synchronized on _lockCountSync.
	 */
	private static int _lockCount = 0;

	/**
	 * Monitor for both background threads, so counting, lock creation and release never
	 * interleave.
	 */
	private static Object _lockCountSync = new Object();

	public WiFiLock(final String name, final Context context)
	{
		_name = name;
		_context = context;

		new BackgroundThread("WiFiLock")
		{
			protected void OnRun()
			{
				try
				{
					synchronized (_lockCountSync)
					{
						final Context appContext = _context;
						// In airplane mode, without WiFi connected, or with WiFi disabled, nothing
						// is counted, and a later dispose of this instance does not decrement.
						if (isAirplaneModeOn(appContext))
						{
							if (Logger.I.IsEnabled)
							{
								Logger.I.Write(this, "", "Offline or airplane mode detected.");
							}
							return;
						}
						ConnectivityManager connManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if (mWifi == null || !mWifi.isConnected())
						{
							return;
						}
						WifiManager wm = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
						if (wm != null)
						{
							if (!wm.isWifiEnabled())
							{
								return;
							}
						}
						// Only the first counted instance acquires; later ones just raise the
						// count. An existing lock object is reused, and its tag carries the name
						// of the instance that created it.
						if (_lockCount == 0)
						{
							if (_wifiLock == null)
							{
								_wifiLock = wm.createWifiLock(
										WifiManager.WIFI_MODE_FULL, "MyAppWiFiLock-" + _name);
							}
							_wifiLock.acquire();
						}
						_lockCount++;
						_counted = true;
						if (Logger.Warn.IsEnabled)
						{
							Logger.Warn.Write(this, "", "--------------> WIFI LOCK COUNT: " + _lockCount);
						}
					}
				}
				catch (Throwable ex)
				{

				}
			}
		}.start();
	}

	private String _name;

	/**
	 * Shared lock object, set back to null after release so that the next 0-to-1 step creates a
	 * new one.
	 */
	private static WifiManager.WifiLock _wifiLock = null;

	/**
	 * Per-instance flag recording that this instance added to the shared count.
	 */
	private boolean _counted = false;

	private static boolean isAirplaneModeOn(Context context)
	{
		if (context == null)
		{
			return false;
		}
		return Settings.Secure.getInt(
				context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static String intToIp(int i)
	{

		String ip = (i & 0xFF) + "." +
				((i >> 8) & 0xFF) + "." +
				((i >> 16) & 0xFF) + "." +
				(i >> 24 & 0xFF);
		return ip;
	}

	public void dispose()
	{
		_context = null;
		_name = null;
		// Decrements only if the constructor's thread counted this instance; the count is reset to 0
		// when it drops to zero or below.
		new BackgroundThread("WiFiLockDispose")
		{
			protected void OnRun()
			{
				try
				{
					synchronized (_lockCountSync)
					{
						if (!_counted)
						{
							return;
						}
						// Clearing the flag before decrementing makes a repeated dispose return
						// early, so one instance is never subtracted twice.
						_counted = false;
						_lockCount--;

						if (_wifiLock != null)
						{
							// Release happens only when the last counted instance is disposed;
							// after release the count is forced to 0.
							if (_wifiLock != null && _lockCount <= 0)
							{
								try
								{
									_wifiLock.release();
								}
								catch (Throwable ex)
								{

								}
								_lockCount = 0;
								_wifiLock = null;
							}
						}

						if (Logger.Warn.IsEnabled)
						{
							Logger.Warn.Write(this, "", "--------------> WIFI LOCK COUNT: " + _lockCount);
						}

					}
				}
				catch (Throwable ex)
				{
				}

			};
		}.start();
	}
}
