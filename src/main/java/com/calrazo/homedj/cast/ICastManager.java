/*
 * Declares the cast operations other code uses through CastManager.Current(): wiring the route
 * button, setup, resuming a session, state queries, remote media commands that report through
 * OnRemoteCallResult, and volume.
 */
package com.calrazo.homedj.cast;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;

import org.json.JSONObject;

public interface ICastManager {
    void setupMediaRouteButton(MediaRouteButton mediaRouteButton);

    void resume();

    void init(Context context);

    boolean isActive();

    /**
     * In the shown implementation these boolean commands return false on every path, so callers
     * learn the outcome only from onResult.
     */
    boolean load(MediaInfo mMediaInfo, long startPosition, JSONObject customData, CastManager.OnRemoteCallResult onResult);

    boolean play(JSONObject customData, CastManager.OnRemoteCallResult onResult);

    boolean pause(JSONObject customData, CastManager.OnRemoteCallResult onResult);

    boolean seek(long position, JSONObject customData, CastManager.OnRemoteCallResult onResult);

    void addToQueue(MediaQueueItem mediaQueueItem, JSONObject customData, CastManager.OnRemoteCallResult onResult);

    boolean isPlaying();

    long getCurrentPosition();

    double getVolume();

    void setVolume(double value);

    boolean isSuspended();

    boolean IsHiDefSupported();
}
