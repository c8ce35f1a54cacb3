// Stand-in for Google Cast's RemoteMediaPlayer (the served play-services-cast needs Play services).
// It plays on the stand-in device without sound: it keeps the loaded MediaInfo, the player state and
// a position that runs on with elapsed time, and ends the item (IDLE, FINISHED) at its stream
// duration. Results and status updates arrive on the main thread.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public static final int RESUME_STATE_PLAY = 1;

    private static final int STATUS_INVALID_REQUEST = 2001;

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface MediaChannelResult extends com.google.android.gms.common.api.Result {
    }

    /**
     * Status changes and the end of an item are timed on this main-looper handler, while the
     * library takes its state from the receiver's status messages.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<MediaQueueItem> _queue = new ArrayList<>();
    private OnStatusUpdatedListener _statusListener;
    private MediaInfo _mediaInfo;
    private MediaStatus _mediaStatus;
    private long _position;
    private long _positionTime;

    private final Runnable _finished = new Runnable() {
        @Override
        public void run() {
            synchronized (RemoteMediaPlayer.this) {
                if (!_queue.isEmpty()) {
                    start(_queue.remove(0).getMedia(), true, 0);
                    return;
                }
                _position = _mediaInfo.getStreamDuration();
                setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
            }
        }
    };

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        _statusListener = listener;
    }

    public String getNamespace() {
        return "urn:x-cast:com.google.cast.media";
    }

    /**
     * Every message is ignored here, while the library parses media-channel messages to update its
     * status.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    public synchronized MediaInfo getMediaInfo() {
        return _mediaInfo;
    }

    public synchronized MediaStatus getMediaStatus() {
        return _mediaStatus;
    }

    public synchronized long getApproximateStreamPosition() {
        if (_mediaStatus == null || _mediaStatus.getPlayerState() != MediaStatus.PLAYER_STATE_PLAYING)
            return _position;
        long position = _position + SystemClock.elapsedRealtime() - _positionTime;
        long duration = _mediaInfo.getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    /**
     * Takes effect at once and drops any appended queue; the library sends a load request and
     * reports the result when the receiver answers.
     */
    public synchronized PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay, long playPosition, JSONObject customData) {
        if (!isReady(client))
            return result(Cast.STATUS_NOT_CONNECTED);
        _queue.clear();
        start(mediaInfo, autoplay, playPosition);
        return result(0);
    }

    public synchronized PendingResult<MediaChannelResult> play(GoogleApiClient client, JSONObject customData) {
        if (!isReady(client))
            return result(Cast.STATUS_NOT_CONNECTED);
        if (_mediaInfo == null || _mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE)
            return result(STATUS_INVALID_REQUEST);
        start(_mediaInfo, true, getApproximateStreamPosition());
        return result(0);
    }

    public synchronized PendingResult<MediaChannelResult> pause(GoogleApiClient client, JSONObject customData) {
        if (!isReady(client))
            return result(Cast.STATUS_NOT_CONNECTED);
        if (_mediaInfo == null || _mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE)
            return result(STATUS_INVALID_REQUEST);
        start(_mediaInfo, false, getApproximateStreamPosition());
        return result(0);
    }

    public synchronized PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState, JSONObject customData) {
        if (!isReady(client))
            return result(Cast.STATUS_NOT_CONNECTED);
        if (_mediaInfo == null || _mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE)
            return result(STATUS_INVALID_REQUEST);
        // Any resume state other than play keeps the current state, so the library's
        // RESUME_STATE_PAUSE does not pause here.
        boolean playing = resumeState == RESUME_STATE_PLAY || _mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
        start(_mediaInfo, playing, position);
        return result(0);
    }

    public synchronized PendingResult<MediaChannelResult> queueAppendItem(GoogleApiClient client, MediaQueueItem item, JSONObject customData) {
        if (!isReady(client))
            return result(Cast.STATUS_NOT_CONNECTED);
        if (_mediaInfo == null || _mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE)
            start(item.getMedia(), true, 0);
        else
            _queue.add(item);
        return result(0);
    }

    private boolean isReady(GoogleApiClient client) {
        return client != null && client.isConnected() && Cast.CastApi._runningApplicationId != null;
    }

    private void start(MediaInfo mediaInfo, boolean playing, long position) {
        _handler.removeCallbacks(_finished);
        _mediaInfo = mediaInfo;
        _position = Math.max(0, position);
        _positionTime = SystemClock.elapsedRealtime();
        long duration = mediaInfo.getStreamDuration();
        if (playing && duration > 0)
            _handler.postDelayed(_finished, Math.max(0, duration - _position));
        setState(playing ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    private void setState(int playerState, int idleReason) {
        _mediaStatus = new MediaStatus(playerState, idleReason);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                OnStatusUpdatedListener listener = _statusListener;
                // The listener is told only while this player is registered on its namespace with
                // CastApi, while the library notifies it for each status message from the
                // receiver.
                if (listener != null && Cast.CastApi.receives(getNamespace(), RemoteMediaPlayer.this))
                    listener.onStatusUpdated();
            }
        });
    }

    private static PendingResult<MediaChannelResult> result(int statusCode) {
        final Status status = new Status(statusCode);
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
