package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.TrackNotMixableException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.FolderItem;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.RandomTrackInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.cast.CastManager;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.ui.CreateMixActivity;
import com.calrazo.homedj.ui.ServiceBoundFragmentActivity;
import com.calrazo.homedj.wcf.AuthService;
import com.calrazo.homedj.wcf.FolderService;
import com.calrazo.homedj.wcf.TrackService;

@SuppressLint("InlinedApi")
public class NowPlayingQueue implements IDisposable {

    private static Object _updateLock = new Object();

    private Playlist _playList;

    public boolean Crossfading;
    public boolean IsBusy;
    private boolean _buttonsBlocked;
    private TrackPlayer _currentTrack;
    private MyHandler _handler = null;



    private void PlayNextTrackImpl() {
        boolean allowStartTimer = true;
        stopCheckConnectionThread();
        try {
            StopTimer("PlayNextTrackImpl");

            Crossfading = false;

            // A negative index means the queue has no next track under the current repeat mode, so
            // playback stops and the timer stays off.
            int newQueueindex = GetNextIndex();
            if (newQueueindex < 0) {
                allowStartTimer = false;
                Stop("PlayNextTrackImpl");
                return;
            }

            TrackPlayer oldPlayer = get_CurrentTrack();

            // Crossfade applies only while the old track is actually playing, and never for
            // gapless playback or while casting. Otherwise the old player is paused, if it was
            // prepared, and then aborted at once.
            if (oldPlayer != null) {
                if (oldPlayer.isPrepared() && oldPlayer.IsPlaying()
                        && Preferences.Current().IsTrackChangeCrossfade() && !IsGapless()
                        && !CastManager.Current().isActive()) {
                    oldPlayer.Fadeout(MusicPlayer.FadeInSpeed.Fast);
                } else {
                    if(oldPlayer.isPrepared()) {
                        oldPlayer.Pause();
                    }
                    oldPlayer.abort("Next");
                }
            } else {
                Logger.Warn.Write(this, "", "Current track not found");
            }

            TrackPlayer newPlayer = null;
            // A player prepared ahead of time takes priority over the computed index, and its own
            // stored position replaces that index. Both fields are reset so the prepared player is
            // used only once.
            if (_nextTrackPrepare != null) {
                newPlayer = _nextTrackPrepare;
                _nextTrackPrepare = null;
                newQueueindex = _nextPosition;
                _nextPosition = -1;
                if (Logger.Warn.IsEnabled) {
                    Logger.Warn.Write(this, "",
                            "Next Track already prepared. Pos: " + newQueueindex);
                }
            } else if (newQueueindex >= 0) {
                newPlayer = Queue().get(newQueueindex);
                if (Logger.D.IsEnabled) {
                    Logger.D.Write(this, "", "Next track index: " + getPlayingPosition());
                }
            }

            if (Logger.Warn.IsEnabled) {
                Logger.Warn.Write("", "Next Index is: " + newQueueindex);
            }

            if (newPlayer != null) {

                setPlayingPosition(newQueueindex);

                set_CurrentTrack(newPlayer);
                if (Logger.Warn.IsEnabled) {
                    Logger.Warn.Write(this, "", "Request to play next song: " + newPlayer.get_Item().Track.n);
                }
                // The boolean is the inverse of the crossfade preference, so the new track starts
                // without its own fade only when crossfading is off.
                newPlayer.Play(GetContext(),
                        (Preferences.Current().IsTrackChangeCrossfade() ? false : true));
                SetState(1, newPlayer, "PlayNextTrackImpl");
            } else {
                Logger.Error.Write(this, "", "No next song found");
                allowStartTimer = false;
                _currentTrack = null;
            }

        } catch (Throwable e) {
            Logger.Error.Write(e);
        } finally {
            // The finally block restarts the timer even after an exception, unless a branch above
            // has cleared the flag because nothing is left to play.
            if (allowStartTimer) {
                StartTimer();
            }
        }
    }

    private void Prev() {
        // Does nothing while the buttons are blocked, while crossfading, or at the first queue
        // position.
        if (_buttonsBlocked || getPlayingPosition() <= 0 || Crossfading) {
            return;
        }

        PlayPrevTrackImpl();
    }


    private void PlayPrevTrackImpl() {
        boolean allowStartTimer = true;
        stopCheckConnectionThread();
        // Unlike the next-track path, the whole previous-track change runs under the queue's
        // monitor.
        synchronized (this) {
            try {
                StopTimer("PlayPrevTrackImpl");

                Crossfading = false;
                TrackPlayer oldPlayer = get_CurrentTrack();

                if (oldPlayer != null && oldPlayer.isPrepared() && oldPlayer.IsPlaying()) {

                    // past the first seconds, "previous" restarts the current track
                    if (oldPlayer.GetCurrentPosition() > 15) {
                        oldPlayer.Seek(GetContext(), 0);
                        // An early return still runs the finally block, so the timer is restarted
                        // after the seek.
                        return;
                    }

                    if (oldPlayer.IsPlaying() && Preferences.Current().IsTrackChangeCrossfade() && !IsGapless() && !CastManager.Current().isActive()) {
                        oldPlayer.Fadeout(MusicPlayer.FadeInSpeed.Fast);
                    } else {
                        oldPlayer.Pause();
                        oldPlayer.abort("Prev");
                    }
                } else if (oldPlayer != null) {
                    oldPlayer.abort("Prev");
                }

                int newQueueindex = GetPrevIndex();
                if (newQueueindex < 0) {
                    return;
                }

                //in case prepared already.
                ClearNextTrack();

                TrackPlayer newPlayer = null;
                if (Logger.D.IsEnabled) {
                    Logger.D.Write("", "Prev Index is: " + newQueueindex);
                }

                if (newQueueindex >= 0)
                    newPlayer = Queue().get(newQueueindex);


                if (newPlayer != null) {
                    setPlayingPosition(newQueueindex);
                    set_CurrentTrack(newPlayer);
                    newPlayer.Play(GetContext(),
                            (Preferences.Current().IsTrackChangeCrossfade() ? false : true));
                    SetState(1, newPlayer, "PlayPrevTrackImpl");
                } else {
                    allowStartTimer = false;
                    _currentTrack = null;
                }
            } catch (Throwable e) {
                Logger.Error.Write(e);
            } finally {
                if (allowStartTimer) {
                    StartTimer();
                }
            }
        }
    }

    private TrackPlayer _nextTrackPrepare;
    private int _nextPosition;

    TrackPlayer getNextTrackToPrepare() {
        return _nextTrackPrepare;
    }

    /**
     * Aborts the prepared player and unlinks it from the current one, so the current track will
     * not hand off to it. Each failure there is only printed. Does nothing when no track is
     * prepared.
     */
    public void ClearNextTrack() {
        if (_nextTrackPrepare != null) {
            _nextTrackPrepare.abort("Cleared next track");

            TrackPlayer cur = get_CurrentTrack();
            if (cur != null)
                try {
                    cur.setNextPlayer(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            _nextTrackPrepare = null;
            _nextPosition = -1;
        }
    }


    /**
     * State 2 is set after pausing but before aborting, so listeners still receive the player
     * instance while it is being torn down.
     */
    public void StopImpl() {
        TrackPlayer cur = get_CurrentTrack();
        if (cur != null) {
            cur.Pause();
        }

        SetState(2, cur, "StopImpl");
        if (cur != null)
            cur.abort("Stop");
        ClearNextTrack();
    }

    /**
     * Any failure while reading settings yields mode 0.
     */
    public int GetRepeatMode() {
        int ret = 0;

        try {
            ret = Settings.Current().get_RepeatMode();
        } catch (Throwable e) {}

        return ret;
    }

    public void ToggleRepeatMode() {
        // Dropped before the mode changes, since the prepared next track depends on the repeat
        // mode.
        _nextTrackPrepare = null;

        int mode = GetRepeatMode();
        // Cycles through 0, 1, 2 and back to 0; for example, 2 becomes 0.
        mode++;

        if(mode > 2)
            mode = 0;

        Settings.Current().set_RepeatMode(mode);
    }

    private void DoNotLikeCurrentSong(TrackPlayer trackOffThread,
                                      final boolean doNotLike,
                                      final boolean removeArtist,
                                      final boolean removeGenre,
                              LongTask.OnLongTaskComplete<Integer> onRemoved) {

        // Rating a track other than the current one must not skip playback, so only a null
        // argument or the current player itself counts as the playing track.
        final boolean moveNext = trackOffThread == null || trackOffThread == _currentTrack;

        TrackPlayer track = trackOffThread == null ? get_CurrentTrack() : trackOffThread;

        if (track != null) {
            final PlaylistItem item = track.get_Item();
            if (doNotLike) {
                if (!Playlist().IsMix()) {
                    TrackService.ThumbCancel(track.get_Item().Track.id + "");
                } else {
                    TrackService.ThumbDown(track.get_Item().Track.id);
                }

                if(moveNext) {
                    track.abort("DoNotLikeCurrentSong");
                }
            } else {
                TrackService.ThumbUp(track.get_Item().Track.id);
            }

            // Status codes used here: -1 plain dislike, -2 also drop the artist, -3 also drop the
            // genre, -4 drop both. A like becomes 1, or 0 when the item was already marked
            // disliked, so a second like cancels the dislike.
            final int trackStatus;
            int _trackStatus = -1;
            if(doNotLike) {
                if (removeArtist && removeGenre)
                    _trackStatus = -4;
                else if (removeArtist)
                    _trackStatus = -2;
                else if(removeGenre)
                    _trackStatus = -3;
            }

            if(doNotLike) {
                trackStatus = _trackStatus;
            }else if(item.GetStatus() <= -1) {
                trackStatus = 0;
            }else
                trackStatus = 1;

            LongTask<PlaylistItem, Object, Integer> task = new LongTask<PlaylistItem, Object, Integer>("Less like it...") {
                @Override
                protected Integer DoWork(PlaylistItem... params) throws ServerDataRequestException {
                    // Runs off the calling thread, so the next-track advance at the end happens
                    // from the task, not the caller.
                    PlaylistItem pItem = params[0];
                    pItem.SetStatus(trackStatus, Playlist(), moveNext);
                    int count = 0;

                    if(pItem.GetStatus() <= -1) {
                        count++;
                    }
                    // Only mixes spread a dislike to the rest of the queue; an ordinary playlist
                    // changes only the rated item.
                    if (IsMix()) {
                        if (trackStatus < -1)
                            for (TrackPlayer ps : Queue()) {
                                boolean sameArtist = ps.get_Item().Track.ArtistName().equals(com.calrazo.homedj.Model.Track.ArtistName());
                                boolean sameGenre = ps.get_Item().Track.Genre().equals(com.calrazo.homedj.Model.Track.Genre());

                                int newStatus = 0;
                                switch (trackStatus) {
                                    case -4:
                                        if (sameArtist && sameGenre)
                                            newStatus = -4;
                                        else if (sameArtist)
                                            newStatus = -2;
                                        else if (sameGenre)
                                            newStatus = -3;
                                        break;
                                    case -2:
                                        if (sameArtist) {
                                            newStatus = -2;
                                            ps.get_Item().Status = newStatus;
                                            count++;
                                        }

                                        break;
                                    case -3:
                                        if (sameGenre)
                                            newStatus = -3;
                                        break;
                                }


                                // Counts an item only when its status actually changes, so
                                // repeating the same dislike does not trigger another playlist
                                // rewrite.
                                if (newStatus != 0 && newStatus != ps.get_Item().Status) {
                                    ps.get_Item().Status = newStatus;
                                    count++;
                                }
                            }
                        if (pItem.GetStatus()  == 1)
                            MixMoreLikes(pItem);
                    }

                    // The stored playlist is rewritten only when at least one item changed status.
                    if(count > 0)
                        updatePlaylistFromQueueDelayed();

                    //check track can be played
                    if(pItem.GetStatus() < 0) {
                        if(moveNext)
                            PlayNextTrackImpl();
                    }

                    return count;
                }

                @Override
                protected void Completed(Integer param) {
                    // The handler message carries the number of changed items; nothing is sent
                    // when the count is zero.
                    if(param > 0)
                        _handler.obtainMessage(12, param.intValue(), 0).sendToTarget();
                }
            };

            task.setOnCompleteListener(onRemoved);
            task.Start(item);
        }
    }

    public String GetCurrentPlaylistName() {
        return _playList == null ? "" : _playList.n;
    }


    private void updatePlaylistFromQueue() {
        updatePlaylistFromQueue(true);
    }


    /**
     * With assignId false, items keep their existing PlaylistItemId, so saved order follows the
     * ids already on them rather than queue order.
     */
    private void updatePlaylistFromQueue(final boolean assignId) {
        final long startms = System.currentTimeMillis();

        // The static lock serialises rewrites across all instances, since each one truncates and
        // then refills the stored items.
        synchronized (_updateLock) {
            //rewrite the playlist's items from the current queue
            DB.Execute("SavingPlaylist", new OnDbExecute<Boolean>() {
                @Override
                public Boolean run(SQLiteDatabase _db) {

                    _db.beginTransaction();
                    // Truncating first means the stored items always match the queue exactly;
                    // items removed from the queue disappear from storage.
                    _playList.truncate(_db);

                    // Ids start at 1 in queue order, so a queue of three gets ids 1, 2 and 3.
                    long index = 1;
                    for (TrackPlayer ps : Queue()) {
                        PlaylistItem plItem = ps.get_Item();

                        plItem.PlaylistId = _playList.Id();
                        if(assignId)
                            plItem.PlaylistItemId = index++;
                        plItem.SaveNew(_db, _playList.n, plItem.PlaylistItemId);
                    }

                    Playlist.UpdateContentChangedDate(_db, _playList.Id());
                    return true;
                }
            });

            long ms = System.currentTimeMillis() - startms;
            if (Logger.Warn.IsEnabled)
                Logger.Warn.Write(this, "", String.format("Playlist updated in %d ms", ms));
        }
    }

    /**
     * Does nothing when no playlist is loaded. After a successful save its id becomes the current
     * playlist id in settings, and failures are only printed.
     */
    public void Save(String name) {
        if (_playList != null)
            try {
                _playList.Save(name);
                Settings.Current().SetCurrentPlaylistId(_playList.Id());
                Settings.Current().Save();
            } catch (ServerDataRequestException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * A playlist counts as persisted only with a positive id and when it is not temporary.
     */
    public boolean IsPersisted() {
        return _playList != null
                && _playList.Id() > 0
                && !_playList.IsTemp();
    }

    /**
     * Returns 0 when nothing is playing or the position does not resolve to a queue item.
     */
    public long CurrentlyPlayingTrackId() {
        TrackPlayer cur = get_CurrentTrack();
        if (cur != null && cur.IsPlaying()) {
            int pos = getPlayingPosition();
            if (pos >= 0) {
                TrackPlayer pt = Get(pos);
                if (pt != null)
                    return pt.get_Item().Track.id;
            }
        }
        return 0;
    }

    public void CreateRandomMix(final Context context) {
        LongTask<Object, String, Track> task = new LongTask<Object, String, Track>(context, "Selecting random song...") {
            @Override
            protected Track DoWork(Object... params) throws ServerDataRequestException, LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
                // One random song seeds the mix. An empty result opens nothing, and no mix screen
                // is shown.
                RandomTrackInfo[] rndTracks = AuthService.GetRandomSongs(1);
                if (rndTracks.length > 0) {
                    return Track.Get(rndTracks[0].TrackId);
                }

                return null;
            }

            @Override
            protected void Completed(final Track result) {
                if (result != null) {
                    CreateMixActivity a = new CreateMixActivity();
                    a.Open((ServiceBoundFragmentActivity) Context, MixTypes.Random, result.id, null);
                }
            }
        };
        task.Start();
    }

    public void CreateRandomMix(final Context context, final FolderItem folder) {
        LongTask<Object, String, Track> task = new LongTask<Object, String, Track>(context, "Selecting random song...") {
            @Override
            protected Track DoWork(Object... params) throws ServerDataRequestException, LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
                RandomTrackInfo[] rndTracks = FolderService.GetRandomSongs(folder.GetId(), 1);
                if (rndTracks.length > 0) {
                    return Track.Get(rndTracks[0].TrackId);
                }

                return null;
            }

            @Override
            protected void Completed(final Track result) {
                if (result != null) {
                    CreateMixActivity a = new CreateMixActivity();
                    a.Open((ServiceBoundFragmentActivity) Context, MixTypes.Random, result.id, null);
                }
            }
        };
        task.Start();
    }

    public void CreateMixByTrack(final Context context, final long trackId, final int style, final boolean mixgenre, boolean useDecades, final int seedType,
                                 final String _playlistName,
                                 final long seedIdOverride) {
        // Unblocks the buttons and stops any current playback before building the new mix, so the
        // old queue cannot keep playing into it.
        _buttonsBlocked = false;
        Stop("CreateMixByTrack"); //may be already playing
        ClearNextTrack();

        // Enabling decades adds 10 to the variety preference; for example, a variety of 3 is sent
        // as 13.
        final int variety = useDecades ? (Preferences.Current().MixVariety() + 10) : Preferences.Current().MixVariety();

        LongTask<Long, Integer, Playlist> task = new LongTask<Long, Integer, Playlist>(context, "Creating mix...") {
            @Override
            protected Playlist DoWork(Long... params) {
                Playlist result = null;
                try {
                    EventBus.QueueEvents().loading(true, "Creating mix", "Please wait...");

                    GA.sendView("CreateMixByTrack");

                    long groupId = 0;
                    // The override id is passed as the group id only for seed type 4; for other
                    // seed types it is still stored on the playlist.
                    if(seedType == 4)
                        groupId = seedIdOverride;

                    Track[] allTracks = CreateMix(new Long[]{params[0]}, seedType, style, variety, mixgenre, MIX_DEFAULT_SIZE(), Preferences.Current().MixDupArtists(), groupId);

                    if (allTracks != null && allTracks.length > 0) {
                        // Takes the smaller of the mix-size preference and the number of tracks
                        // returned; for example, 40 returned with a preference of 25 keeps the
                        // first 25.
                        int size = ((Preferences.Current().MixSize() < allTracks.length) ?
                                Preferences.Current().MixSize() : allTracks.length);
                        Track[] tracks = new Track[size];

                        System.arraycopy(allTracks, 0, tracks, 0, size);

                        Track mainTrack = tracks[0];
                        result = Playlist.create(11,
                                _playlistName == null ? mainTrack.n : _playlistName,
                                tracks[0], style, variety, mixgenre, seedIdOverride, seedType);
                        result.addTracks(tracks);
                        result.UpdatePlayCount();
                        mainTrack.UpdateLastUsed();

                        // The queue is cleared only after the new playlist has been built, so a
                        // failed mix leaves the old queue in place.
                        clear();
                    } else {
                        throw new TrackNotMixableException(params[0] + "");
                    }

                } catch (Throwable e) {
                    // Any failure, including an empty result, marks the task failed and returns
                    // null, and Completed still passes that null to PlayPlaylist.
                    MarkAsFailed(e);
                    result = null;
                }
                return result;
            }


            @Override
            protected void Completed(Playlist result) {
                EventBus.QueueEvents().loading(false, "", "");
                if (Context instanceof CreateMixActivity) {
                    CreateMixActivity a = (CreateMixActivity) Context;
                    a.finish();
                }
                PlayPlaylist(Context, result, 0, false, true);
            }
        };
        task.Start(trackId);
    }


    public boolean IsMix() {
        // Playlist types 1 and 11 count as mixes; CreateMixByTrack creates type 11.
        return _playList != null && (_playList.Type() == 1 || _playList.Type() == 11);
    }


    private void MixMoreLikes(PlaylistItem plItem) {
        if (!IsMix())
            return;

        AddMoreToMix(plItem, MIX_LIKES_SIZE(), null);
    }

    private void MixMore(PlaylistItem plItem) {

        if(WCFClient.IsOffline())
            return;

        if(!EnsureQueue("MixMore", true))
            return;

        if (_playList == null || !IsMix())
            return;

        // Only items with status 0 or 3 extend the mix. The listener sets status 2 on the item
        // after the extension, so the same item cannot trigger it twice.
        if (!(plItem.Status == 0 || plItem.Status == 3))
            return;

        // Skips extending when at least 1000000 songs remain after the playing position.
        if (_playList.SongCount() - getPlayingPosition() >= 1000000)
            return;

        AddMoreToMix(plItem, 2, new OnMixCreatedListener() {
            @Override
            public void Created(PlaylistItem plItem, int position) {
                plItem.SetStatus(2, Playlist(), false);
            }
        });
    }

    public boolean EnsureQueue(String caller) {
        return EnsureQueue(caller, false);
    }

    /**
     * @param silent do not show message
     */
    public boolean EnsureQueue(String caller, boolean silent) {
        // Returns false without a message in silent mode; otherwise handler message -999 shows the
        // busy notice.
        if (IsBusy) {
            //show busy
            if(!silent)
                _handler.obtainMessage(-999).sendToTarget();

            return false;
        }

        // The queue cannot grow once it has MAX_LOAD_ALL_COUNT items.
        if(Queue().size() >= MyApp.MAX_LOAD_ALL_COUNT()) {
            if(!silent)
                showToastMaxPlaylistSizeReached();
            return false;
        }

        return true;
    }
}
