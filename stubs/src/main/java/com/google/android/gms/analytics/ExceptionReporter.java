// Stand-in for Google Analytics' ExceptionReporter (play-services-analytics-impl is not served).
// It hands an uncaught exception to its parser, then to the handler it replaced; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler _previousHandler;
    private ExceptionParser _exceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        _previousHandler = originalHandler;
        _exceptionParser = new StandardExceptionParser(context, null);
    }

    public ExceptionParser getExceptionParser() {
        return _exceptionParser;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        _exceptionParser = exceptionParser;
    }

    /**
     * The tracker goes unused and the description is dropped here; the real reporter sends it as
     * an exception hit first.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (_exceptionParser != null)
            _exceptionParser.getDescription(thread == null ? null : thread.getName(), throwable);
        if (_previousHandler != null)
            _previousHandler.uncaughtException(thread, throwable);
    }
}
