package com.calrazo.analytics;

import android.util.Log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.calrazo.ApplicationBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This is a subclass of {@link Application} used to provide shared objects for this app, such as
 * the {@link Tracker}.
 */
public abstract class AnalyticsApplication extends ApplicationBase
{

	protected abstract String onGetDeviceId();

	/**
	 * Subclasses supply the tracker ID, the device ID written into crash reports, and an error
	 * hook.
	 */
	protected abstract int getGlobalTrackerXml();

	protected abstract String AnalysisTrackingId();

	protected abstract String FlurryTrackingId();

	protected abstract void onError(Throwable ex);

	private Tracker mTracker;

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.e("GA", "Application started");
		// Creating the tracker here also installs the crash handler at startup.
		GA.init(getDefaultTracker());
	}

	/**
	 * Get the Google analytics tracker instance. Automatically created if it does not exist.
	 */
	public synchronized Tracker getDefaultTracker()
	{
		if (mTracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.enableAutoActivityReports(this);
			// Hits are sent in batches every 45 seconds.
			analytics.setLocalDispatchPeriod(45);

			final String ID = AnalysisTrackingId();
			mTracker = analytics.newTracker(ID);
			mTracker.enableExceptionReporting(true);
			mTracker.enableAutoActivityTracking(true);

			try
			{
				// the ExceptionReporter needs the tracker and a reference to your Application
				ExceptionReporter myHandler = new ExceptionReporter(
						mTracker, // Currently used Tracker.
						Thread.getDefaultUncaughtExceptionHandler(), // Current default uncaught exception handler.
						this); // context

				StandardExceptionParser exceptionParser = new StandardExceptionParser(getApplicationContext(), null) {
					@Override
					public String getDescription(String threadName, Throwable throwable)
					{
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
								Locale.US);
						String currentDateTimeString = sdf.format(new Date());
						String msg = "(" + currentDateTimeString + ") {" + onGetDeviceId() + "} " + Log.getStackTraceString(throwable);
						try
						{
							// Errors from the hook are swallowed so the crash report is still
							// built.
							onError(throwable);
						}
						catch (Throwable ex)
						{
						}
						return msg;
					};

				};
				myHandler.setExceptionParser(exceptionParser);

				// Make myHandler the new default uncaught exception handler.
				Thread.setDefaultUncaughtExceptionHandler(myHandler);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

		}

		return mTracker;

	}

}
