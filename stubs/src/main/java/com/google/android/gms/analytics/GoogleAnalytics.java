// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics-impl is not served).
// Plain: nothing is recorded or sent.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics _instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null)
            _instance = new GoogleAnalytics();
        return _instance;
    }

    public void enableAutoActivityReports(Application application) {
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * The tracking id is ignored here, while the library's tracker sends its hits to that
     * property.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
