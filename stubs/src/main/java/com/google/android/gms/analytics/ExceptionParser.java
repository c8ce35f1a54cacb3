// Stand-in for Google Analytics' ExceptionParser (play-services-analytics-impl is not served).
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
