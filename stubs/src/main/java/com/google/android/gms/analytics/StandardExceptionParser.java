// Stand-in for Google Analytics' StandardExceptionParser (play-services-analytics-impl is not served).
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser implements ExceptionParser {

    /**
     * Context and packages are ignored here, while the library uses the packages to pick the
     * reported stack frame.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    @Override
    public String getDescription(String threadName, Throwable throwable) {
        return throwable + " {" + threadName + "}";
    }
}
