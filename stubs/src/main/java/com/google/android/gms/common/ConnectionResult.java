// Stand-in for Google Play services' ConnectionResult (play-services-base needs Play services on a
// device; see com.google.android.gms.common.api.GoogleApiClient).
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int _errorCode;

    public ConnectionResult(int errorCode) {
        _errorCode = errorCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
