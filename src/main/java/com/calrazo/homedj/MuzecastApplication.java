/*
 * Application entry point that starts app-wide services in a fixed order: display metrics feed the
 * device info, and its device ID keys the loaded preferences before launch is recorded. Uncaught
 * errors are sent as crash reports.
 */
package com.calrazo.homedj;

import android.util.DisplayMetrics;
import android.util.Log;

import com.calrazo.Logger;
import com.calrazo.analytics.AnalyticsApplication;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.api.WebApiUtility;

public class MuzecastApplication extends AnalyticsApplication
{
	public static final String AD_FLURRY_ID = "YOUR_FLURRY_API_KEY";
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Log.e("Muzecast",  "Application Started");
		Logger.TAG = "Muzecast->";
		
        // SetDeviceInfo must run before GetDeviceInfo is read below and before onGetDeviceId is
        // called, since both read the device info it fills.
        DisplayMetrics dm = getResources().getDisplayMetrics();

        SecurityToken.SetDeviceInfo(this, dm);
        
        String deviceID = SecurityToken.GetDeviceInfo().DeviceID;

        Preferences.load(this, deviceID);

        MyApp.launched();
	}

	@Override protected int getGlobalTrackerXml() {return 0;}
	@Override protected String onGetDeviceId() {return SecurityToken.GetDeviceInfo().DeviceID;}
	@Override protected String FlurryTrackingId() { return AD_FLURRY_ID; }
	@Override protected String AnalysisTrackingId() { return "YOUR_ANALYTICS_TRACKING_ID"; }

	/**
	 * Prefixes the message with "CRASH: " so these reports can be told apart from other error
	 * uploads.
	 */
	@Override protected void onError(Throwable e)
	{
		WebApiUtility.SendErrorInfo(e, "CRASH: " + e.getMessage()); 		
	}
}
