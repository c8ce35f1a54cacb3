// Stand-in for Google Cast's Cast entry points (the served play-services-cast needs Play services).
// CastApi talks to the one stand-in device: it launches and stops the receiver app and keeps its volume.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {

    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    static final int STATUS_NOT_CONNECTED = 7;

    public static final Api<CastOptions> API = new Api<>();

    public static final CastApi CastApi = new CastApi();

    private Cast() {
    }

    public static class Listener {
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {
    }

    public static final class CastOptions {

        private CastOptions() {
        }

        public static final class Builder {

            /**
             * Device and listener are dropped here, so onApplicationDisconnected is never called.
             */
            public Builder(CastDevice castDevice, Listener castListener) {
            }

            public CastOptions build() {
                return new CastOptions();
            }
        }
    }

    public static final class CastApi {

        private volatile double _volume = 1.0;
        volatile String _runningApplicationId;

        private CastApi() {
        }

        private final java.util.Map<String, MessageReceivedCallback> _channels = new java.util.HashMap<>();

        /**
         * Succeeds at once whenever the client is connected, while the library's result arrives
         * only after the receiver app has started on the device.
         */
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
            final Status status;
            if (client != null && client.isConnected()) {
                _runningApplicationId = applicationId;
                status = new Status(0);
            } else {
                status = new Status(STATUS_NOT_CONNECTED, "Not connected");
            }
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            _runningApplicationId = null;
            return new PendingResult<>(new Status(0));
        }

        /**
         * Registration is only recorded here and nothing is ever delivered to the callback, while
         * the library passes it the receiver's messages on that namespace.
         */
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
            _channels.put(namespace, callbacks);
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            _channels.remove(namespace);
        }

        /** The channel's receiver: the device's status reaches a remote player only while it is registered. */
        boolean receives(String namespace, MessageReceivedCallback callbacks) {
            return _channels.get(namespace) == callbacks;
        }

        public double getVolume(GoogleApiClient client) {
            return _volume;
        }

        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            if (volume < 0 || volume > 1)
                throw new IllegalArgumentException("Volume out of range: " + volume);
            _volume = volume;
        }
    }
}
