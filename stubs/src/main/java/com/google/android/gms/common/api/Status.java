// Stand-in for Google Play services' Status: a status code (0 is success) and an optional message.
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int _statusCode;
    private final String _statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        _statusCode = statusCode;
        _statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return _statusCode <= 0;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
