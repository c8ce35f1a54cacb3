// Stand-in for Google Analytics' Tracker (play-services-analytics-impl is not served).
// Plain: nothing is sent anywhere; the screen names of the screen views it is given are kept in order.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {

    private String _screenName;
    private final List<String> _screenViews = Collections.synchronizedList(new ArrayList<String>());

    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
        _screenName = screenName;
    }

    /**
     * Only the screen names of screenview hits are kept here, while the library dispatches every
     * hit to Analytics.
     */
    public void send(Map<String, String> params) {
        if ("screenview".equals(params.get("&t")))
            _screenViews.add(_screenName);
    }

    public List<String> getScreenViews() {
        return _screenViews;
    }
}
