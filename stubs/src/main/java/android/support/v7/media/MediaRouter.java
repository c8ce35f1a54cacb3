// Stand-in for mediarouter-v7's MediaRouter (mediarouter-v7 is not served). It knows one cast route,
// whose extras hold the stand-in CastDevice; selecting or unselecting it tells the callbacks.
// Like the real router it is used from the main thread.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int UNSELECT_REASON_STOPPED = 2;

    private static MediaRouter _instance;

    private final RouteInfo _castRoute;
    private final List<Callback> _callbacks = new ArrayList<>();

    private MediaRouter() {
        Bundle extras = new Bundle();
        new CastDevice("stand-in-cast-device", "Cast Device", CastDevice.CAPABILITY_VIDEO_OUT).putInBundle(extras);
        _castRoute = new RouteInfo(extras);
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (_instance == null)
            _instance = new MediaRouter();
        return _instance;
    }

    /**
     * Selector and flags are ignored, so every callback hears every change; the real router
     * filters by selector and scans when asked.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!_callbacks.contains(callback))
            _callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        _callbacks.remove(callback);
    }

    public void setMediaSessionCompat(MediaSessionCompat mediaSession) {
    }

    /**
     * Only the cast route is listed; the real list also holds the default route.
     */
    public List<RouteInfo> getRoutes() {
        return Collections.singletonList(_castRoute);
    }

    public void selectRoute(RouteInfo route) {
        if (route.isSelected())
            return;
        route._selected = true;
        for (Callback callback : new ArrayList<>(_callbacks))
            callback.onRouteSelected(this, route);
    }

    public void unselect(int reason) {
        if (!_castRoute.isSelected())
            return;
        _castRoute._selected = false;
        for (Callback callback : new ArrayList<>(_callbacks))
            callback.onRouteUnselected(this, _castRoute);
    }

    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {

        private final Bundle _extras;
        private boolean _selected;

        RouteInfo(Bundle extras) {
            _extras = extras;
        }

        public Bundle getExtras() {
            return _extras;
        }

        public boolean isSelected() {
            return _selected;
        }
    }
}
