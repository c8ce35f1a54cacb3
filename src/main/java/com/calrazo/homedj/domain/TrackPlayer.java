/*
 * Prepares and plays one playlist item through a MusicPlayer. Play, Flip or PrepareAt50Pct record
 * a pending _prepareAction and start PrepareAsync. Its background thread builds a player, works
 * out the replay gain and picks a source, which is a cached file, a stream URI, or a download that
 * TrackDownloader writes and HttpStreamerNew serves. It then sets that source on the player, and
 * the player's OnPrepared callback carries out the recorded action and notifies NowPlayingQueue.
 * The prepare thread, download callbacks and player callbacks share the flags, _player and
 * _prepareThread. Every teardown path (abort, dispose, ReleasePlayer) goes through SetAborted.
 */
package com.calrazo.homedj.domain;

import android.content.Context;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.ThreadWithParameter;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.HttpServer.HttpStreamerNew;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.ReplayGain;
import com.calrazo.homedj.Model.Storage;
import com.calrazo.homedj.Model.StreamInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.homedj.cast.CastManager;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.wcf.Service;

import java.io.File;
import java.io.FileNotFoundException;

public class TrackPlayer implements MusicPlayer.OnMusicPlayerEvents {

    /**
     * Gain chosen by the last data-source lookup: 0 when replay gain is disabled, -1000 when no
     * gain data was found, otherwise the chosen integer. It also selects the local file through
     * LocalFile(quality, FileGain) and is handed to TrackDownloader.
     */
    public int FileGain;
    /**
     * Set by the prepare thread from the preferences and the Wi-Fi state at that moment; the
     * download Complete callback reads it for its log line.
     */
    public QualityEnum Quality;
    public boolean isDownloading;
    public boolean isPreparing;
    /**
     * Set by Flip after it starts a new prepare and cleared by SetAborted(true). Seek checks it so
     * the seek that follows a flipped prepare goes straight to the player instead of flipping
     * again.
     */
    public boolean IsFlipped;
    /**
     * Checked by the prepare thread, the download wait loops and the player callbacks so work
     * stops after a teardown; SetAborted, PrepareAsync and EnsureDownloaded reset it.
     */
    public boolean isAborted;
    public boolean isScrobbled;
    /**
     * Set only after MusicPlayer.setNextMediaPlayer accepts the next track's player. OnCompleted
     * starts it, and OnNextPlayerSet disposes it when chaining fails.
     */
    TrackPlayer NextPlayer = null;
    private MusicPlayer _player;
    private PlaylistItem _track;
    /**
     * Non-null while a prepare thread owns this object; each thread compares it with itself to
     * learn whether it has been replaced or stopped.
     */
    private ThreadWithParameter<Integer> _prepareThread;
    /**
     * Non-null while a TrackDownloader runs; every download callback and stopAllThreads set it
     * back to null.
     */
    private TrackDownloader _downloader;
    // What to do once prepared: -1 play, -2 prepare only, -3 fade in, otherwise seek position.
    private int _prepareAction;
    /**
     * Last seek target in milliseconds, as passed to MusicPlayer.seek.
     */
    private int _seekPosition;

    public TrackPlayer(PlaylistItem track) {
        this._track = track;
    }

    public boolean is_PrepareThreadActive() {
        return _prepareThread != null;
    }

    /**
     * Passing false only clears isAborted, so a player aborted earlier can be used again. Passing
     * true tears down: the player is disposed and any failure there is ignored. stopAllThreads
     * runs in finally, so the downloader and prepare thread are interrupted and forgotten whatever
     * dispose does, and then the next player and the player are dropped.
     */
    private void SetAborted(String who, boolean value) {
        isAborted = value;
        if (isAborted) {
            isPreparing = false;
            IsFlipped = false;
            try {
                if (_player != null)
                    _player.dispose("Aborted by " + who);

            } catch (Throwable e) {
            } finally {
                stopAllThreads(who + " SetAborted");
            }

            isPreparing = false;
            isDownloading = false;
            NextPlayer = null;
            _player = null;
        }
    }

    /**
     * The stored file gain wins, then the player's own gain; 0 and -1000 both count as no stored
     * gain. E.g. FileGain -1000 with the player reporting 3 gives 3, while FileGain -6 gives -6
     * whatever the player says.
     */
    public int getCurrentReplayGainValue() {
        if (FileGain != 0 && FileGain != -1000)
            return FileGain;

        if (_player != null && _player.get_gaindB() != 0)
            return _player.get_gaindB();

        return 0;
    }

    public void dispose() {
        SetAborted("dispose", true);
    }

    /**
     * Converts the track duration from seconds to milliseconds and registers this object as the
     * listener, so prepare, completion and failure callbacks land in this class.
     */
    private MusicPlayer AllocatePlayer(Context context, int audioSessionId) throws Exception {
        MusicPlayer player = new MusicPlayer(context, get_Item().Track.id, get_Item().Track.Duration() * 1000, get_Item().Track.n, audioSessionId, this);
        return player;
    }

    /**
     * The id argument is not used; releasing is a full abort through SetAborted.
     */
    void ReleasePlayer(String id) {
        SetAborted("Released", true);
    }

    /**
     * References are nulled in finally even when an interrupt throws. get_isDownloading and
     * is_PrepareThreadActive then report false, and a running prepare thread sees itself replaced
     * at its next check.
     */
    private void stopAllThreads(String reason) {
        try {
            try {
                if (_downloader != null)
                    _downloader.interrupt();
            } catch (Throwable e) {
            }

            try {
                if (_prepareThread != null)
                    _prepareThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            _downloader = null;
            _prepareThread = null;
        }
    }

    @Override
    public String toString() {
        return "" + get_Item().Track.id;
    }

    @Override
    public boolean equals(Object track) {
        return get_Item().equals(((TrackPlayer) track).get_Item());
    }

    /**
     * Any earlier player is disposed before a new one is allocated, so the _player field never
     * silently drops a live player.
     */
    private void createMediaPlayerIfNeeded(Context context, int audioSessionId) throws Exception {
        if (_player != null) {
            _player.dispose("createMediaPlayerIfNeeded");
            _player = null;
        }
        _player = AllocatePlayer(context, audioSessionId);
    }

    boolean get_isDownloading() {
        return _downloader != null;
    }

    /**
     * Acts only while a downloader exists; stopping the download aborts the whole player, not just
     * the transfer, and errors are swallowed.
     */
    void stopDownload() {
        try {
            if (_downloader != null) {
                abort("StopDownload");
            }
        } catch (Exception ex) {
        }
    }

    public boolean IsStreaming() {
        return _player != null ? _player.IsStreaming : false;
    }

    private void pause() {
        if (_player != null)
            _player.pause(true);
    }

    /**
     * Does nothing after an abort or without a player. When casting it starts at once; otherwise
     * it fades in from volume 0 at SuperFast speed. An uninitialized player is only logged.
     */
    private void play() {
        if (_player != null && !isAborted) {
            try {
                if (CastManager.Current().isActive()) {
                    if (Logger.Warn.IsEnabled)
                        Logger.Warn.Write(this, "", "Cast is connected. Requesting play without fade in");
                    _player.start(0);
                } else {
                    if (Logger.Warn.IsEnabled)
                        Logger.Warn.Write(this, "", "not casting. Requesting fade in");
                    _player.fadein("play", 0, MusicPlayer.FadeInSpeed.SuperFast);
                }
            } catch (PlayerNotInitializedException e) {
                Logger.Error.Write(e);
            }
        }
    }

    /**
     * Fades in from the given volume; instantly picks Fast speed, otherwise Cross speed.
     */
    private void case1(float vol, boolean instantly) {
        if (_player != null && !isAborted) {
            try {
                _player.fadein("Case 1", vol, instantly ? MusicPlayer.FadeInSpeed.Fast : MusicPlayer.FadeInSpeed.Cross);
            } catch (PlayerNotInitializedException e) {
                Logger.Error.Write(e);
            }
        }
    }

    /**
     * Fades out at the given speed unless the player is gone or aborted.
     */
    private void case2(MusicPlayer.FadeInSpeed seconds) {
        if (_player != null && !isAborted)
            _player.fadeout(seconds);
    }

    /**
     * Used in offline mode. It needs a downloaded, existing, non-empty local file; otherwise it
     * throws FileNotFoundException, which the prepare thread reports and turns into an abort. When
     * casting, the source becomes the HttpStreamerNew URL for the track id instead of the file
     * path.
     */
    private DataSource getOfflineDataSource(Track track) throws FileNotFoundException {
        if (track.get_IsDownloaded()) {
            File localFile = track.get_LocalPath();
            if (localFile != null && localFile.exists() && localFile.length() != 0) {
                int gain = 0;
                String dataSource = localFile.getPath();

                if (!Preferences.Current().IsReplayGainDisabled()) {
                    // the gain is encoded in the file name after '~'
                    String[] pieces = dataSource.split("~");
                    // Only the piece right after the first '~' is parsed. A path ending in '~-6'
                    // yields gain -6, while a piece such as '-6.mp3' fails to parse and leaves
                    // gain at 0.
                    if (pieces.length > 1) {
                        try {
                            gain = Integer.parseInt(pieces[1], 10);
                        } catch (NumberFormatException ex) {
                            //NO GAIN
                        }
                    }
                    // A zero or -1000 gain from the name falls back to the track's stored replay
                    // gain: the m value for mixes or shuffled queues, the g value otherwise, and g
                    // whenever album-only gain is preferred.
                    if (gain == 0 || gain == -1000) {
                        ReplayGain rg = track.getReplayGain();
                        if (rg != null) {
                            if (NowPlayingQueue.Current().IsMix() || NowPlayingQueue.Current().is_shuffled()) {
                                gain = (int) rg.m;
                            } else
                                gain = (int) rg.g;

                            if (Preferences.Current().UseAlbumReplayGainOnly() && rg != null) {
                                gain = (int) rg.g;
                            }
                        }
                    }
                }

                if (CastManager.Current().isActive()) {
                    long playingId = get_Item().Track.id;
                    dataSource = HttpStreamerNew.Current().BaseUrl() + playingId;
                }

                // A cached local file is always marked seekable.
                set_Seekable(true);
                InteractionLogging.Action(TrackPlayer.class, "getOfflineDataSource", "id:" + track.id, "G:" + gain + ", SOURCE: " + dataSource);
                return new DataSource((String) dataSource, localFile, gain, track);
            }
        }
        throw new FileNotFoundException(String.format("Song '%s' is not cached.", track.n));
    }

    /**
     * Fetches stream info for the gain and asks the Service for a stream URI carrying FileGain. It
     * returns that URI together with the local file the same quality and gain would use. The
     * Service is disposed in finally even when the URI request throws.
     */
    private DataSource getStreamOnlyDataSource(Track track, QualityEnum quality) throws LoginException, WCFException, InvalidOperationInOfflineModeException, Exception, UnableToLocateHomeComputerConnectionException, ServerDataRequestException {
        int gain = 0;
        StreamInfo streamInfo = null;
        Service srv = null;
        try {
            streamInfo = WebApiTrack.GetStreamInfo(track);

            if (Preferences.Current().IsReplayGainDisabled()) {
                FileGain = 0;
            } else if (streamInfo != null && streamInfo.ReplayGain != null && streamInfo.ReplayGain.c) {
                ReplayGain gainData = streamInfo.ReplayGain;
                if (NowPlayingQueue.Current().IsMix() || NowPlayingQueue.Current().is_shuffled()) {
                    gain = (int) gainData.m;
                } else
                    gain = (int) gainData.g;

                if (Preferences.Current().UseAlbumReplayGainOnly()) {
                    gain = (int) gainData.g;
                }
                gainData.m = gain;
                FileGain = gain;
            } else {
                FileGain = -1000;
            }
            srv = new Service();
            String dataSource = srv.GetStreamUri(track, 0, 1000000000, quality, true, FileGain).toString();
            InteractionLogging.Action(TrackPlayer.class, "getStreamOnlyDataSource", "id:" + track.id, "Q:" + quality + ", G:" + FileGain + ", URL: " + dataSource);
            set_Seekable(true);
            File localfile = track.LocalFile(quality, FileGain);
            return new DataSource((String) dataSource, localfile, FileGain, track);
        } finally {
            if (srv != null)
                srv.dispose();
        }
    }

    /**
     * Prefers the track's stored gain and calls the web API only when none exists. Stream info
     * fetched then is reused for the download below instead of being requested again.
     */
    private DataSource getDataSource(Context context, Track track, QualityEnum quality) throws LoginException, WCFException, InvalidOperationInOfflineModeException, Exception, ServerDataRequestException, UnableToLocateHomeComputerConnectionException {
        int gain = 0;
        StreamInfo streamInfo = null;
        if (Preferences.Current().IsReplayGainDisabled()) {
            FileGain = 0;
        } else {
            ReplayGain gainData = track.getReplayGain();

            if (gainData == null) {
                if (Logger.Warn.IsEnabled)
                    Logger.Warn.Write(this, "", "NO LOCAL GAIN DATA NOT FOUND");

                streamInfo = WebApiTrack.GetStreamInfo(track);
                gainData = streamInfo.ReplayGain;
            }

            FileGain = 0;
            if (gainData != null) {
                if (NowPlayingQueue.Current().IsMix() || NowPlayingQueue.Current().is_shuffled()) {
                    gain = (int) gainData.m;
                } else
                    gain = (int) gainData.g;

                if (Preferences.Current().UseAlbumReplayGainOnly() && gainData != null) {
                    gain = (int) gainData.g;
                }
                FileGain = gain;
            } else {
                if (Logger.Warn.IsEnabled)
                    Logger.Warn.Write(this, "", "GAIN DATA NOT FOUND");
                FileGain = -1000;
            }
        }

        File musicFolder = Storage.MusicFolder(context);
        // Reads as (writable music folder) or casting, so an active cast takes the download branch
        // even without storage; anything else streams only.
        if (musicFolder != null && musicFolder.canWrite() || CastManager.Current().isActive()) {
            File localFile;
            String dataSource;
            boolean isDownloaded;

            // A missing file starts a download, and startDownload blocks this thread until enough
            // bytes exist. An existing file is played from its path, and only that case is marked
            // seekable.
            if (!track.IsDownloaded(quality, FileGain)) {
                localFile = track.LocalFile(quality, FileGain);
                isDownloaded = false;

                if (streamInfo == null)
                    streamInfo = WebApiTrack.GetStreamInfo(track);

                dataSource = startDownload(track, true, quality, localFile, streamInfo);
            } else {
                localFile = track.get_LocalPath();
                isDownloaded = true;
                dataSource = localFile.getPath();
            }

            if (CastManager.Current().isActive()) {
                long playingId = get_Item().Track.id;
                dataSource = HttpStreamerNew.Current().BaseUrl() + playingId;
            }

            set_Seekable(isDownloaded);
            InteractionLogging.Action(TrackPlayer.class, "getDataSource", "id:" + track.id, "Q:" + quality + ", G:" + gain + ", URL: " + dataSource);
            // The returned gain is the local variable. It stays 0 when replay gain is disabled or
            // no gain data exists, even though FileGain is -1000 in the latter case.
            return new DataSource((String) dataSource, localFile, gain, track);
        } else {
            return getStreamOnlyDataSource(track, quality);
        }
    }

    /**
     * Refuses to start while already preparing or while a prepare thread exists. The thread builds
     * a new MusicPlayer, picks the quality, chooses an offline, stream-only or download-backed
     * source and sets it on the player. The player's OnPrepared callback then carries out
     * _prepareAction.
     */
    private void PrepareAsync(final Context context, final int audioSessionId) throws Exception {
        if (isPreparing) {
            Logger.Warn.Write(this, "", "Already Preparing");
            return;
        }

        if (_prepareThread != null) {
            Logger.Warn.Write(this, "", "Prepare thread is running");
            return;
        }

        isAborted = false;
        isPreparing = true;
        isScrobbled = false;

        // Negative actions (play, prepare only, fade in) drop the chained next player; a seek
        // position keeps it.
        if (_prepareAction < 0) {
            Logger.Warn.Write(this, "", "-- NEXT PLAYER IS CLEARED");
            NextPlayer = null;
        }

        if (Logger.I.IsEnabled)
            Logger.I.Write(this, "", "Prepare started: " + get_Item().Track.n);

        // Prepare-only runs stay silent. Otherwise the queue is marked busy, and OnReady clears it
        // under the same -2 check.
        if (_prepareAction != -2)
            EventBus.QueueEvents().busy(this, true);
        _prepareThread = new ThreadWithParameter<Integer>("Player: " + _track.Track.n, 0) {
            @Override
            protected void OnRun(Integer parameter) {
                DataSource dataSource = null;

                try {
                    // Inside the thread, this is the thread object. The comparison tells a current
                    // run from one that stopAllThreads or a newer prepare has replaced, and a
                    // replaced run leaves quietly between steps.
                    if (isAborted || _prepareThread != this)
                        return;

                    createMediaPlayerIfNeeded(context, audioSessionId);

                    if (isAborted || _prepareThread != this)
                        return;

                    QualityEnum quality = Preferences.Current().GetQuality(WCFClient.isWiFiAvailable(context), false);
                    if (Logger.Warn.IsEnabled)
                        Logger.Warn.Write(this, "", String.format("Prepare started for: %s", _track.Track.n));

                    if (isAborted || _prepareThread != this)
                        return;

                    Quality = quality;

                    // Offline mode uses the cached file. A stream-only preference or an active
                    // cast uses a stream URI, and everything else uses the download-backed source.
                    if (WCFClient.IsOffline()) {
                        dataSource = getOfflineDataSource(_track.Track);
                    } else {
                        if (Preferences.Current().StreamOnly() || CastManager.Current().isActive()) {
                            dataSource = getStreamOnlyDataSource(_track.Track, quality);
                        } else {
                            dataSource = getDataSource(context, _track.Track, quality);
                        }
                    }

                    if (isAborted || _prepareThread != this)
                        return;

                    Quality = quality;

                    // A null source is turned into an exception so it takes the same failure path
                    // as other prepare errors.
                    if (dataSource == null)
                        throw new NullPointerException("Data source was not set.");

                    if (_player == null || _track == null) {
                        Logger.Error.Write(this, "", "Cannot set datasource because player or track are nulls." + (_player == null) + " - " + (_track == null));
                    } else {
                        if (Logger.Warn.IsEnabled)
                            Logger.Warn.Write(this, "", "Setting data source to: " + dataSource);

                        InteractionLogging.Action(TrackPlayer.class, "PrepareAsync", "setDataSource", dataSource.DataSource, _prepareAction);
                        _player.setDataSource(dataSource.DataSource, dataSource.File, dataSource.Gain, _track.Track);
                    }

                    // While a cast session is suspended the thread waits in one-second steps,
                    // leaving early when aborted or replaced.
                    while (CastManager.Current().isSuspended()) {
                        Thread.sleep(1000);
                        Logger.Error.Write(this, "", "Cast connection is suspended.");
                        if (isAborted || _prepareThread != this) {
                            Logger.Error.Write(this, "", "Aborted");
                            return;
                        }
                    }

                } catch (InterruptedException ex) {
                } catch (FileNotFoundException fnf) {
                    // A missing cached file is reported and aborts this player even when the
                    // thread was already replaced, unlike the general failure branch below.
                    handlePrepareError(_prepareAction, _track, fnf);
                    abort("LocalFileNotFound");
                } catch (Throwable e) {
                    // An aborted or replaced prepare's failures come from its teardown, so they are not
                    // reported as prepare errors.
                    if (isAborted || _prepareThread != this) {
                    } else {
                        InteractionLogging.Action(TrackPlayer.class, "PrepareAsync", "Failed", e.getMessage(), "Downloading: " + isDownloading);
                        Logger.Error.Write(this, "", String.format("Prepare for '%s' failed with error: %s", dataSource, e.getMessage()), e);
                        handlePrepareError(_prepareAction, _track, e);
                        abort("FailedToPrepare");
                    }

                } finally {
                    // Clearing this in finally lets is_PrepareThreadActive and PrepareAsync see
                    // the thread as finished on every exit path. A thread that a newer prepare
                    // replaced (a flip) leaves the newer one's reference alone.
                    if (_prepareThread == this)
                        _prepareThread = null;
                    if (Logger.I.IsEnabled)
                        Logger.I.Write(this, "", "PREPARE THREAD COMPLETE");
                }
            }
        };

        _prepareThread.start();
    }

    /**
     * Posts a failure to the queue unless already aborted; the last argument is false only for
     * prepare-only runs. Errors from the event bus are printed and dropped.
     */
    private void handlePrepareError(Integer prepareAction, PlaylistItem track, Throwable e) {
        Logger.Error.Write(e);

        if (!isAborted) {
            try {
                if (e != null) {
                    EventBus.QueueEvents().failed(this, e.getMessage(), prepareAction.intValue() != -2);
                } else {
                    EventBus.QueueEvents().failed(this, "Prepare of song failed", prepareAction.intValue() != -2);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    public int GetAudioSessionID() {
        return _player != null ? _player.get_AudioSessionId() : -1;
    }

    /**
     * Starts the download, then blocks the calling prepare thread. A duration of 0 makes it wait
     * for the whole file and return its local path. Otherwise it waits for a quality-dependent
     * byte count and returns the HttpStreamerNew URL for the track id. Both waits poll every 500
     * ms and stop early on abort, when isDownloading is false, or on interrupt.
     */
    private String startDownload(Track track, boolean usePlayThreshold, QualityEnum quality, File localFile, StreamInfo streamInfo) {
        Download(quality, streamInfo);

        String dataSource;

        if (track.Duration() == 0) {
            while (!track.get_IsDownloaded()) {
                try {
                    Thread.sleep(500);
                    if (isAborted || !this.isDownloading)
                        break;
                } catch (InterruptedException e) {
                    break;
                }
            }
            dataSource = track.get_LocalPath().getPath();
        } else {
            int PLAY_THRESHOLD;
            // E.g. quality value 2 waits for 150,000 bytes and value 4 for 66,000; any value
            // outside 0 to 4 uses 200,000.
            switch (quality.getValue()) {
                case 0:
                    PLAY_THRESHOLD = 300 * 1000;
                    break;
                case 1:
                    PLAY_THRESHOLD = 200 * 1000;
                    break;
                case 2:
                    PLAY_THRESHOLD = 150 * 1000;
                    break;
                case 3:
                    PLAY_THRESHOLD = 100 * 1000;
                    break;
                case 4:
                    PLAY_THRESHOLD = 66 * 1000;
                    break;
                default:
                    PLAY_THRESHOLD = 200 * 1000;
                    break;
            }

            // WAIT_THRESHOLD equals PLAY_THRESHOLD and is only logged.
            int WAIT_THRESHOLD = PLAY_THRESHOLD;

            while (usePlayThreshold && localFile.length() < PLAY_THRESHOLD) {
                if (Logger.I.IsEnabled)
                    Logger.I.Write(this, "", String.format("Waiting for download threshold %d bytes for %s. Downloaded: %d, Length: %d, quality: %s", WAIT_THRESHOLD, track.n, track.get_DownloadedBytes(), track.get_Length(), quality));

                try {
                    Thread.sleep(500);
                    if (isAborted || !this.isDownloading)
                        break;
                } catch (InterruptedException e) {
                    break;
                }
            }

            long playingId = get_Item().Track.id;
            dataSource = HttpStreamerNew.Current().BaseUrl() + playingId;
        }
        return dataSource;
    }

    /**
     * Clears any earlier abort, decides FileGain from the given stream info and reports how the
     * track can be played. It returns StreamOnly without a writable music folder or on any
     * exception, Canceled when aborted, Downloaded when the file for this quality and gain exists,
     * and Download otherwise. A missing file starts TrackDownloader unless stream-only is
     * preferred.
     */
    DownloadModeEnum EnsureDownloaded(boolean waitForPlayThreshold, Context context, QualityEnum quality, StreamInfo streamInfo) throws ServerDataRequestException, Exception {
        try {
            SetAborted("EnsureDownloaded", false);
            PlaylistItem track = get_Item();

            File musicFolder = Storage.MusicFolder(context);
            if (musicFolder == null || !musicFolder.canWrite())
                return DownloadModeEnum.StreamOnly;

            if (Preferences.Current().IsReplayGainDisabled()) {
                FileGain = 0;
            } else {
                // streamInfo must not be null here; a null one throws, and the catch turns that
                // into StreamOnly, or Canceled if aborted.
                ReplayGain streamGainData = streamInfo.ReplayGain;
                if (streamGainData != null && streamGainData.c) {
                    int gain;
                    if (NowPlayingQueue.Current().IsMix() || NowPlayingQueue.Current().is_shuffled()) {
                        gain = (int) streamGainData.m;
                    } else
                        gain = (int) streamGainData.g;

                    if (Preferences.Current().UseAlbumReplayGainOnly()) {
                        gain = (int) streamGainData.g;
                    }
                    FileGain = gain;
                } else {
                    FileGain = -1000;
                }
            }


            File localFile = track.Track.LocalFile(quality, FileGain);

            if (Logger.I.IsEnabled)
                Logger.I.Write(this, "", String.format("Local file would be: %s", localFile.getPath()));

            if (Logger.D.IsEnabled)
                Logger.D.Write("EnsureDownloaded", String.format("Track Length %d", track.Track.get_Length()));

            boolean isDownloaded = track.Track.IsDownloaded(quality, FileGain);
            if (Logger.I.IsEnabled)
                Logger.I.Write("EnsureDownloaded", String.format("DOWNLOADED? %b", isDownloaded));

            if (this.isAborted)
                return DownloadModeEnum.Canceled;

            if (!isDownloaded && !Preferences.Current().StreamOnly()) {
                // Wi-Fi-only streaming without Wi-Fi returns Download without starting the
                // transfer.
                if (Preferences.Current().IsWiFiStreamingOnly() && !WCFClient.isWiFiAvailable(context)) {
                    return DownloadModeEnum.Download;
                }

                Download(quality, streamInfo);

                int PLAY_THRESHOLD;
                switch (quality.getValue()) {
                    case 0:
                        PLAY_THRESHOLD = 300 * 1000;
                        break;
                    case 1:
                        PLAY_THRESHOLD = 200 * 1000;
                        break;
                    case 2:
                        PLAY_THRESHOLD = 150 * 1000;
                        break;
                    case 3:
                        PLAY_THRESHOLD = 100 * 1000;
                        break;
                    case 4:
                        PLAY_THRESHOLD = 66 * 1000;
                        break;
                    default:
                        PLAY_THRESHOLD = 200 * 1000;
                        break;
                }

                int WAIT_THRESHOLD = PLAY_THRESHOLD;

                // Unlike startDownload, an interrupt during the sleep leaves through the catch as
                // StreamOnly or Canceled rather than breaking out of the loop.
                while (waitForPlayThreshold && localFile.length() < PLAY_THRESHOLD) {
                    if (this.isAborted)
                        return DownloadModeEnum.Canceled;

                    if (Logger.I.IsEnabled)
                        Logger.I.Write(this, "", String.format("Waiting for download threshold %d bytes for %s. Downloaded: %d, Length: %d, quality: %s", WAIT_THRESHOLD, track.Track.n, track.Track.get_DownloadedBytes(), track.Track.get_Length(), quality));

                    Thread.sleep(500);
                    if (!this.isDownloading)
                        break;
                }
            }

            if (Logger.I.IsEnabled)
                Logger.I.Write(this, "", String.format("Download threshold reached for %s. Downloaded: %d, Length: %d", track.Track.n, track.Track.get_DownloadedBytes(), track.Track.get_Length()));

            // Download is also returned for a missing file when stream-only is preferred, because
            // that case skips the transfer and isDownloaded stays false.
            return isDownloaded ? DownloadModeEnum.Downloaded : DownloadModeEnum.Download;
        } catch (Exception ignore) {
            if (this.isAborted)
                return DownloadModeEnum.Canceled;

            return DownloadModeEnum.StreamOnly;
        }
    }

    public void Play(Context context, boolean fadeIn) {
        Play(context, fadeIn, 0);
    }

    /**
     * While preparing, it only records -1 so that OnPrepared plays when ready. A prepared player
     * starts at once: fadeIn true or casting goes through play(), while false fades in from 0 at
     * Fast speed. An unprepared player records -1, -3, or checkPosition when positive, and then
     * prepares with audio session -1. E.g. Play(ctx, true, 42) stores 42, and OnPrepared seeks to
     * 42 seconds, 42000 ms.
     */
    public void Play(Context context, boolean fadeIn, int checkPosition) {
        try {
            if (isPreparing) {
                if (Logger.Warn.IsEnabled)
                    Logger.Warn.Write(this, "", String.format("Cannot play yet. Track %s is in Preparing state", _track.Track.n));

                _prepareAction = -1;
                return;
            }

            // Clears an earlier abort, because play() and case1 ignore calls while isAborted is
            // set.
            SetAborted("", false);

            if (isPrepared()) {
                if (fadeIn || CastManager.Current().isActive()) {
                    play();
                } else {
                    if (_player != null) {
                        fadeInImpl(0, true);
                    }
                }
            } else {
                if (Logger.Warn.IsEnabled)
                    Logger.Warn.Write(this, "", String.format("Track %s is not yet prepared to start.", get_Item().Track.n));

                _prepareAction = fadeIn ? -1 : -3;
                if (checkPosition > 0) {
                    _prepareAction = checkPosition;
                }
                PrepareAsync(context, -1);
            }
        } catch (Throwable e) {
            Logger.Error.Write(e);
        }
    }

    /**
     * Records prepare-only so a pending prepare does not start playback, and pauses only a player
     * that is already prepared.
     */
    void Pause() {
        _prepareAction = -2;
        if (isPrepared()) {
            pause();
        }
    }

    /**
     * Prepare-only is recorded after the teardown, so a later prepare does not start playback
     * unless Play sets a new action.
     */
    public void abort(String reason) {
        SetAborted(reason, true);
        _prepareAction = -2;
        NextPlayer = null;
    }


    /**
     * newPosition is in seconds. A player with an HTTP source that is not downloading, not flagged
     * IsStreaming, not already flipped and not casting is flipped: it is released and prepared
     * again with the position as its action. Otherwise the player seeks directly in milliseconds,
     * e.g. 90 becomes 90000.
     */
    public void Seek(Context context, int newPosition) throws IllegalStateException, Exception {
        if (Logger.D.IsEnabled)
            Logger.D.Write(this, "Seek", "Seek to: " + newPosition + " / " + get_Item().Track.Duration());

        if (Logger.I.IsEnabled && _player != null)
            Logger.I.Write(this, "", String.format(">>>>>>>>>>>>>>>>>DURATION: %d", _player.duration()));

        if (_player != null) {
            if (!isDownloading && isHttp() && !IsStreaming() && !IsFlipped && !CastManager.Current().isActive()) {
                try {
                    if (Logger.Warn.IsEnabled)
                        Logger.Warn.Write(this, "Seek", "Flipping to: " + newPosition);
                    Flip(context, newPosition);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                _seekPosition = newPosition * 1000;
                _player.seek(_seekPosition);
            }

        } else {
            if (Logger.Warn.IsEnabled)
                Logger.Warn.Write(this, "Seek", "SEEK command without a player");
        }
    }

    /**
     * Runs the play-count update on its own thread so the caller does not wait for it.
     */
    public void UpdatePlayCount() {
        new ThreadWithParameter<Track>("PlayCount: " + _track.Track.n, _track.Track) {
            @Override
            protected void OnRun(Track parameter) {
                parameter.UpdatePlayCount();
            }
        }.start();
    }

    /**
     * NextPlayer is cleared first, so it stays null when either player is missing or MusicPlayer
     * refuses the chain.
     */
    void setNextPlayer(TrackPlayer nextPlayer) throws Exception {
        Logger.I.Write(this, "", "Clearing next player");
        NextPlayer = null;

        if (_player == null || nextPlayer == null) {
            Logger.I.Write(this, "", "No player to set next to.");
            return;
        }

        TrackPlayer player = nextPlayer;
        if (_player.setNextMediaPlayer(player._player)) {
            Logger.Warn.Write(this, "", "-- NEXT PLAYER IS SET");
            NextPlayer = player;
        } else {
            Logger.I.Write(this, "", "Next player could not be set.");
        }
    }

    /**
     * Re-prepares this track from scratch with seekPosition as the prepare action, and does
     * nothing when already flipped or streaming. ReleasePlayer clears IsFlipped and the prepare
     * state so PrepareAsync is not blocked. IsFlipped is set afterwards so the Seek run by
     * OnPrepared seeks directly instead of flipping again.
     */
    void Flip(Context context, long seekPosition) throws Exception {
        if (IsFlipped)
            return;

        if (IsStreaming()) {
            Logger.Error.Write(this, "", "Streaming. Cannot flip.");
            return;
        }

        if (Logger.I.IsEnabled)
            Logger.I.Write(this, "Flip", "Seek position: " + seekPosition);

        if (_player != null)
            ReleasePlayer("Flip");

        if (Logger.I.IsEnabled) {
            Logger.I.Write(this, "", "Calling prepare for position: " + seekPosition);
        }

        _prepareAction = (int) seekPosition;
        PrepareAsync(context, -1);
        IsFlipped = true;
    }

    /**
     * Any failure, including a missing player, reads as not playing.
     */
    public boolean IsPlaying() {
        boolean IsPlaying = false;
        try {
            IsPlaying = isPrepared() && _player.isPlaying();
        } catch (Throwable e) {
        }
        return IsPlaying;
    }

    public void IsPlaying(String tag, boolean value) {
        if (_player != null) {
            _player.isPlaying(tag, value);
        }
    }

    public int GetCurrentPosition() {
        return GetCurrentPosition(false);
    }

    /**
     * Returns 0 when there is no player, because the failure is swallowed. The value is in seconds
     * by default, e.g. 61500 ms gives 61.
     */
    public int GetCurrentPosition(boolean inMillis) {
        int position = 0;
        try {
            position = inMillis ? _player.position() : _player.position() / 1000;
        } catch (Throwable e) {
        }

        return position;
    }

    /**
     * Uses the player's duration in seconds when prepared and falls back to the track's own
     * duration while that is 0.
     */
    public int GetDuration() {
        int duration = 0;
        try {
            if (isPrepared())
                duration = _player.duration() / 1000;
        } catch (Throwable e) {
        }

        if (duration == 0 && _track != null && _track.Track != null)
            duration = _track.Track.Duration();

        return duration;
    }

    public int get_BufferedPct() {
        return _player != null ? _player.BufferedPct : 0;
    }

    public PlaylistItem get_Item() {
        return _track;
    }

    /**
     * Prepares ahead without playing: action -2 skips the busy event and makes OnPrepared only
     * notify the queue. An already-prepared player is left alone.
     */
    void PrepareAt50Pct(Context context, int audioSessionId) {
        try {
            SetAborted("", false);
            if (!isPrepared()) {
                NextPlayer = null;

                _prepareAction = -2;
                PrepareAsync(context, audioSessionId);
            }
        } catch (Throwable e) {
            Logger.Error.Write(e);
        }
    }

    /**
     * Applies only to an initialized player; failures are ignored.
     */
    public void SetVolume(float value) {
        try {
            if (_player != null && _player.isInitialized()) {
                _player.setVolume(value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same rules as SetVolume: only an initialized player is ducked, and failures are ignored.
     */
    public void duck(float value) {
        try {
            if (_player != null && _player.isInitialized()) {
                _player.duck(value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Releases the listeners first, then fades out a player that is playing. The reference is
     * nulled before abort, so SetAborted does not dispose that player and the fade can run to its
     * end. This TrackPlayer is aborted either way.
     */
    public void Fadeout(MusicPlayer.FadeInSpeed seconds) {
        if (Logger.Warn.IsEnabled)
            Logger.Warn.Write(this, "", "(((( FADEOUT IS CALLED ))))");

        if (_player != null) {
            _player.releaseEventListeners();
        }
        try {
            if (_player != null && IsPlaying()) {
                case2(seconds);
            }
        } catch (Throwable ignored) {
        } finally {
            _player = null;
            abort("Fadeout");
        }
    }

    private void fadeInImpl(float startAt, boolean instantly) {
        if (_player != null) {
            case1(startAt, instantly);
        }
    }

    /**
     * Fades in from startAt at Cross speed.
     */
    public void Fadein(float startAt) {
        if (_player != null) {
            fadeInImpl(startAt, false);
        }
    }

    /**
     * Uses the running downloader's speed once it is known (zero or more), otherwise the last
     * speed stored in Settings.
     */
    public int GetLastSpeed() {
        if (_downloader != null && _downloader.Speed >= 0)
            return _downloader.Speed;
        else
            return Settings.Current().GetLastDownloadSpeed();
    }

    /**
     * Starts at most one TrackDownloader and is skipped while isDownloading is set or a downloader
     * exists. The downloader receives the current FileGain, so the gain must be chosen before this
     * call. Its callbacks report to NowPlayingQueue and clear the downloader reference.
     */
    void Download(final QualityEnum quality, final StreamInfo streamInfo) {
        if (isDownloading) {
            if (Logger.Warn.IsEnabled)
                Logger.Warn.Write(this, "", String.format("Track %s already in download state.", get_Item().Track.n));

            return;
        }
        if (_downloader == null) {
            _downloader = new TrackDownloader(this, quality, FileGain, streamInfo, new DownloadEvents() {
                @Override
                public void Started() {
                    NowPlayingQueue.Current().OnDownloadStarted(TrackPlayer.this);
                }

                @Override
                public void Failed(Throwable e) {
                    // A Wi-Fi-only refusal aborts this player, posts a warning, and pauses
                    // playback when this is the queue's current track, matched by track id. Other
                    // failures go to the queue, and errors here are dropped.
                    try {
                        isDownloading = false;
                        _downloader = null;

                        if (e instanceof WiFiOnlyModeException) {
                            abort("Download WiFi Only. Aborting");
                            NowPlayingQueue.Current().OnWarning(e.getMessage());
                            final NowPlayingQueue queue = NowPlayingQueue.Current();
                            TrackPlayer currentTrack = queue.get_CurrentTrack();
                            if (currentTrack != null && currentTrack.get_Item().Track.id == get_Item().Track.id)
                                EventBus.MediaButtonEvents().pause("TrackDownloader", true);
                        } else {
                            NowPlayingQueue.Current().OnDownloadFailed(TrackPlayer.this, e.getMessage());
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void Complete() {
                    // A player is needed to update seekability and to flip; the queue is told of
                    // completion either way.
                    if (_player != null) {
                        if (Logger.D.IsEnabled)
                            Logger.D.Write(this, "", String.format("---------> DOWNLOADED <----------. Prepare state: %s, Format: %s",
                                    _player.getPrepareState(),
                                    get_Item().Track.GetStreamingFormat(Quality)));
                        set_Seekable(true);

                        isDownloading = false;
                        _downloader = null;

                        // After the download completes, a non-streaming player that is not playing
                        // yet is flipped onto the local file. The queue must be playing with more
                        // than 15 left to play. The new prepare keeps the pending action: a track
                        // waiting to play still plays, a track prepared ahead stays prepared.
                        if (!IsStreaming() && !_player.isPlaying() && NowPlayingQueue.Current().IsPlaying() && NowPlayingQueue.Current().LeftToPlay > 15) {
                            try {
                                Flip(MyApp.GetApplicationContext(), _prepareAction);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    NowPlayingQueue.Current().OnDownloadComplete(TrackPlayer.this);
                }

                @Override
                public void Ended(boolean isAborted) {
                    // Clears the download state for both normal and aborted endings before telling
                    // the queue.
                    isDownloading = false;
                    _downloader = null;

                    if (Logger.I.IsEnabled)
                        Logger.I.Write(this, "", String.format("Track %s download ended. IsAborted? %b", get_Item().Track.n, isAborted));
                    NowPlayingQueue.Current().OnDownloadEnded(TrackPlayer.this);
                }
            });

            if (Logger.I.IsEnabled)
                Logger.I.Write(TrackPlayer.this, "", String.format("Starting download for %s", get_Item().Track.n));
            _downloader.start();
        }
    }

    public void set_Seekable(boolean value) {
        if (_player != null)
            _player.IsSeekable = value;
    }

    public boolean isSeekable() {
        return _player != null ? _player.IsSeekable : false;
    }

    public boolean isHttp() {
        return _player != null ? _player.IsHttp : false;
    }

    public boolean isFadingOut() {
        return _player != null ? _player.IsFadingOut : false;
    }

    public MusicPlayer innerPlayer() {
        return _player;
    }

    /**
     * Lets callers finish the current player without holding a reference to it.
     */
    public void OnCompleted() {
        OnCompleted(_player);
    }

    /**
     * Starts the chained next player through Play with fadeIn true, unless casting or it is
     * already playing internally, and then tells the queue. This player is released in finally, so
     * it is torn down even when notification fails.
     */
    @Override
    public void OnCompleted(MusicPlayer mp) {
        try {
            if (Logger.I.IsEnabled)
                Logger.I.Write(this, "", String.format("Track '%s' finished. Is next Player Set? %b", _track.Track.n, NextPlayer != null));

            if (!CastManager.Current().isActive() && NextPlayer != null && NextPlayer._player != null && !NextPlayer._player.isPlayingInternal())
                NextPlayer.Play(MyApp.GetApplicationContext(), true, 0);

            Logger.Warn.Write(this, "", "Notifying queue on track playback complete");
            NowPlayingQueue.Current().OnPlayComplete(this, false);
        } catch (Exception e) {
            Logger.Error.Write(e);
        } finally {
            ReleasePlayer("finally onCompletion");
        }
    }

    public void Died() {
        Died(_player);
    }

    /**
     * Reports completion to the queue with the failure flag set, then aborts; the release in
     * finally runs the teardown a second time.
     */
    @Override
    public void Died(MusicPlayer mp) {
        try {
            if (Logger.Error.IsEnabled)
                Logger.Error.Write(this, "", String.format("Track '%s' finished. Is next Player Set? %b", _track.Track.n, NextPlayer != null));

            NowPlayingQueue.Current().OnPlayComplete(this, true);
            abort("onCompletion");
            if (Logger.D.IsEnabled)
                Logger.D.Write(this, "onCompletion", String.format("Track %s complete.", _track.Track.n));
        } catch (Exception e) {
            Logger.Error.Write(e);
        } finally {
            ReleasePlayer("finally onCompletion");
        }
    }

    /**
     * Clears the busy state set in PrepareAsync, under the same -2 check, and tells the queue the
     * prepare is complete.
     */
    private void OnReady() {
        if (Logger.V.IsEnabled)
            Logger.V.Write(this, "", "Prepared");

        if (_prepareAction != -2)
            EventBus.QueueEvents().busy(this, false);

        NowPlayingQueue.Current().OnPrepareComplete(this);

        if (Logger.V.IsEnabled)
            Logger.V.Write(this, "", "Prepare Complete");
    }

    /**
     * Prepared means a player exists and reports itself initialized; a disposed or not yet
     * prepared player reads as false.
     */
    public boolean isPrepared() {
        return _player != null && _player.isInitialized();
    }

    /**
     * When chaining fails, the next TrackPlayer is disposed, not just unlinked.
     */
    @Override
    public void OnNextPlayerSet(boolean isSet) {
        if (!isSet && NextPlayer != null) {
            NextPlayer.dispose();
            NextPlayer = null;
        }
    }

    /**
     * Late callbacks after an abort are ignored. Otherwise the pending action runs: -1 plays if
     * the queue is playing and -2 does nothing. -3 fades in, or plays when casting, if the queue
     * is playing and a player exists. Any other value is a position in seconds passed to Seek. The
     * queue is then notified, any next player set during preparation is chained, and errors are
     * swallowed.
     */
    @Override
    public void OnPrepared(MusicPlayer mp) {

        if (isAborted) {
            Logger.Error.Write(this, "", "Ignoring Prepared event because it is already aborted.");
            return;
        }

        isPreparing = false;

        try {
            Logger.Warn.Write(this, "", "Track prepared for action: " + _prepareAction);
            switch (_prepareAction) {
                case -1:
                    if (NowPlayingQueue.Current().IsPlaying()) {
                        play();
                    }
                    break;

                case -2:
                    break;

                case -3:
                    if ((!NowPlayingQueue.Current().IsPlaying()) || (_player == null)) {
                        break;
                    }
                    if (CastManager.Current().isActive()) {
                        play();
                    } else {
                        fadeInImpl(0, true);
                    }

                    break;

                default:
                    if (NowPlayingQueue.Current().IsPlaying()) {
                        Seek(MyApp.GetApplicationContext(), _prepareAction);
                    }
                    break;
            }

            // Checked again so an abort during the action skips the queue notification and the
            // chaining.
            if (isAborted) {
                return;
            }

            OnReady();
            if (!isAborted && NextPlayer != null) {
                setNextPlayer(NextPlayer);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Result of EnsureDownloaded, telling the caller whether the file exists, is being fetched,
     * must be streamed, or the player was aborted.
     */
    enum DownloadModeEnum {
        Downloaded,
        Download,
        StreamOnly,
        Canceled
    }

    /**
     * Result of the data-source methods, handed field by field to MusicPlayer.setDataSource.
     */
    private class DataSource {
        public String DataSource;
        public File File;
        public int Gain;
        public Track Track;

        public DataSource(String dataSource, File file, int gain, Track track) {
            this.DataSource = dataSource;
            this.File = file;
            this.Gain = gain;
            this.Track = track;
        }
    }

    enum StateEnum {Stopped, Playing, Paused}
}
