package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ThreadWithParameter;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.TrackNotMixableException;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.SearchCountsItem;
import com.calrazo.homedj.Model.ShuffleResponse;
import com.calrazo.homedj.Model.ShuffledTrack;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.wcf.TrackService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("InlinedApi")
public class NowPlayingQueue implements IDisposable {

    public static Object _lock = new Object();

    private List<TrackPlayer> _currentQueue;
    private int _playingPosition;
    public TrackPlayer CurrentlyDownloadedTrack;
    private boolean _buttonsBlocked;
    public boolean Crossfading;
    public boolean IsDucked;
    public boolean IsBusy;

    private static int _state = 2;

    private MyHandler _handler = null;
    private Playlist _playList;
    private TrackPlayer _currentTrack;

    private TrackPlayer _nextTrackPrepare;
    private OnMixCreatedListener _addMoreToMixListener;


    /**
     * Builds a mix from the seeded track and recent queue items on a worker thread, then inserts
     * new, non-blacklisted, non-duplicate tracks after the playing position.
     */
    private void AddMoreToMix(final PlaylistItem plItem, final int maxSize, OnMixCreatedListener listener) {
        if (EnsureQueue("AddMoreToMix", true) == false)
            return;

        _addMoreToMixListener = listener;

        final Thread t = new ThreadWithParameter<PlaylistItem>("Add More", plItem) {

            @Override
            public void OnRun(PlaylistItem plItem) {

                try {

                    IsBusy = true;

                    Track[] tracks = null;

                    try {

                        List<Long> ids = new ArrayList<>();
                        ids.add(plItem.Track.id);

                        // The queue is walked under the shared lock so other threads cannot change
                        // it while the seed ids are read.
                        synchronized (_lock) {
                            for (TrackPlayer p : Queue()) {
                                PlaylistItem item = p.get_Item();
                                // Only queue items with status 1 become extra seeds, and each
                                // track id is taken once.
                                if (item.GetStatus() == 1 && !ids.contains(item.Track.id)) {
                                    ids.add(item.Track.id);
                                }

                                // Stops collecting at 20 seed ids, counting the seeded track; the
                                // playlist seed id may still be appended below, giving at most 21.
                                if (ids.size() > 19)
                                    break;
                            }
                        }

                        // The playlist seed is always part of the seed list, so the mix stays
                        // anchored to it even when the queue holds no played items.
                        if (ids.contains(_playList.SeedId()) == false)
                            ids.add(_playList.SeedId());

                        Long[] idArray = new Long[ids.size()];
                        ids.toArray(idArray);

                        int size = MIX_MAX_SIZE() + 2;
                        int mixmaxsize = 75;
                        int mixstyle = Preferences.Current().MixStyle();
                        int variety = 0;
                        int groupId = 0;
                        variety = Playlist().MixVariety();

                        // Style 300 is the one style that CreateMix sends through the auto-mix
                        // path, which picks its own style value.
                        if(Preferences.Current().MixStyle() == 300) mixstyle = 300;

                        long genreGroupId = 0;
                        // Playlist type 4 passes its sid as the genre group, so the server limits
                        // the mix to that group; otherwise 0 is sent.
                        if(Playlist().st == 4) {
                                        genreGroupId = Playlist().sid;
                        }

                        //not from last x songs, just the seed
                        tracks = CreateMix(idArray, 0, mixstyle, variety, Playlist().MixGenre, mixmaxsize, groupId, genreGroupId);
                    } catch (InterruptedException e) {
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (tracks != null) {

                        int mixAdded = DB.Execute("AddMoreToMix", tracks, new OnParameterizedDbExecute<Integer, Track[]>() {
                            @Override
                            public Integer run(SQLiteDatabase db, Track[] param) {

                                List<Track> tracksToAdd = new ArrayList<Track>();

                                try {
                                    for (Track t : param) {
                                        // Caps the new tracks at maxSize even when the server
                                        // returns more, so a single call never adds more than the
                                        // caller asked for.
                                        if (tracksToAdd.size() == maxSize)
                                            break;

                                        boolean addtoTracks = true;

                                        //Check Artist/Genre if in the Playlist BlackList
                                        boolean isMix = IsMix();
                                        if (isMix && (
                                                Playlist().IsInBlacklist(db,Playlist().id, 1, t.ArtistName())
                                                        || Playlist().IsInBlacklist(db, Playlist().id, 2, com.calrazo.homedj.Model.Genre()))) {
                                            addtoTracks = false;
                                            Logger.Warn.Write(this, "", String.format("NOADD - EITHER ARTIST '%s' or GENRE '%s' are in the blacklist."
                                                    , t.ArtistName(), com.calrazo.homedj.Model.Genre()));
                                        }

                                        if (addtoTracks) {
                                            synchronized (_lock) {
                                                boolean isfound = false;

                                                //Check if duplicate song is already in the queue

                                                for (TrackPlayer p : Queue()) {

                                                    Track pt = p.get_Item().Track;
                                                    // A track is taken as a duplicate when its id
                                                    // matches, or when artist and title both match, so
                                                    // the same song under another id is also skipped.
                                                    if ((pt.id == t.id)
                                                            || (pt.ArtistName().equals(t.ArtistName())
                                                            && pt.n.equals(t.n))) {
                                                        isfound = true;
                                                        break;
                                                    }
                                                }

                                                if (isfound == false) {
                                                    tracksToAdd.add(t);
                                                }
                                            }
                                        }

                                    }

                                    if (tracksToAdd.size() > 0) {

                                        synchronized (_lock) {

                                            // New tracks go MixSize slots past the playing
                                            // position, clamped to the last index; with the queue
                                            // shorter than that they land at the end.
                                            int pos = NowPlayingQueue.this.getPlayingPosition() + Preferences.Current().MixSize();
                                            if (pos >= Queue().size()) {
                                                pos = Queue().size() - 1;
                                            }

                                            //find where to insert the next item
                                            long nextId = 0;
                                            // Queue().get(pos) throws on an empty queue, and the
                                            // outer catch then logs it and nothing is saved.
                                            TrackPlayer tp = Queue().get(pos);
                                            long afterId = tp.get_Item().PlaylistItemId;

                                            //next to expand the current playlist id
                                            nextId = NowPlayingQueue.this.expand(afterId, tracksToAdd.size());

                                            for (Track t : tracksToAdd) {
                                                pos++;
                                                PlaylistItem pi = new PlaylistItem();
                                                pi.PlaylistId = NowPlayingQueue.this.Playlist().Id();
                                                pi.PlaylistItemId = nextId;
                                                pi.Status = 3;
                                                com.calrazo.homedj.Model.Track = t;

                                                // A failed add means the queue is at its maximum
                                                // size, so the remaining tracks are dropped and the
                                                // user is told.
                                                if (NowPlayingQueue.this.AddToQueue(pos, new TrackPlayer(pi)) == true) {
                                                    nextId += 1;
                                                } else {
                                                    NowPlayingQueue.this.showToastMaxPlaylistSizeReached();
                                                    break;
                                                }
                                            }

                                            // The playlist rows are truncated and rewritten from
                                            // the in-memory queue, so the stored order matches the
                                            // queue after the insert.
                                            db.beginTransaction();

                                            //Now save the whole queue to DB

                                            _playList.truncate(db);

                                            for (TrackPlayer p : NowPlayingQueue.this.Queue()) {
                                                PlaylistItem it = p.get_Item();
                                                it.PlaylistId = _playList.Id();
                                                it.SaveNew(db,_playList.n, it.PlaylistItemId);
                                            }

                                        }

                                        Playlist.UpdateContentChangedDate(db, _playList.id);

                                    }

                                } catch (Throwable e) {
                                    Logger.Error.Write(e);
                                }

                                return tracksToAdd.size();
                            }
                        });

                        // Message 6 tells the handler how many tracks were added; arg1 is 0 when
                        // nothing was added.
                        _handler.obtainMessage(6, mixAdded, 0, null)
                                .sendToTarget();

                        // The listener hears only about additions greater than zero.
                        if (mixAdded > 0 && _addMoreToMixListener != null)
                            _addMoreToMixListener.Created(plItem, mixAdded);
                    }
                } finally {
                    // IsBusy is cleared in finally so a failed mix never leaves the queue marked
                    // busy.
                    IsBusy = false;
                }
            }
        };

        if(Logger.Warn.IsEnabled)
            Logger.Warn.Write(this,"",  "Starting thread to mix more songs");
        t.start();
    }

    /**
     * Linear scan over the queue by track id; errors are printed and reported as not found.
     */
    private boolean isInQueue(long id) {
        boolean ret = false;
        try {
            synchronized (_lock) {
                for (TrackPlayer p : _currentQueue) {
                    if (p.get_Item().Track.id == id) {
                        ret = true;
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /****
     * Shuffle Back to start
     */
    private void addMoreToShuffleAll_Begin() {
        LongTask<String, String, Integer> t = new LongTask<String, String, Integer>("Addimg more to shuffle beginning") {
            @Override
            protected Integer DoWork(String... strings) throws ServerDataRequestException, Exception {
                //Grab 50 tracks before the start of the queue
                int startpos = (int) Queue().get(0).get_Item().PlaylistItemId;
                // For example, a first item at position 120 asks for 70 through 119.
                startpos -= 50;
                if (startpos < 0) {
                    // Going past the start wraps to the end only in repeat mode 1; otherwise -1
                    // ends the task with no message sent.
                    if (GetRepeatMode() != 1) return -1;

                    startpos = (int) Playlist().MixStyle() - 50;
                }

                ShuffleResponse r = WebApiTrack.ShuffleAll(Playlist().Name(), startpos, 50);

                if (r.Value().length == 0)
                    return -1;

                synchronized (_lock) {
                    try {
                        IsBusy = true;
                        // new tracks keep their order in front of the existing queue
                        int indexToInsert = 0;
                        for (ShuffledTrack t : r.Value()) {
                            //check if duplicate

                            if (isInQueue(t.id) == false) {
                                PlaylistItem pi = new PlaylistItem();
                                pi.PlaylistId = Playlist().Id();
                                pi.Status = t.Status;
                                pi.PlaylistItemId = t.Pos;
                                com.calrazo.homedj.Model.Track = t;
                                _currentQueue.add(indexToInsert, new TrackPlayer(pi));
                                indexToInsert++;
                                // Each front insert moves the playing track one slot later, so the
                                // position is raised to keep pointing at it.
                                _playingPosition++;

                                int tailspace = Queue().size();
                                // The queue is held to 500 items by disposing and removing from
                                // the far end, away from the new tracks.
                                if (tailspace > 500) {
                                    //delete extra at the end
                                    int indexToDelete = Queue().size() - 1;
                                    try {
                                        TrackPlayer p = Queue().get(indexToDelete);
                                        if (p != null) {
                                            p.dispose();
                                        }
                                    } catch (Exception ex) {
                                    }

                                    Queue().remove(indexToDelete);
                                }
                            }

                        }
                    } finally {
                        IsBusy = false;
                    }
                }
                updatePlaylistFromQueue(false);

                return 0;
            }

            @Override
            protected void Completed(Integer result) {
                // Message 6 with arg1 -1 is sent only on success; -1 results send nothing.
                if(result == 0) {
                    _handler.obtainMessage(6, 0-1, 0)
                            .sendToTarget();
                }
            }
        };

        t.Start(new String[0]);
    }

    /****
     * Shuffle All Continuously
     */
    private void addMoreToShuffleAll_End() {
        LongTask<String, String, Integer> t = new LongTask<String, String, Integer>("Addimg more to shuffle") {
            @Override
            protected Integer DoWork(String... strings) throws ServerDataRequestException, Exception {
                int size1;
                synchronized (_lock) {
                    //For Shuffle mode, start from the end of the queue and grab the next.
                    size1 = (int) Queue().get(Queue().size() - 1).get_Item().PlaylistItemId;
                    // Reaching the MixStyle value counts as the end of the shuffle; outside repeat
                    // mode 1 no more is loaded.
                    if (size1 >= Playlist().MixStyle()) {
                        if (GetRepeatMode() != 1) {
                            return -1;
                        }

                        size1 = 0;
                    }
                }

                ShuffleResponse r = WebApiTrack.ShuffleAll(Playlist().Name(), size1, 50);

                if (r.Value().length == 0)
                    return -1;

                synchronized (_lock) {
                    try {
                        IsBusy = true;
                        for (ShuffledTrack t : r.Value()) {
                            //check if duplicate
                            if (isInQueue(t.id) == false) {
                                PlaylistItem pi = new PlaylistItem();
                                pi.PlaylistId = Playlist().Id();
                                pi.PlaylistItemId = t.Pos;
                                pi.Status = t.Status;
                                pi.PlaylistItemId = t.Pos;
                                com.calrazo.homedj.Model.Track = t;
                                _currentQueue.add(new TrackPlayer(pi));

                                int tailspace = Queue().size();
                                // Trimming from the front also moves the playing track one slot
                                // earlier, so the position is lowered with it.
                                if (tailspace > 500) {
                                    try {
                                        TrackPlayer p = Queue().get(0);
                                        if (p != null) {
                                            p.dispose();
                                        }
                                    } catch (Exception ex) {
                                    }
                                    //delete extra at the start
                                    Queue().remove(0);
                                    _playingPosition--;
                                }
                            }

                        }
                    } finally {
                        IsBusy = false;
                    }
                }
                updatePlaylistFromQueue(false);

                return 0;
            }

            @Override
            protected void Completed(Integer result) {
                if(result == 0) {
                    _handler.obtainMessage(6, 0-1, 0)
                            .sendToTarget();
                }
            }
        };

        t.Start(new String[0]);
    }

    private Track[] CreateMixMusicIP(Long[] seeds, int seedType, int mixStyle, int mixVariety, boolean mixGenre, int mixSize, int groupId, long genreGroupId) throws Throwable {
        Track[] tracks = null;
        try {
            String ids = TextUtils.join(",", seeds);

            if (Logger.I.IsEnabled)
                Logger.I.Write("CreateMix", String.format("Creating mix for seed id: %s", ids));

            // Style 300 is swapped for a value from the total count: one hundredth, held between
            // 200 and 2000; for example, 50000 gives 500 and 5000 gives 200.
            if (mixStyle == 300) {
                if (SearchCountsItem.TotalCount > 0) {
                    int norm = (int) (SearchCountsItem.TotalCount / 100);
                    if (norm < 200) norm = 200;
                    if (norm > 2000) norm = 2000;
                    mixStyle = norm;
                }
            }

            tracks = TrackService.CreateMix(ids, mixStyle, mixVariety, mixGenre, mixSize, groupId, genreGroupId);

            // An empty result is thrown as not mixable, but only a "Not Mixable" message reaches
            // the caller as a user-facing error; every other failure is logged and returns null.
            if (tracks == null || tracks.length == 0) {
                throw new TrackNotMixableException(ids);
            }
        } catch (Throwable e) {
            if (e.getMessage() != null && e.getMessage().equals("Not Mixable")) {
                throw new Exception("Cannot create mix based on selected song. This song is not mixable yet.");
            } else {
                Logger.Error.Write(e);
                tracks = null;
            }
        }

        return tracks;
    }

    //Use web api on the client
    private Track[] CreateAutoMix(Long[] seeds, int seedType, int mixVariety, boolean mixGenre, int mixSize, int groupId, long genreGroupId) throws Throwable {
        Track[] tracks = null;
        try {
            String ids = TextUtils.join(",", seeds);

            int mixStyle = 200;
            tracks = WebApiTrack.CreateAutoMix(ids, mixStyle, mixVariety, mixGenre, mixSize, groupId, genreGroupId);

            if (tracks != null && tracks.length > 0) {
                //shuffle all but the first track
                List<Track> trackList = new ArrayList<>();
                for (Track t : tracks) {
                    trackList.add(t);
                }

                // The first track stays in front and only the rest are shuffled, so the mix still
                // starts with the seed-like lead track.
                Track firstTrack = trackList.get(0);
                trackList.remove(0);

                Collections.shuffle(trackList);

                trackList.add(0, firstTrack);

                // The list is the same length as the array, so toArray fills and returns the same
                // array.
                tracks = trackList.toArray(tracks);
            }

        } catch (Throwable e) {
            if (e.getMessage() != null && e.getMessage().equals("Not Mixable")) {
                throw new Exception("Cannot create mix based on selected song. This song is not mixable yet.");
            } else {
                Logger.Error.Write(e);
                tracks = null;
            }
        }

        return tracks;

    }

    //Use web api on the client
    private Track[] CreateMixWeb(Long[] seeds, int seedType, int mixStyle, int mixVariety, boolean mixGenre, int mixSize, int groupId, long genreGroupId) throws Throwable {
        Track[] tracks = null;
        try {
            String ids = TextUtils.join(",", seeds);

            tracks = WebApiTrack.CreateMix(ids, mixStyle, mixVariety, mixGenre, mixSize, groupId, genreGroupId);
        } catch (Throwable e) {
            if (e.getMessage() != null && e.getMessage().equals("Not Mixable")) {
                throw new Exception("Cannot create mix based on selected song. This song is not mixable yet.");
            } else {
                Logger.Error.Write(e);
                tracks = null;
            }
        }

        return tracks;

    }

    /**
     * Creates a mix with the method chosen by the mix style.
     *
     * @param seedType Not used
     */
    private Track[] CreateMix(Long[] seeds, int seedType, int mixStyle, int mixVariety, boolean mixGenre, int mixSize, int groupId, long genreGroupId) throws Throwable {
        Track[] tracks = null;
        // Style 400 uses the web mix, style 300 the auto mix, and any other value the analysis
        // mix.
        if(mixStyle == 400) {
            GA.sendView("CreateMix_Radio");
            tracks = CreateMixWeb(seeds, seedType, mixStyle, mixVariety, mixGenre, mixSize, groupId, genreGroupId);
        }
        else if(mixStyle == 300) {
            GA.sendView("CreateMix_Auto");
            tracks = CreateAutoMix(seeds, seedType, mixVariety, mixGenre, mixSize, groupId, genreGroupId);
        }
        else {
            GA.sendView("CreateMix_Analysis");
            tracks = CreateMixMusicIP(seeds, seedType, mixStyle, mixVariety, mixGenre, mixSize, groupId, genreGroupId);
        }

        return tracks;
    }

    public boolean CanShuffle() {
        // Shuffle needs more than three queued items and is not offered for playlist type 20.
        return (Playlist() == null
                || Playlist().Type() != 20)
                && Queue() != null
                && Queue().size() > 3;
    }

    public boolean CanRepeat() {
        return true;
    }

    public boolean CanAddToo() {
        return Playlist() != null
                && Playlist().Type() != 20;
    }

    private boolean _isSuspended;

    public boolean IsSuspended() {
        return _isSuspended;
    }

    private void Seek(final int pos) {

        stopCheckConnectionThread();
        try {

            StopTimer("Seek");

            TrackPlayer track = get_CurrentTrack();
            // With no current track the finally block still restarts the timer.
            if (track == null) return;

            // The saved playback position is updated only after a seek that took place, so the
            // track resumes there later.
            if (track.isSeekable()) {
                if (Logger.I.IsEnabled)
                    Logger.I.Write(this, "", String.format(">>>>>>>>>>>> Seek To: %d of %d", pos, track.GetDuration()));

                track.Seek(GetContext(), pos);
                EventBus.QueueEvents().positionChanged(track, pos, track.GetDuration());
                Preferences.Current().SetLastPlaybackPosition(track.get_Item().Track.id, pos);
            }
        } catch (Throwable e) {
            Logger.Error.Write(e);
        } finally {
            StartTimer();
        }
    }

    private void Play() {
        // While the buttons are blocked, Play does nothing, not even reshuffle or download.
        if (_buttonsBlocked) return;

        stopCheckConnectionThread();

        TrackPlayer player = get_CurrentTrack();
        if (player != null) {
            int lastPlayedPosition = Preferences.Current().GetLastPlaybackPosition(player.get_Item().Track.id);
            SetState(1, player, "Play");
            player.Play(GetContext(), (!Preferences.Current().IsTrackChangeCrossfade()), lastPlayedPosition);
        }

        reshuffleAllIfNeeded("Play");

        // The next track is downloaded only while online, with no other download running and the
        // prepared next track ready.
        if (WCFClient.IsOffline() == false && CurrentlyDownloadedTrack == null && _nextTrackPrepare != null && _nextTrackPrepare.isPrepared()) {
            downloadMore("Play", _nextTrackPrepare);
        }
    }

    void UnDuck() {
        IsDucked = false;

        if (_currentTrack == null) {
            Logger.Error.Write(this, "", "Cannot unduck. No current track.");
            return;
        }

        // State 2 is paused; unducking then would start sound the user stopped.
        if (_state == 2) {
            Logger.Error.Write(this, "", "Cannot unduck. Status is paused.");
            return;
        }

        // A track that is not playing fades in from 0.1 rather than from the duck volume.
        if (_currentTrack.IsPlaying() == false) {
            _currentTrack.Fadein(0.1f);
        } else {
            float volume = Preferences.Current().DuckVolume();
            _currentTrack.Fadein(volume);
        }

        SetState(1, _currentTrack, "UnDuck");
    }

    void Duck(boolean duck, TrackPlayer player) {
        if (duck) {
            float volume = Preferences.Current().DuckVolume();
            // During a crossfade the volume is left alone so the ducking does not fight the fade.
            if (!Crossfading) {
                player.duck(volume);
            }
        } else {
            // A full duck pauses the track and enters state 3 so UnDuck can resume it later.
            player.Pause();
            IsDucked = true;
            SetState(3, player, "Duck");
        }
    }

}
