package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.calrazo.BackgroundThread;
import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.ThreadWith2Parameters;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.ShuffledTrack;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.eq.EqConfig;
import com.calrazo.homedj.eq.IEqualizer;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;
import com.calrazo.ui.PopText;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi")
public class NowPlayingQueue implements IDisposable {
    public static Object _lock = new Object();

    private MyHandler _handler = null;
    // 1 = playing, 2 = paused
    private static int _state = 2;

    private List<TrackPlayer> _currentQueue;
    private Playlist _playList;
    private int _playingPosition;
    private boolean _buttonsBlocked;

    private Context _context;
    private Thread _backgroundPlaylistLoaderThread;
    public boolean IsBusy;

    private TrackPlayer _nextTrackPrepare;
    public boolean Crossfading;

    private EqConfig _eqConfig;
    private Timer _updatePlaulistFromQueueTimer;
    private CheckBox _dislikeArtistCheck = null;
    private CheckBox _dislikeGenreCheck = null;
    LongTask<Integer, String, Integer> _repeatTask;

    private class PlayPlaylistArgs {
        public Playlist playlist;
        public int startIndex;
        public boolean shuffle;
        public int seekTo;
        public boolean showPlayer;
    }

    void Stop(String reason) {
        // Does nothing while buttons are blocked; the repeat task is left running too.
        if (!_buttonsBlocked) {
            TrackPlayer player = get_CurrentTrack();
            if (player != null) {
                try {
                    // The bookmark is saved before the pause so the position is taken from the
                    // playing player. A failed save is logged and does not stop the pause.
                    if (Playlist() != null)
                        Playlist().updateBookmark(player.get_Item().Track.id, player.GetCurrentPosition());
                } catch (Throwable e) {
                    Logger.Error.Write(e);
                }
                player.Pause();
                SetState(2, player, reason + "->Stop");
            }

            if(_repeatTask != null) {
                _repeatTask.cancel(true);
                _repeatTask = null;
            }
        }
    }

    public void Pause(boolean updateState) {
        stopCheckConnectionThread();

        TrackPlayer current = get_CurrentTrack();
        if (current != null) {
            // The position is saved before pausing so playback can resume at the same spot.
            Preferences.Current().SetLastPlaybackPosition(current.get_Item().Track.id, current.GetCurrentPosition());
        }

        if(_repeatTask != null) {
            _repeatTask.cancel(true);
            _repeatTask = null;
        }

        // While crossfading, two players are active. A pause that does not update the state pauses
        // both directly. A pause that does update the state is ignored, so the fade can finish.
        if (!Crossfading) {
            PauseImpl(updateState);
        } else {
            if (!updateState) {
                try {
                    TrackPlayer fadeoutPlayer = get_CurrentTrack();
                    fadeoutPlayer.Pause();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    if (_nextTrackPrepare != null && _nextTrackPrepare.isPrepared() && _nextTrackPrepare.IsPlaying()) {
                        _nextTrackPrepare.Pause();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            Logger.V.Write(this, "", "Crossfading. PAUSE IGNORED.");
        }
    }

    public void SetState(int state, TrackPlayer player, String who) {
        // Audio focus is taken on 1 (playing) and given up on 2 (paused). Listeners hear only real
        // changes, so repeated calls with the same state do nothing.
        if (_state != state) {
            _state = state;

            if(_state == 1)
                AudioFocus.Current().acquire();
            else if(_state == 2)
                AudioFocus.Current().release();
            // Send notification to update UI
            EventBus.QueueEvents().stateChanged(player, state);
        }
    }
    void PauseImpl(boolean updateState) {
        TrackPlayer track = get_CurrentTrack();
        if (track != null) {
            // A player that is not playing is left alone and the state stays as it was, so the
            // bookmark is not overwritten.
            if (!track.IsPlaying()) {
                if (Logger.D.IsEnabled)
                    Logger.D.Write(this, "", "Track " + track.get_Item().Track.n + " is not playing. Pause ignored.");
                return;
            }
            try {
                if (Playlist() != null)
                    Playlist().updateBookmark(track.get_Item().Track.id, track.GetCurrentPosition());
            } catch (Throwable e) {
                Logger.Error.Write(e);
            }
            track.Pause();
        }

        // Callers pass false when they will set the state themselves, such as during a crossfade.
        if (updateState) {
            SetState(2, track, "Pause");
        }
    }

    public int GetState() {
        return _state;
    }

    public boolean IsPlaying() {
        return _state == 1;
    }

    public void move(int from, int to) {
        if(from == to)
            return;

        // The prepared next track must be dropped if it or the playing item is moved, because a
        // move around the playing index can change which item comes next.
        if(_nextTrackPrepare != null &&
                (Queue().get(from) == _nextTrackPrepare || Queue().get(to) == _nextTrackPrepare || from==_playingPosition || to == _playingPosition))
            ClearNextTrack();

        TrackPlayer item = Queue().get(from);
        Queue().remove(item);
        Queue().add(to, item);
        int pos = _playingPosition;
        // Playing index after moving one item: a move wholly on one side of it leaves it alone,
        // moving the playing item takes it to "to", removing from before shifts it down, inserting
        // at or before shifts it up. Example: playing 5, move 2 to 7 gives 4; move 8 to 3 gives 6.
        if((from > pos && to > pos) || (from < pos && to < pos)) {
        } else if( from == pos) {
            pos = to;
        } else if( from < pos) {
            pos--;
        } else if(to <= pos) {
            pos++;
        }

        if(_playingPosition != pos) {
            _playingPosition = pos;
            EventBus.QueueEvents().queuePositionChanged(_playingPosition, Queue().size());
        }

        updatePlaylistFromQueueDelayed();
    }
    public void delete(int index) {
        // Deleting the playing item first advances playback, so the queue is never left playing an
        // item that is no longer in it.
        if(index == _playingPosition) {
            PlayNextTrackImpl();
        } else if(_nextTrackPrepare != null && Queue().get(index) == _nextTrackPrepare) {
            ClearNextTrack();
        }

        Queue().remove(index);
        // Removing at or before the playing index shifts the playing item down by one so the index
        // still points at it. When the playing item itself is deleted, the call above has already
        // moved playback on before the removal.
        if(index <= _playingPosition) {
            _playingPosition--;

            EventBus.QueueEvents().queuePositionChanged(_playingPosition, Queue().size());
        }
        updatePlaylistFromQueueDelayed();
    }
    /**
     * Debounces queue edits: each move or delete cancels the pending timer and starts a new 3
     * second one. A burst of edits therefore writes the playlist back only once, 3 seconds after
     * the last edit.
     */
    private void updatePlaylistFromQueueDelayed() {
        if(_updatePlaulistFromQueueTimer != null) {
            try { _updatePlaulistFromQueueTimer.cancel(); } catch(Throwable t) {};
            try {_updatePlaulistFromQueueTimer.purge();} catch (Throwable t) {};
            _updatePlaulistFromQueueTimer = null;
        }

        _updatePlaulistFromQueueTimer = new Timer();
        _updatePlaulistFromQueueTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    updatePlaylistFromQueue();
                } catch (Throwable t) {

                } finally {
                    // Clearing the field lets the next edit skip cancelling a timer that has
                    // already fired.
                    _updatePlaulistFromQueueTimer = null;
                }
            }
        }, 3000);
    }

    public EqConfig get_EqConfig() {
        if(_eqConfig == null)
            _eqConfig = EqConfig.load();
        return _eqConfig;
    }

    void onHeadsetConnected(boolean connected) {
        // The EQ config is cleared on headset change so the next get_EqConfig reloads it for the
        // new output.
        _eqConfig = null;
        InteractionLogging.Action(NowPlayingQueue.class, "Event", "onHeadsetConnected", connected);
        if (connected) {
            if (Preferences.Current().AutoPlayHeadset()) {
                // Pauses with a state update first, so the play event that follows causes a real
                // state change.
                Pause(true);
                EventBus.MediaButtonEvents().play();
            }
            else
            {
                EventBus.MediaButtonEvents().pause("onHeadsetConnected", true);
            }
        }
    }

    public void applyEq(final EqConfig cfg, final int mode) {
        TrackPlayer player = get_CurrentTrack();
        if(player != null && player.innerPlayer() != null) {
            IEqualizer eq = player.innerPlayer().get_Eq();
            if (eq != null)
                eq.apply(cfg, mode);
        } else {
            Logger.Warn.Write(this, "", "CURRENT PLAYER NOT FOUND TO EQUALIZE");
        }
    }

    public boolean useAudioMixForEffects() {
        return Preferences.Current().IsSoundFXDisabled();
    }

    public void thumbUp(TrackPlayer _player, final LongTask.OnLongTaskComplete<Integer> onCompleteListener) {
        TrackPlayer player = _player;
        if (player == null)
            player = get_CurrentTrack();

        if (player != null) {
            final PlaylistItem track = player.get_Item();

            // The server is told about the like right away; the local status change runs on a
            // background task.
            TrackService.ThumbUp(player.get_Item().Track.id);

            // A track with status -1 or lower goes to 0 (neutral) instead of straight to liked.
            // Only a track that reaches 1 asks the mix for more like it.
            final int status = track.GetStatus() <= -1 ? 0 : 1;

            LongTask<PlaylistItem, Object, Integer> longTask = new LongTask<PlaylistItem, Object, Integer>("I Like it...") {
                @Override
                protected Integer DoWork(PlaylistItem... params) throws ServerDataRequestException {
                    PlaylistItem track = params[0];
                    track.SetStatus(status, Playlist(), true);
                    if (IsMix() && track.GetStatus() == 1) {
                        MixMoreLikes(track);
                    }
                    return 0;
                }

                @Override
                protected void Completed(Integer result) {
                }
            };
            if (onCompleteListener != null)
                longTask.setOnCompleteListener(onCompleteListener);
            longTask.Start(track);
        }
    }

    @SuppressLint("InflateParams")
    public void thumbDown(final Context context, final TrackPlayer player, final LongTask.OnLongTaskComplete<Integer> onCompleteListener) {
        // Without a context no dialog can be shown, so the song alone is disliked, with no artist
        // or genre.
        if (context == null) {
            DoNotLikeCurrentSong(player, true, false, false, onCompleteListener);
        } else {
            AlertDialog dlg = DialogUtility.getDialogBuilder(context).create();
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate the Layout
            View checks = vi.inflate(R.layout.dislike_checkboxes, null);
            _dislikeArtistCheck = (CheckBox)checks.findViewById(R.id._block_artist_check);
            _dislikeGenreCheck = (CheckBox)checks.findViewById(R.id._block_genre_check);

            if (IsMix() && Playlist() != null) {
                // The artist option is hidden when the track's artist is the mix's own artist.
                if(Playlist().ArtistName().equals(player.get_Item().Track.ArtistName())) {
                    _dislikeArtistCheck.setVisibility(View.GONE);
                }
                else {
                    _dislikeArtistCheck.setVisibility(View.VISIBLE);
                    _dislikeArtistCheck.setText(String.format("Thumb down '%s' artist from mix.", player.get_Item().Track.ArtistName()));
                }

                // The genre option shows only for a non-empty genre that differs from the mix
                // genre.
                if(!Playlist().Genre().equals(player.get_Item().Track.Genre()) && !TextUtils.isEmpty(player.get_Item().Track.Genre())){
                    _dislikeGenreCheck.setVisibility(View.VISIBLE);
                    _dislikeGenreCheck.setText(String.format("Thumb down '%s' genre from mix.", player.get_Item().Track.Genre()));
                }
                else
                    _dislikeGenreCheck.setVisibility(View.GONE);

                if(_dislikeGenreCheck.isEnabled() || _dislikeArtistCheck.isEnabled()) {
                    checks.setVisibility(View.VISIBLE);
                    dlg.setView(checks);
                } else
                    checks.setVisibility(View.GONE);

            }
            dlg.setMessage(String.format("Thumb down '%s' song from playlist." + StringUtil.CRLF2, player.get_Item().Track.n));
            dlg.setTitle("Block from Playlist");
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    boolean dislikeArtist = _dislikeArtistCheck.isChecked();
                    boolean dislikeGenre = _dislikeGenreCheck.isChecked();

                    DoNotLikeCurrentSong(player, true, dislikeArtist, dislikeGenre, onCompleteListener);
                    PopText.show(_context, "Do not like it!", Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
                }
            });

            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // When neither option is visible the dislike is applied right away, without asking.
            if (_dislikeGenreCheck.getVisibility() != View.VISIBLE && _dislikeArtistCheck.getVisibility() != View.VISIBLE){
                DoNotLikeCurrentSong(player, true, false, false, onCompleteListener);
                PopText.show(_context, "Do not like it!", Toast.LENGTH_SHORT).show();
            }
            else
                dlg.show();
        }
    }

    private static class MyHandler extends Handler {
    }

    public interface OnGetTracks<T> {
        Track[] onGet(T args, int startPos) throws ServerDataRequestException, InvalidOperationInOfflineModeException;
    }

    class BackgrounLoadThread<T> extends ThreadWith2Parameters<Playlist, T> {
        private OnGetTracks<T> _getTracksListener;
        public BackgrounLoadThread(String name, Playlist playlist, T param, OnGetTracks<T> onGetTracks) {
            super(name, playlist, param);
            _getTracksListener = onGetTracks;
        }

        @Override
        protected void OnRun(Playlist playlist, T param) {
            IsBusy = true;
            try {
                // Checked against the live playlist, so a loader started for a playlist that has
                // since been replaced exits without touching the new queue.
                if(_playList == null)
                    return;

                if(_playList.Id() != playlist.Id())
                    return;

                Track[] nextTracks;
                // New items get ids counting up from the largest id already in the playlist, so
                // they never collide with existing items.
                long nextPos = playlist.getMaxItemId(null);

                // The first 50 tracks are loaded elsewhere, so paging starts at offset 50 and goes
                // up by 50 until the server returns an empty page or MAX_LOAD_ALL_COUNT is
                // reached.
                int startPos = 50;
                int maxPos = MyApp.MAX_LOAD_ALL_COUNT();
                try {
                    boolean wasMax = false;
                    nextTracks = _getTracksListener.onGet(param, startPos);
                    while (nextTracks != null && nextTracks.length > 0 && startPos < maxPos) { // Відбираємо сонги з сайту, поки є нові і ліміт не перевищено
                        if (isInterrupted())
                            return;
                        Thread.sleep(250); // Це воно, таки потрібнно
                        if (isInterrupted())
                            return;
                        // The queue is also changed by other threads, so each page is appended
                        // under the shared lock.
                        synchronized (_lock) {
                            for (Track track: nextTracks) {
                                ++nextPos;
                                PlaylistItem plItem = new PlaylistItem();

                                plItem.PlaylistId = playlist.Id();
                                plItem.PlaylistItemId = nextPos;
                                plItem.Status = 0;
                                plItem.Track = track;

                                final TrackPlayer player = new TrackPlayer(plItem);

                                if (isInterrupted())
                                    return;
                                // AddToQueue refuses once the queue is full. Loading stops for
                                // good here rather than asking for more pages.
                                if (!AddToQueue(-1, player)) {
                                    wasMax = true;
                                    showToastMaxPlaylistSizeReached();
                                    break;
                                }
                            }
                        }
                        // Message 21 tells the UI thread that a page was added to the queue.
                        _handler.obtainMessage(21).sendToTarget();

                        if(wasMax) // Поточний пейлист заповнений. Вихід! Якщо не заповнений, бо просто плейлист останній або кількість треків не кратна 50, то загрузимо їх на наступному кругу, коли буде пустий список.
                            return;

                        startPos += 50;
                        if (isInterrupted())
                            return;

                        nextTracks = _getTracksListener.onGet(param, startPos);
                    }
                } catch (InterruptedException ie) {
                } catch (Throwable e) {
                    Logger.Error.Write(e);
                }
            } finally {
                // The playlist is written back from the queue only when loading was not cancelled,
                // so an interrupted load does not save a partial queue.
                if (!isInterrupted() )
                    updatePlaylistFromQueue();

                // These are reset even on early return, so a new loader can start and IsBusy never
                // stays set.
                _backgroundPlaylistLoaderThread = null;
                IsBusy = false;
            }
        }
    }

    class BackgrounShuffleAllThread<T> extends ThreadWith2Parameters<Playlist, T> {
        private OnGetTracks<T> _getTracksListener;
        public BackgrounShuffleAllThread(String name, Playlist playlist, T param, OnGetTracks<T> onGetTracks) {
            super(name, playlist, param);
            _getTracksListener = onGetTracks;
        }

        @Override
        protected void OnRun(Playlist playlist, T param) {
            IsBusy = true;
            try {
                if(_playList == null)
                    return;

                if(_playList.Id() != playlist.Id())
                    return;

                Track[] nextTracks;
                // Shuffle paging starts at the playlist's MixVariety value, not at 50, and then
                // goes up by 50 per page.
                int startPos = playlist.MixVariety();

                try {
                    boolean wasMax = false;
                    nextTracks = _getTracksListener.onGet(param, startPos);
                    while (nextTracks != null && nextTracks.length > 0) {
                        if (isInterrupted())
                            return;
                        Thread.sleep(250); // Це воно, таки потрібнно
                        if (isInterrupted())
                            return;
                        synchronized (_lock) {
                            for (Track track: nextTracks) {
                                // In this loader every returned track is a ShuffledTrack; its
                                // position and status become the item's id and status.
                                ShuffledTrack st = (ShuffledTrack) track;
                                PlaylistItem plItem = new PlaylistItem();

                                plItem.PlaylistId = playlist.Id();
                                plItem.PlaylistItemId = st.Pos;
                                plItem.Status = st.Status;
                                plItem.Track = track;

                                final TrackPlayer player = new TrackPlayer(plItem);

                                if (isInterrupted())
                                    return;
                                _currentQueue.add(player);
                                // A hard cap of 500 queue items. The cap is checked after the add,
                                // so the queue stops at exactly 500.
                                if (_currentQueue.size() >= 500) {
                                    wasMax = true;
                                    break;
                                }
                            }
                        }

                        if(wasMax) // Поточний пейлист заповнений. Вихід! Якщо не заповнений, бо просто плейлист останній або кількість треків не кратна 50, то загрузимо їх на наступному кругу, коли буде пустий список.
                            return;

                        startPos += 50;
                        if (isInterrupted())
                            return;

                        nextTracks = _getTracksListener.onGet(param, startPos);
                    }
                } catch (InterruptedException ie) {
                } catch (Throwable e) {
                    Logger.Error.Write(e);
                }
            } finally {
                if (!isInterrupted())
                    updatePlaylistFromQueue(false);

                _backgroundPlaylistLoaderThread = null;
                IsBusy = false;
            }
        }
    }

    private class CheckConnectionThread extends BackgroundThread {
        public CheckConnectionThread() {
            super("Check connection on error");
        }

        @Override
        protected void OnRun() {
            try {
                // 60 attempts of 5 seconds each gives 5 minutes of waiting at most before playback
                // is stopped.
                int maxAttampts = 60;
                boolean wasInterrupted = false;
                while (!WCFClient.isInternetAvailable()) {
                    Logger.Error.Write(this, "", "No Internet connection detected. Waiting for internet...");
                    try {
                        Thread.sleep(5 * 1000);
                        --maxAttampts;
                        if (maxAttampts > 0)
                            continue;
                    } catch (InterruptedException ie) {
                        // An interrupt ends the wait and is treated like a connection that never
                        // came back, so playback stops.
                        wasInterrupted = true;
                    }
                    break;
                }
                if (wasInterrupted || !WCFClient.isInternetAvailable()) {
                    Stop("CheckConnectionThread");
                    // Message 2 carries text for the UI to show to the user.
                    _handler.obtainMessage(2, "Internet Connection was not restored after 3 minutes of waiting. Playback is stopped.").sendToTarget();
                } else {
                    InteractionLogging.Action(NowPlayingQueue.class, "CheckConnectionThread", "StartPlay", maxAttampts);
                    Play();
                    _handler.obtainMessage(2, "Internet Connection was restored. Playback restarted.").sendToTarget();
                }
            } catch (Throwable e) {
                Logger.Error.Write(e);
            }
        }
    }
}
