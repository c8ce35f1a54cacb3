/*
 * Defines the playback event bus. Each public sender method builds an Intent whose action is one
 * of the constants below, puts its arguments into extras, and hands the Intent to the inherited
 * send. Incoming intents reach onHandleIntent, which matches the action, reads the extras back
 * with fallback defaults and calls the matching empty On* hook; subclasses override those hooks to
 * react. Events about a queued track do not carry the track itself but the queue's current playing
 * position, which the receiver turns back into a TrackPlayer through
 * NowPlayingQueue.Current().Get. Only stateChanged keeps state between calls, and it uses that
 * state to drop repeated notifications.
 */
package com.calrazo.homedj.events;

import android.content.Context;
import android.content.Intent;

import com.calrazo.eventbus.EventBusBase;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;

public class NowPlayingQueueEventBus extends EventBusBase {
    /**
     * Extra key whose value is the now-playing queue's playing position. Senders fill it from
     * getPlayingPosition, and handlers pass it to Get to find the TrackPlayer.
     */
    private static final String PARAM_TRACK_POS = "com.calrazo.homedj.param.track_id";
    /**
     * Extra key holding the Track sent by preview, which the handler reads back with
     * getSerializableExtra.
     */
    private static final String PARAM_SOBJECT = "com.calrazo.homedj.param.sobj";


    public static final String ACTION_STATE_CHANGED = "com.calrazo.homedj.queue.state_changed";
    public static final String ACTION_FAILED = "com.calrazo.homedj.queue.failed";
    public static final String ACTION_POSITION_CHANGED = "com.calrazo.homedj.seek.position_changed";
    public static final String ACTION_TRACK_CHANGED = "com.calrazo.homedj.queue.track_changed";
    public static final String ACTION_QUEUE_POSITION_CHANGED = "com.calrazo.homedj.queue.position_changed";
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.calrazo.homedj.queue.download_complete";
    public static final String ACTION_END_TICK = "com.calrazo.homedj.queue.end_tick";
    public static final String ACTION_MINUTE_TICK = "com.calrazo.homedj.queue.minute_tick";
    public static final String ACTION_MIXED_SONG_ADDED = "com.calrazo.homedj.queue.mix_song_added";
    public static final String ACTION_BUSY = "com.calrazo.homedj.queue.busy";
    public static final String ACTION_LOADING = "com.calrazo.homedj.loading";
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.calrazo.homedj.queue.download_progress";
    public static final String ACTION_PAUSE_BUTTON_EVENTS = "com.calrazo.homedj.queue.queue_block";
    public static final String ACTION_RESUME_BUTTON_EVENTS = "com.calrazo.homedj.queue.queue_unblock";
    public static final String ACTION_REPLAY_GAIN_CHANGED = "com.calrazo.homedj.queue.replaygain_changed";
    public static final String ACTION_PREVIEW = "com.calrazo.homedj.queue.preview";
    public static final String ACTION_PLAYLIST_CHANGED = "com.calrazo.homedj.queue.playlist_changed";
    public static final String ACTION_PLAYLISTITEM_STATUSCHANGED = "com.calrazo.homedj.queue.playlistitem_statuschanged";
    public static final String ACTION_CAPTURE_MEDIA_KEYS = "com.calrazo.homedj.queue.capturemediakeys";
    public static final String ACTION_SET_SLEEP_INTERVAL = "com.calrazo.homedj.queue.setsleepinterval";
    public static final String ACTION_AUDIO_FOCUS = "com.calrazo.homedj.audiofocus";
    public static final String ACTION_QUEUE_CHANGED = "com.calrazo.homedj.queue.queue_changed";
    public static final String ACTION_PLAY_FROM_SEARCH = "com.calrazo.homedj.button.play_from_search";
    public static final String ACTION_CAST_STARTED = "com.calrazo.muzecast.cast_started";
    public static final String ACTION_CAST_ENDED = "com.calrazo.muzecast.cast_ended";

    /**
     * Lists every action constant declared above, 25 in all. onHandleIntent has a branch for each
     * of them, so an action added here also needs a branch there, or receiving it throws.
     */
    public static final String ACTION_ALL[] = {
            ACTION_STATE_CHANGED,
            ACTION_FAILED,
            ACTION_POSITION_CHANGED,
            ACTION_TRACK_CHANGED,
            ACTION_QUEUE_POSITION_CHANGED,
            ACTION_DOWNLOAD_COMPLETE,
            ACTION_END_TICK,
            ACTION_MINUTE_TICK,
            ACTION_MIXED_SONG_ADDED,
            ACTION_BUSY,
            ACTION_PAUSE_BUTTON_EVENTS,
            ACTION_RESUME_BUTTON_EVENTS,
            ACTION_REPLAY_GAIN_CHANGED,
            ACTION_PREVIEW,
            ACTION_PLAYLIST_CHANGED,
            ACTION_PLAYLISTITEM_STATUSCHANGED,
            ACTION_CAPTURE_MEDIA_KEYS,
            ACTION_SET_SLEEP_INTERVAL,
            ACTION_AUDIO_FOCUS,
            ACTION_LOADING,
            ACTION_DOWNLOAD_PROGRESS,
            ACTION_QUEUE_CHANGED,
            ACTION_PLAY_FROM_SEARCH,
            ACTION_CAST_STARTED,
            ACTION_CAST_ENDED
    };


    // Last reported state and track, used to skip repeated state notifications
    private int _lastState = -100;
    /**
     * Starts at 0, while a null track reports id -1, and _lastState starts at -100. The first
     * stateChanged call is therefore sent, unless it passes state -100 with a track whose id is 0.
     */
    private long _lastStateTrackId = 0;

    /**
     * handlerMode and etype are passed unchanged to EventBusBase, which decides what they mean.
     */
    public NowPlayingQueueEventBus(Context context, boolean handlerMode, String etype[])
    {
        super(context, handlerMode, etype);
    }

    /**
     * item travels under the str extra and reaches OnPlayFromSearch as its first argument. If the
     * bool1 extra is missing, the receiving side defaults showPlayer to true.
     */
    public void playFromSearch(String source, String item, boolean showPlayer)
    {
        Intent intent = new Intent(ACTION_PLAY_FROM_SEARCH);
        intent.putExtra("com.calrazo.homedj.param.str", item);
        intent.putExtra("com.calrazo.homedj.param.bool1", showPlayer);
        send(intent);
    }

    /**
     * Sends only when the state or the track id differs from the last pair sent. Example:
     * stateChanged(track id 42, 3) sends and records (3, 42), and an identical second call is
     * dropped. stateChanged(track id 43, 3) sends again because the id changed. A null track
     * counts as id -1 and leaves out the position extra.
     */
    public void stateChanged(TrackPlayer track, int state)
    {
        long id = -1;
        if(track != null)
            id = track.get_Item().Track.id;

        if(_lastState != state || id != _lastStateTrackId) {
            Intent intent = new Intent(ACTION_STATE_CHANGED);
            // The position comes from the queue's current playing position, not from the track
            // argument.
            if(track != null)
                intent.putExtra(PARAM_TRACK_POS, NowPlayingQueue.Current().getPlayingPosition());
            intent.putExtra("com.calrazo.homedj.param.int1", state);

            send(intent);
            // The pair is recorded only after a send, so dropped calls never move the baseline
            // used for comparison.
            _lastState = state;
            _lastStateTrackId = id;
        }
    }

    /**
     * Identifies the track by the queue's playing position at the time of the call. error goes in
     * str and retry in bool1.
     */
    public void failed(TrackPlayer player, String error, boolean retry)
    {
        Intent intent = new Intent(ACTION_FAILED);
        intent.putExtra(PARAM_TRACK_POS, NowPlayingQueue.Current().getPlayingPosition());
        intent.putExtra("com.calrazo.homedj.param.str", error);
        intent.putExtra("com.calrazo.homedj.param.bool1", retry);

        send(intent);
    }

    /**
     * msec and total go into int1 and int2, and the handler defaults both to 0 when missing.
     */
    public void positionChanged(TrackPlayer track, int msec, int total)
    {
        Intent intent = new Intent(ACTION_POSITION_CHANGED);
        intent.putExtra(PARAM_TRACK_POS, NowPlayingQueue.Current().getPlayingPosition());
        intent.putExtra("com.calrazo.homedj.param.int1", msec);
        intent.putExtra("com.calrazo.homedj.param.int2", total);
        send(intent);
    }

    /**
     * Carries plain integers and needs no queue lookup, so its handler runs even when no queue is
     * current.
     */
    public void queuePositionChanged(int position, int total)
    {
        Intent intent = new Intent(ACTION_QUEUE_POSITION_CHANGED);
        intent.putExtra("com.calrazo.homedj.param.int1", position);
        intent.putExtra("com.calrazo.homedj.param.int2", total);
        send(intent);
    }

    /**
     * With a null track the position extra is left out. The handler reads that as -1 and calls
     * OnTrackChanged(null).
     */
    public void trackChanged(TrackPlayer track)
    {
        Intent intent = new Intent(ACTION_TRACK_CHANGED);
        if(track != null)
            intent.putExtra(PARAM_TRACK_POS, NowPlayingQueue.Current().getPlayingPosition());

        send(intent);
    }

    public void downloadComplete(TrackPlayer track)
    {
        Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
        intent.putExtra(PARAM_TRACK_POS, NowPlayingQueue.Current().getPlayingPosition());
        send(intent);
    }

    /**
     * added, removed and user map to int1, bool1 and bool2. Missing extras decode as 0, false and
     * false.
     */
    public void mixedSongsAdded(int added, boolean removed, boolean user)
    {
        Intent intent = new Intent(ACTION_MIXED_SONG_ADDED);
        intent.putExtra("com.calrazo.homedj.param.int1", added);
        intent.putExtra("com.calrazo.homedj.param.bool1", removed);
        intent.putExtra("com.calrazo.homedj.param.bool2", user);
        send(intent);
    }

    /**
     * The busy flag goes in bool1 next to the playing position, and the handler defaults it to
     * false.
     */
    public void busy(TrackPlayer track, boolean busy)
    {
        Intent intent = new Intent(ACTION_BUSY);
        intent.putExtra(PARAM_TRACK_POS, NowPlayingQueue.Current().getPlayingPosition());
        intent.putExtra("com.calrazo.homedj.param.bool1", busy);
        send(intent);
    }

    /**
     * title goes in str and message in str2. The handler delivers them only while a queue is
     * current.
     */
    public void loading(boolean loading, String title, String message)
    {
        Intent intent = new Intent(ACTION_LOADING);
        intent.putExtra("com.calrazo.homedj.param.bool1", loading);
        intent.putExtra("com.calrazo.homedj.param.str", title);
        intent.putExtra("com.calrazo.homedj.param.str2", message);
        send(intent);
    }

    public void downloadProgress(TrackPlayer track)
    {
        Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
        intent.putExtra(PARAM_TRACK_POS, NowPlayingQueue.Current().getPlayingPosition());
        send(intent);
    }

    public void endingMonitorTick(TrackPlayer track)
    {
        Intent intent = new Intent(ACTION_END_TICK);
        intent.putExtra(PARAM_TRACK_POS, NowPlayingQueue.Current().getPlayingPosition());
        send(intent);
    }

    public void oneMinuteTick()
    {
        Intent intent = new Intent(ACTION_MINUTE_TICK);
        send(intent);
    }

    public void pauseButtonEvents() {
        Intent intent = new Intent(ACTION_PAUSE_BUTTON_EVENTS);
        send(intent);
    }

    /**
     * receiveVolume is stored in bool1 and arrives as the only argument of OnResumeButtonEvents,
     * defaulting to false.
     */
    public void resumeButtonEvents(boolean receiveVolume) {
        Intent intent = new Intent(ACTION_RESUME_BUTTON_EVENTS);
        intent.putExtra("com.calrazo.homedj.param.bool1", receiveVolume);

        send(intent);

    }

    public void replaygainChanged(boolean enabled) {
        Intent intent = new Intent(ACTION_REPLAY_GAIN_CHANGED);
        intent.putExtra("com.calrazo.homedj.param.bool1", enabled);
        send(intent);
    }

    /**
     * The track is put as an extra under PARAM_SOBJECT. The handler reads it with
     * getSerializableExtra and casts it to Track.
     */
    public void preview(Track track)
    {
        Intent intent = new Intent(ACTION_PREVIEW);
        intent.putExtra(PARAM_SOBJECT, track);
        send(intent);
    }

    /**
     * id is stored as a long under the int1 key, so the handler must read it with getLongExtra.
     * getIntExtra would return its default for a long value.
     */
    public void playlistChanged(long id) {
        Intent intent = new Intent(ACTION_PLAYLIST_CHANGED);
        intent.putExtra("com.calrazo.homedj.param.int1", id);
        send(intent);
    }

    public void statusChanged() {
        Intent intent = new Intent(ACTION_PLAYLISTITEM_STATUSCHANGED);
        send(intent);
    }

    public void captureMediaKeys()
    {
        Intent intent = new Intent(ACTION_CAPTURE_MEDIA_KEYS);
        send(intent);
    }

    /**
     * interval travels in int1, and a missing value decodes as -1.
     */
    public void setSleepTimer(int interval) {
        Intent intent = new Intent(ACTION_SET_SLEEP_INTERVAL);
        intent.putExtra("com.calrazo.homedj.param.int1", interval);
        send(intent);
    }

    /**
     * Acquiring and releasing focus share ACTION_AUDIO_FOCUS and differ only in bool1: true here,
     * false in releaseAudioFocus. The handler defaults to true when the extra is missing.
     */
    public void aquireAudioFocus() {
        Intent intent = new Intent(ACTION_AUDIO_FOCUS);
        intent.putExtra("com.calrazo.homedj.param.bool1", true);
        send(intent);
    }

    public void releaseAudioFocus() {
        Intent intent = new Intent(ACTION_AUDIO_FOCUS);
        intent.putExtra("com.calrazo.homedj.param.bool1", false);
        send(intent);
    }

    public void queueChanged() {
        Intent intent = new Intent(ACTION_QUEUE_CHANGED);
        send(intent);
    }

    public void castStarted() {
        Intent intent = new Intent(ACTION_CAST_STARTED);
        send(intent);
    }

    public void castEnded() {
        Intent intent = new Intent(ACTION_CAST_ENDED);
        send(intent);
    }

    /**
     * Empty hooks, one per action, called from onHandleIntent; subclasses override the ones they
     * need. Hooks for queue events receive the TrackPlayer that Get returns for the position that
     * was sent.
     */
    protected void OnStateChanged(TrackPlayer track, int state) { }
    protected void OnFailed(TrackPlayer track, String error, boolean retry) { }
    protected void OnPositionChanged(TrackPlayer track, int position, int total) { }
    protected void OnQueuePositionChanged(int position, int total) { }
    protected void OnTrackChanged(TrackPlayer track) { }
    protected void OnDownloadComplete(TrackPlayer track) { }
    protected void OnMixedSongsAdded(int added, boolean removed, boolean user) { }
    protected void OnBusy(TrackPlayer track, boolean busy) { }
    protected void OnDownloadProgress(TrackPlayer track) { }
    protected void OnEndingMonitorTick(TrackPlayer track) { }
    protected void OnOneMinuteTick() { }
    protected void OnPauseButtonEvents() { }
    protected void OnResumeButtonEvents(boolean pause) { }
    protected void OnReplayGainChanged(boolean enabled) { }
    protected void OnPreview(Track track) { }
    protected void OnPlaylistChanged(long id) { }
    protected void OnPlaylistItemStatusChanged() { }
    protected void OnCaptureMediaKeys() { }
    protected void OnSetSleepInterval(int sleepIntervalInMinute) { }
    protected void OnAudioFocusChanged(boolean aquire) { }
    protected void OnLoading(boolean loading, String source, String message) { }
    protected void OnQueueChanged() { }
    protected void OnCastStarted() { }
    protected void OnCastEnded() { }
    protected void OnPlayFromSearch(String source, boolean showPlayer) { }

    /**
     * Dispatches on the action string through an if-else chain. Every branch that looks up a
     * track, and the loading branch, does nothing when NowPlayingQueue.Current() is null, so those
     * events are dropped silently while no queue exists. Any action without a branch reaches the
     * final else and throws a RuntimeException.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();
        if(ACTION_STATE_CHANGED.equals(action))
        {
            if(NowPlayingQueue.Current() != null) {
                // A missing position extra falls back to index 0, and a missing state falls back
                // to 2.
                TrackPlayer track = NowPlayingQueue.Current().Get(intent.getIntExtra(PARAM_TRACK_POS, 0));
                int state = intent.getIntExtra("com.calrazo.homedj.param.int1", 2);
                OnStateChanged(track, state);
            }
        }
        else if(ACTION_REPLAY_GAIN_CHANGED.equals(action))
        {
            OnReplayGainChanged(intent.getBooleanExtra("com.calrazo.homedj.param.bool1", false));
        }
        else if(ACTION_PLAY_FROM_SEARCH.equals(action))
        {
            // This reads the item that playFromSearch placed in the str extra.
            String source = intent.getStringExtra("com.calrazo.homedj.param.str");
            boolean showPlayer = intent.getBooleanExtra("com.calrazo.homedj.param.bool1", true);
            OnPlayFromSearch(source, showPlayer);
        }
        else if(ACTION_PAUSE_BUTTON_EVENTS.equals(action)) {
            OnPauseButtonEvents();
        }
        else if(ACTION_RESUME_BUTTON_EVENTS.equals(action)) {
            OnResumeButtonEvents(intent.getBooleanExtra("com.calrazo.homedj.param.bool1", false));
        }
        else if(ACTION_AUDIO_FOCUS.equals(action)) {
            OnAudioFocusChanged(intent.getBooleanExtra("com.calrazo.homedj.param.bool1", true));
        }
        else if(ACTION_FAILED.equals(action))
        {
            if(NowPlayingQueue.Current() != null) {
                TrackPlayer track = NowPlayingQueue.Current().Get(intent.getIntExtra(PARAM_TRACK_POS, 0));
                String error = intent.getStringExtra("com.calrazo.homedj.param.str");
                boolean retry = intent.getBooleanExtra("com.calrazo.homedj.param.bool1", false);
                OnFailed(track, error, retry);
            }
        }
        else if(ACTION_POSITION_CHANGED.equals(action))
        {
            if(NowPlayingQueue.Current() != null) {
                TrackPlayer track = NowPlayingQueue.Current().Get(intent.getIntExtra(PARAM_TRACK_POS, 0));
                int msec = intent.getIntExtra("com.calrazo.homedj.param.int1", 0);
                int total = intent.getIntExtra("com.calrazo.homedj.param.int2", 0);
                OnPositionChanged(track, msec, total);
            }
        }
        else if(ACTION_TRACK_CHANGED.equals(action))
        {
            if(NowPlayingQueue.Current() != null) {
                // The default here is -1 rather than 0, which matches trackChanged leaving the
                // extra out for a null track.
                int pos = intent.getIntExtra(PARAM_TRACK_POS, -1);
                if (pos < 0)
                    OnTrackChanged(null);
                else
                    OnTrackChanged(NowPlayingQueue.Current().Get(pos));
            }
        }
        else if(ACTION_DOWNLOAD_COMPLETE.equals(action))
        {
            if(NowPlayingQueue.Current() != null) {
                TrackPlayer track = NowPlayingQueue.Current().Get(intent.getIntExtra(PARAM_TRACK_POS, 0));
                OnDownloadComplete(track);
            }
        }
        else if(ACTION_END_TICK.equals(action))
        {
            if(NowPlayingQueue.Current() != null) {
                TrackPlayer track = NowPlayingQueue.Current().Get(intent.getIntExtra(PARAM_TRACK_POS, 0));
                OnEndingMonitorTick(track);
            }
        }
        else if(ACTION_MINUTE_TICK.equals(action))
        {
            OnOneMinuteTick();
        }
        else if(ACTION_MIXED_SONG_ADDED.equals(action))
        {
            int added = intent.getIntExtra("com.calrazo.homedj.param.int1", 0);
            boolean removed = intent.getBooleanExtra("com.calrazo.homedj.param.bool1", false);
            boolean user = intent.getBooleanExtra("com.calrazo.homedj.param.bool2", false);
            OnMixedSongsAdded(added, removed, user);
        }
        else if(ACTION_BUSY.equals(action))
        {
            if(NowPlayingQueue.Current() != null) {
                TrackPlayer track = NowPlayingQueue.Current().Get(intent.getIntExtra(PARAM_TRACK_POS, 0));
                boolean busy = intent.getBooleanExtra("com.calrazo.homedj.param.bool1", false);
                OnBusy(track, busy);
            }
        }
        else if(ACTION_LOADING.equals(action))
        {
            // Requires a current queue, although none of the values passed on come from the queue.
            if(NowPlayingQueue.Current() != null) {
                boolean loading = intent.getBooleanExtra("com.calrazo.homedj.param.bool1", false);
                String source = intent.getStringExtra("com.calrazo.homedj.param.str");
                String message = intent.getStringExtra("com.calrazo.homedj.param.str2");
                OnLoading(loading, source, message);
            }
        }
        else if(ACTION_DOWNLOAD_PROGRESS.equals(action))
        {
            if(NowPlayingQueue.Current() != null) {
                TrackPlayer track = NowPlayingQueue.Current().Get(intent.getIntExtra(PARAM_TRACK_POS, 0));
                OnDownloadProgress(track);
            }
        }
        else if(ACTION_PREVIEW.equals(action))
        {
            // The cast assumes the serialized extra is a Track; a missing extra yields null.
            OnPreview((Track)intent.getSerializableExtra(PARAM_SOBJECT));
        }
        else if(ACTION_PLAYLIST_CHANGED.equals(action))
        {
            // Read as a long to match the long that playlistChanged puts under int1.
            OnPlaylistChanged(intent.getLongExtra("com.calrazo.homedj.param.int1", 0));
        }
        else if(ACTION_PLAYLISTITEM_STATUSCHANGED.equals(action))
        {
            OnPlaylistItemStatusChanged();
        }
        else if(ACTION_CAPTURE_MEDIA_KEYS.equals(action))
        {
            OnCaptureMediaKeys();
        }
        else if(ACTION_QUEUE_POSITION_CHANGED.equals(action))
        {
            OnQueuePositionChanged(intent.getIntExtra("com.calrazo.homedj.param.int1", 0), intent.getIntExtra("com.calrazo.homedj.param.int2", 0));
        }
        else if(ACTION_SET_SLEEP_INTERVAL.equals(action)) {
            // Yields -1 when the interval extra is missing.
            OnSetSleepInterval(intent.getIntExtra("com.calrazo.homedj.param.int1", -1));

        }
        else if(ACTION_CAST_STARTED.equals(action)) {
            OnCastStarted();
        }
        else if(ACTION_CAST_ENDED.equals(action)) {
            OnCastEnded();
        }
        else if(ACTION_QUEUE_CHANGED.equals(action)) {
            OnQueueChanged();
        }
        else
            throw new RuntimeException(action + " not implemented");
    }
}
