/*
 * Static front for analytics reporting. init stores the tracker, and the activity and screen-view
 * methods report only when the platform is newer than Froyo and Disabled is false. The
 * synchronized static methods share the class monitor, so their reports run one at a time. Each
 * catches and prints any Throwable, so reporting never propagates an error to callers.
 */
package com.calrazo.analytics;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GA
{
	/**
	 * Setting this to true suppresses activity and screen reports without clearing the tracker.
	 */
	public static boolean Disabled = false;
	private static Tracker _tracker;

	public static void init(Tracker tracker)
	{
		// On Froyo or older the tracker is never stored, so sendViewBase never finds one.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			_tracker = tracker;
		}
	}

	public static synchronized void onActivityStart(Activity activity)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			try
			{
				if (!Disabled)
				{
					GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public static synchronized void onActivityStop(Activity activity)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			try
			{
				if (!Disabled)
				{
					GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
	}

	protected synchronized static void sendViewBase(String viewName)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			try
			{
				if (!Disabled)
				{
					// A null tracker here means init was not called or was skipped by the version
					// check; the view is only logged, not sent.
					if (_tracker != null)
					{
						// The screen name must be set before the hit is built, since the send
						// below reports the tracker's current screen.
						_tracker.setScreenName(viewName);
						_tracker
								.send(new HitBuilders.ScreenViewBuilder().build());
					}
					else
					{
						Log.e("GA", "Tracker is not set");
					}
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public static void sendTiming(String className, String method, long intervalInMilliseconds)
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
		}
	}

}
