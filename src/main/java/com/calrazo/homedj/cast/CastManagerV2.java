/*
 * Runs a Cast session. init builds a route selector from the receiver app id, and
 * setupMediaRouteButton registers a router callback. Selecting a route creates a remote media
 * player, stores the device and connects a GoogleApiClient. onConnected launches the receiver app
 * or, after a suspension, reattaches the media channel; only then does _isConnected let isActive
 * pass. Media commands go through the remote player and report later via OnRemoteCallResult, which
 * is never called when a command is rejected up front. endSession undoes all of this and releases
 * the WiFi lock. Most public methods return early when CastManager.Disabled is set.
 */
package com.calrazo.homedj.cast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.widget.Toast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.WiFiLock;
import com.calrazo.homedj.domain.MusicPlayer;
import com.calrazo.homedj.domain.MyMediaSession;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.players.CastPlayer;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class CastManagerV2 implements ICastManager, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    /**
     * Created once in startSession and reused for later sessions; it ends the session when the
     * receiver app disconnects.
     */
    private Cast.Listener mCastListener;

    /**
     * Non-null only while a media route button is set up; null means nothing is registered with
     * the router.
     */
    private CustomMediaRouterCallback mMediaRouterCallback;
    /**
     * Replaced on each route selection and set to null by endSession; its status listener drives
     * local track completion and errors.
     */
    private RemoteMediaPlayer mRemoteMediaPlayer;

    /**
     * Held from startSession until endSession; resume reconnects it when present, otherwise it
     * starts a fresh session.
     */
    private GoogleApiClient mApiClient;

    /**
     * Set only by init, so setupMediaRouteButton does nothing until init has run.
     */
    private MediaRouter mMediaRouter;
    private Context _context;
    /**
     * Receiver app id, used both for the route selector category and for launchApplication.
     */
    private String _appId;

    /**
     * Limits discovered routes to cast devices able to run the receiver app.
     */
    private MediaRouteSelector mMediaRouteSelector;

    /**
     * Taken from the selected route's extras; startSession builds its CastOptions from it, so it
     * must be set first.
     */
    private CastDevice mDevice;

    /**
     * WiFi lock held from the first startSession until endSession disposes of it.
     */
    private WiFiLock _wiFiLock;
    /**
     * True only after the receiver app launched or a suspended connection came back; isActive also
     * requires the client to report connected.
     */
    private boolean _isConnected;
    /**
     * Set by onConnectionSuspended; it makes the next onConnected reattach the channel instead of
     * relaunching the app.
     */
    private boolean _isSuspended;



    /**
     * Attaches or detaches this manager's route discovery: a button wires the selector and
     * callback, and null unregisters the callback.
     */
    @Override
    public void setupMediaRouteButton(MediaRouteButton mediaRouteButton) {

        if (CastManager.Disabled)
            return;

        if (mMediaRouter == null)
            return;

        try {

            // A null button removes the callback that was registered with active scan and forgets
            // it, so a later button creates a new one.
            if (mediaRouteButton == null) {
                if (mMediaRouterCallback!=null)
                    mMediaRouter.removeCallback(mMediaRouterCallback);
                mMediaRouterCallback = null;
            } else {
                if (mMediaRouterCallback == null)
                    mMediaRouterCallback = new CustomMediaRouterCallback();

                if (mMediaRouterCallback != null) {
                    // Active scan makes the router look for matching devices while the callback is
                    // registered; the button gets the same selector, so it offers only routes for
                    // this receiver app.
                    mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                    mediaRouteButton.setRouteSelector(mMediaRouteSelector);
                }
            }

        }
        catch (Throwable ex)
        {
            Logger.Error.Write(ex);

        }
    }

    /**
     * Must run before setupMediaRouteButton, because it creates the router and the selector that
     * method relies on.
     */
    @Override
    public void init(Context context){

        if (CastManager.Disabled)
            return;

        _context = context;
        _appId = context.getResources().getString(R.string.cast_styled_app_id);
        mMediaRouter = MediaRouter.getInstance(context);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(
                        CastMediaControlIntent.categoryForCast(_appId))
                .build();
    }

    @Override
    public boolean isActive() {

        if (CastManager.Disabled)
            return false;

        try {
            // All three checks must hold; a throw from the client is swallowed and treated as
            // inactive.
            return (mApiClient != null && _isConnected && mApiClient.isConnected());
        }
        catch (Throwable ex)
        {
        }

        return false;
    }

    /**
     * Asks the receiver to load and autoplay the media from startPosition (milliseconds); the
     * outcome arrives only through onResult.
     */
    @Override
    public boolean load(MediaInfo mMediaInfo, long startPosition, JSONObject customData, final CastManager.OnRemoteCallResult onResult) {

        if (CastManager.Disabled) {
            return false;
        }

        // When disabled, inactive or without media info, this returns before onResult is ever
        // called, so callers that wait on the callback hear nothing.
        if (!isActive()) {
            Logger.Error.Write(this, "", "Cannot load media for cast because connection is not active");
            return false;
        }
        if (mMediaInfo == null) {
            Logger.Error.Write(this, "", "Cannot load media for cast because media info is not set");
            return false;
        }


        // On success the router is bound to the app's media session, so system media controls
        // follow the cast playback.
        mRemoteMediaPlayer.load(
                mApiClient,
                mMediaInfo,
                true,
                startPosition,
                customData).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                Status status = result.getStatus();
                if (status.isSuccess()) {
                    onResult.OnSuccess();
                    mMediaRouter.setMediaSessionCompat(MyMediaSession.getInstance(_context));
                } else
                    onResult.OnError(status);
            }
        });

        // Returns false on every path, including after a request was sent; callers must rely on
        // onResult.
        return false;
    }

    /**
     * Resumes remote playback; like load, success rebinds the router to the app media session, and
     * a rejected call never reaches onResult.
     */
    @Override
    public boolean play(JSONObject customData, final CastManager.OnRemoteCallResult onResult) {

        if (CastManager.Disabled)
            return false;

        if (!isActive())
            return false;

        try {
            mRemoteMediaPlayer.play(mApiClient, customData).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    Status status = result.getStatus();
                    if (status.isSuccess()) {
                        onResult.OnSuccess();
                        mMediaRouter.setMediaSessionCompat(MyMediaSession.getInstance(_context));
                    } else
                        onResult.OnError(status);
                }
            });
        }
        catch (Throwable ex)
        {
            Logger.Error.Write(ex);
        }
        return false;
    }

    /**
     * Pauses remote playback; unlike play and load, success does not touch the media session.
     */
    @Override
    public boolean pause(JSONObject customData, final CastManager.OnRemoteCallResult onResult) {

        if (CastManager.Disabled)
            return false;

        if (!isActive())
            return false;
        try {
            mRemoteMediaPlayer.pause(mApiClient, customData).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    Status status = result.getStatus();
                    if (status.isSuccess())
                        onResult.OnSuccess();
                    else
                        onResult.OnError(status);
                }
            });
        }
        catch (Throwable ex)
        {
            Logger.Error.Write(ex);
        }
        return false;
    }

    /**
     * Seeks the receiver to position (milliseconds); a rejected call returns false without calling
     * onResult.
     */
    @Override
    public boolean seek(long position, JSONObject customData, final CastManager.OnRemoteCallResult onResult) {

        if (CastManager.Disabled)
            return false;

        if (!isActive())
            return false;
        try {
            // RESUME_STATE_PLAY makes the receiver play after the seek, even if it was paused
            // before.
            mRemoteMediaPlayer.seek(mApiClient, position, RemoteMediaPlayer.RESUME_STATE_PLAY, customData)
                    .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                            Status status = result.getStatus();
                            if (status.isSuccess())
                                onResult.OnSuccess();
                            else
                                onResult.OnError(status);
                        }
                    });
        }
        catch (Throwable ex)
        {
            Logger.Error.Write(ex);
        }
        return false;
    }

    /**
     * Appends one item to the receiver's queue; being disabled or inactive returns silently with
     * no onResult call.
     */
    @Override
    public void addToQueue(MediaQueueItem mediaQueueItem, JSONObject customData, final CastManager.OnRemoteCallResult onResult) {

        if (CastManager.Disabled)
            return;

        if (!isActive())
            return;
        try {
            mRemoteMediaPlayer.queueAppendItem(mApiClient, mediaQueueItem, customData)
                    .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                            Status status = mediaChannelResult.getStatus();
                            if (status.isSuccess())
                                onResult.OnSuccess();
                            else
                                onResult.OnError(status);
                        }

                    });
        }
        catch (Throwable ex)
        {
            Logger.Error.Write(ex);
        }
    }

    @Override
    public boolean isPlaying() {


        if (CastManager.Disabled)
            return false;

        // Reads the cached media status, which is null until the receiver has sent one, hence the
        // null check before the state test.
        return isActive() && (mRemoteMediaPlayer.getMediaStatus() != null) && (mRemoteMediaPlayer.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) ;
    }

    @Override
    public long getCurrentPosition() {
        if (CastManager.Disabled)
            return -1;

        // -1 means no usable cast session; otherwise this is the remote player's estimate from its
        // last status plus elapsed time.
        return (!isActive()) ? -1 : mRemoteMediaPlayer.getApproximateStreamPosition();
    }

    @Override
    public double getVolume() {

        if (CastManager.Disabled)
            return 0;

        // Returns 0 only when disabled; otherwise it reads the device volume through mApiClient.
        return Cast.CastApi.getVolume(mApiClient);
    }

    @Override
    public void setVolume(double value) {

        if (CastManager.Disabled)
            return;
        try {
            // Argument, state and I/O failures are swallowed, so a rejected volume change gives
            // the caller no signal.
            Cast.CastApi.setVolume(mApiClient, value);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
        }

    }

    /**
     * True from onConnectionSuspended until the next onConnected, connection failure or
     * endSession.
     */
    @Override
    public boolean isSuspended() {
        return _isSuspended;
    }

    /**
     * Tears the session down: it stops the receiver app, detaches the media channel, drops the
     * player and disconnects. It then calls the queue's StopImpl and publishes castEnded, but only
     * when a connected client existed.
     */
    private void endSession() {
        try {

            if ((mApiClient != null) && mApiClient.isConnected()) {
                try {
                    // The channel is detached while the client is still connected; an IOException
                    // here skips the detach but not the teardown below.
                    Cast.CastApi.stopApplication(mApiClient);
                    if (mRemoteMediaPlayer != null) {
                        Cast.CastApi.removeMessageReceivedCallbacks(
                                mApiClient,
                                mRemoteMediaPlayer.getNamespace());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The player is dropped even if detaching failed, so a new route selection always
                // starts with a fresh player.
                mRemoteMediaPlayer = null;
                mApiClient.disconnect();

                NowPlayingQueue.Current().StopImpl();
                EventBus.QueueEvents().castEnded();
            } else {
                Logger.Error.Write(this, "", "Cast API Client is not allocated");
            }
            // Reset on both branches, so isActive turns false and the next resume sees no client
            // and goes through startSession.
            _isConnected = false;
            _isSuspended = false;
            mApiClient = null;
            mDevice = null;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Runs in finally, so the WiFi lock is released even if the teardown above threw.
            if (_wiFiLock != null) _wiFiLock.dispose();

            _wiFiLock = null;

        }
    }




    /**
     * Starts an asynchronous connect for the device in mDevice, with this object receiving the
     * connection callbacks; the result arrives later in onConnected or onConnectionFailed.
     */
    private void startSession() {


        // Built once and shared by every later session's CastOptions.
        if (mCastListener == null) {
            mCastListener = new Cast.Listener() {

                @Override
                public void onApplicationDisconnected(int errorCode) {
                    // The error code is logged and the whole session ends, so the local queue is
                    // stopped and listeners see castEnded.
                    Logger.Error.Write(new Exception("ENDING CAST APP ON DISCONNECT. ERROR CODE: " + errorCode));
                    endSession();
                }
            };
        }

        Cast.CastOptions.Builder apiOptionsBuilder = new Cast.CastOptions.Builder(mDevice, mCastListener);


        mApiClient = new GoogleApiClient.Builder(_context)
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // connect returns at once; nothing is usable until onConnected sets _isConnected.
        mApiClient.connect();

        // Kept if already held, so repeated session starts share a single lock until endSession.
        if (_wiFiLock == null)
            _wiFiLock = new WiFiLock("Chromecast", _context);
    }

    @Override
    public void resume() {

        try {
            // A surviving client only needs to reconnect; after endSession cleared it, a full new
            // session is started instead.
            if (mApiClient != null)
                mApiClient.connect();
            else
                startSession();
        } catch (Throwable ex) {
            Logger.Error.Write(ex);
        }
    }

    @Override
    public boolean IsHiDefSupported() {
        // True only when a device is known and its capability mask lacks the VIDEO_OUT bit; with
        // no selected device it is false, and with VIDEO_OUT set it is also false.
        return ((mDevice != null) && (mDevice.getCapabilities() & CastDevice.CAPABILITY_VIDEO_OUT) == 0);
    }


    //region Cast Events
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The session is torn down before the user is told; error code 2 gets the message asking
        // for a Play Services update.
        endSession();
        if (connectionResult.getErrorCode() == 2)
            PopText.show(_context, "Cast Connection failed. Please update Google Play Services", Toast.LENGTH_LONG);
        else
            PopText.show(_context, "Cast Connection failed.", Toast.LENGTH_SHORT);

        // Reset here as well because endSession skips its own resets when something throws before
        // them.
        _isSuspended = false;
        _isConnected = false;

    }

    /**
     * Called on the first connect and after each reconnect; which path runs depends on
     * _isSuspended.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The callback is ignored when no client is held.
        if (mApiClient == null) {
            Logger.Error.Write(this, "", "Cast API Client is not allocated");
            return;
        }

        // A reconnect after suspension skips launching; the bundle lets reconnectChannels end the
        // session when the receiver app is no longer running.
        if (_isSuspended) {
            _isSuspended = false;
            _isConnected = true;

            reconnectChannels(bundle);
        } else {

            if (!mApiClient.isConnected()) {

                return;
            }

            // On first connection the receiver app is launched, and _isConnected turns true only
            // on success, so media commands stay rejected until then.
            Cast.CastApi.launchApplication(mApiClient, _appId).setResultCallback(
                    new ResultCallback<Cast.ApplicationConnectionResult>() {
                        @Override
                        public void onResult(Cast.ApplicationConnectionResult result) {
                            final Status status = result.getStatus();
                            if (status.isSuccess()) {
                                _isConnected = true;
                                reconnectChannels(null);

                                EventBus.QueueEvents().castStarted();

                                // A track already playing locally is handed over to the cast. Its
                                // position is captured before abort, then it is played again from
                                // that position once its prepare thread has ended.
                                final TrackPlayer trackPlayer = NowPlayingQueue.Current().get_CurrentTrack();
                                if (trackPlayer != null)
                                {
                                    final int pos = trackPlayer.GetCurrentPosition(false);
                                    trackPlayer.abort("Cast Connected");
                                    // The waits run on a thread of their own, so the thread that
                                    // delivers the result is not blocked; the song is then played
                                    // on the main thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Waits at least 1s after abort, then polls every 1s
                                                // until the prepare thread ends.
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                            }

                                            // An interrupt during polling stops the wait and plays
                                            // at once; an interrupt during the first sleep is
                                            // ignored.
                                            while (trackPlayer.is_PrepareThreadActive())
                                            {
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                    break;
                                                }
                                            }

                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    trackPlayer.Play(_context, true, pos);

                                                    // After the handover the queue's next track is
                                                    // cleared and its state is set for this track.
                                                    NowPlayingQueue.Current().ClearNextTrack();
                                                    NowPlayingQueue.Current().SetState(1, trackPlayer, "Cast Connect");
                                                }
                                            });
                                        }
                                    }).start();

                                }



                            } else {
                                // A failed launch ends the session, which also releases the client
                                // and the WiFi lock.
                                Logger.Error.Write(new Exception("ENDING CAST APP ON FAILED TO CONNECT"));
                                PopText.show(_context, "Cast Connection failed to connect.", Toast.LENGTH_SHORT);
                                endSession();
                            }
                        }
                    });

        }
    }

    /**
     * Registers the remote player as the message receiver for its namespace, so receiver status
     * updates reach onStatusUpdated.
     */
    private void reconnectChannels(Bundle bundle) {
        // When the reconnect bundle reports the receiver app as no longer running, the session is
        // ended instead of reattached.
        if ((bundle != null) &&
                bundle.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {

            endSession();

        } else {
            try {
                // With no remote player this throws NullPointerException, which is caught and
                // printed like an I/O failure.
                Cast.CastApi.setMessageReceivedCallbacks(
                        mApiClient,
                        mRemoteMediaPlayer.getNamespace(),
                        mRemoteMediaPlayer);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Marks the suspension first, so the onConnected that follows the reconnect takes the
        // reattach branch.
        _isSuspended = true;
        try {

            if (mApiClient!=null)
                mApiClient.connect();
            reconnectChannels(null);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }
    //endregion

    //region Media Router Callback

    private class CustomMediaRouterCallback extends MediaRouter.Callback {
        /**
         * The order matters: the player must exist before the channel is attached, and mDevice
         * must be set before startSession builds its options.
         */
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            initRemoteMediaPlayer();
            mDevice = CastDevice.getFromBundle(route.getExtras());
            startSession();
        }

        /**
         * Deselecting a route forgets the device and runs the full teardown in endSession.
         */
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {

            mDevice = null;
            endSession();


        }
    }
    //endregion

    //region Remote Media Player

    private void initRemoteMediaPlayer() {
        // A fresh player is created per route selection; its listener maps receiver playback state
        // onto the local current track.
        mRemoteMediaPlayer = new RemoteMediaPlayer();

        mRemoteMediaPlayer.setOnStatusUpdatedListener(
                new RemoteMediaPlayer.OnStatusUpdatedListener() {
                    @Override
                    public void onStatusUpdated() {
                        MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                        // Stays 0 when the media info has no custom data or no trackId, so a
                        // finished status then matches only a local track whose id is 0.
                        long newTrackId = 0;

                        if (mRemoteMediaPlayer.getMediaInfo() != null &&
                            mRemoteMediaPlayer.getMediaInfo().getCustomData() != null) {
                                JSONObject customData = mRemoteMediaPlayer.getMediaInfo().getCustomData();


                                // A missing or malformed field is printed and skipped; a trackId
                                // read before a failure is kept.
                                if (customData.has("trackId")) {
                                    try {
                                        newTrackId = customData.getLong("trackId");
                                        customData.getString("title");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                        }

                        if (mediaStatus == null) {

                            Logger.Error.Write(this, "", "MediaStatus instance is null.");

                        } else {

                            int status = mediaStatus.getPlayerState();
                            int reason = mediaStatus.getIdleReason();

                            switch (status)
                            {
                                case MediaStatus.PLAYER_STATE_IDLE:
                                    switch (reason)
                                    {
                                        // Completion is forwarded only when the local track is
                                        // playing, is past position 0 and has the finished id. For
                                        // example, receiver trackId 42 against local id 42
                                        // completes it, while a late finish for track 41 is
                                        // ignored.
                                        case MediaStatus.IDLE_REASON_FINISHED:

                                            TrackPlayer trackPlayer = NowPlayingQueue.Current().get_CurrentTrack();
                                            if (trackPlayer != null &&
                                                trackPlayer.IsPlaying() &&
                                                trackPlayer.GetCurrentPosition() > 0 &&
                                                newTrackId == trackPlayer.get_Item().Track.id) {
                                                MusicPlayer musicPlayer = trackPlayer.innerPlayer();

                                                if (musicPlayer!=null)
                                                {
                                                    // The inner player is cast to CastPlayer; any other
                                                    // player type would throw ClassCastException here.
                                                    CastPlayer castPlayer = (CastPlayer) musicPlayer.get_Player();
                                                    if (castPlayer!=null)
                                                        castPlayer.OnComplete();

                                                }
                                            }
                                            break;

                                        // An idle error marks the current local track as died,
                                        // whatever track id the receiver reported.
                                        case MediaStatus.IDLE_REASON_ERROR:
                                            trackPlayer = NowPlayingQueue.Current().get_CurrentTrack();
                                            if (trackPlayer!=null)
                                                trackPlayer.Died();
                                            break;


                                        }
                                    // Any other player state or idle reason is ignored.
                                    break;
                            }
                            }
                        }

                });
    }



    //endregion




}
