/*
 * Checks that, offline, the player plays a cached song from its local file at the replay gain it
 * had online. An online shuffle plays and caches one track, and the test records its track, local
 * path and gain. It then pauses playback through the media session and goes offline through the
 * drawer. Shuffle All offline must play the same track with the cached path as its data source,
 * the same gain, and no new stream request.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.domain.MusicPlayer;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.stubs.server.Streaming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Offline, the player plays the songs cached on the phone, at the gain they were cached with. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekingReceiver.class)
public class OfflinePlaybackTest {

    @Test
    public void offlineTheCachedSongPlaysFromItsFile() throws Exception {
        PlaybackHelp.mediaInfo(60000);
        AppDriver d = PlaybackHelp.signedIn("t13b_offline");
        TheWallActivity wall = (TheWallActivity) d.current;
        TrackPlayer first = PlaybackHelp.shuffleAll(d);
        Track t = first.get_Item().Track;
        File cached = t.get_LocalPath();
        int gain = first.getCurrentReplayGainValue();
        PlaybackHelp.sessionCall(d.app, "Pause");
        assertTrue(d.runUntil(() -> !NowPlayingQueue.Current().IsPlaying(), 5000));

        // the drawer's Go Offline, confirmed; the app starts again offline
        d.current = wall;
        // The wall is made the driver's current screen again just before this, so the wait below
        // can tell the restarted wall apart from it.
        assertTrue(PlaybackHelp.nav(wall, "Go Offline"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.runUntil(() -> WCFClient.IsOffline() && d.current instanceof TheWallActivity && d.current != wall && !d.current.isFinishing(), 30000));
        int streamed = streams(d);

        // Shuffle All offline plays the one cached song, from its file
        TrackPlayer offline = PlaybackHelp.shuffleAll(d);
        assertEquals(t.id, offline.get_Item().Track.id);
        // _dataSource is a field of MusicPlayer read by reflection from the track's inner player.
        assertEquals(cached.getPath(), PlaybackHelp.field(MusicPlayer.class, "_dataSource").get(offline.innerPlayer()));
        assertEquals(gain, offline.getCurrentReplayGainValue());
        assertEquals(streamed, streams(d));
    }

    private static int streams(AppDriver d) {
        int n = 0;
        // Iterates a copy of the log and counts requests naming Streaming.STREAM or "StreamFile2".
        for (String r : d.server.requests.toArray(new String[0])) if (r.contains(Streaming.STREAM) || r.contains("StreamFile2")) n++;
        return n;
    }
}
