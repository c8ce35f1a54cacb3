// Stand-in for Google Play services' GoogleApiClient (the served one needs Play services, which only a
// device has). It connects to the stand-in cast device at once; callbacks arrive on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final List<ConnectionCallbacks> _connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            _connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is dropped, so onConnectionFailed is never called, unlike in the library
         * when Play services cannot connect.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(_connectionCallbacks);
        }
    }

    private final List<ConnectionCallbacks> _connectionCallbacks;
    private volatile boolean _connecting;
    private volatile boolean _connected;

    private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks) {
        _connectionCallbacks = connectionCallbacks;
    }

    /**
     * Always succeeds on a later main-loop turn with a null hint, while the library can fail.
     */
    public void connect() {
        if (_connected || _connecting)
            return;
        _connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!_connecting)
                    return;
                _connecting = false;
                _connected = true;
                for (ConnectionCallbacks callbacks : _connectionCallbacks)
                    callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        _connecting = false;
        _connected = false;
    }

    public boolean isConnected() {
        return _connected;
    }
}
