/*
 * Tests songs downloaded for offline use and the removal of cached files. Because tests share one
 * process, media player hooks record each created player and turn file descriptors into a digest
 * of their bytes, and backOnline undoes the offline state after each test. The first test plays a
 * downloaded song offline and checks that the player got exactly the server's audio bytes with no
 * track request. The second deletes a playlist's local files offline while a separately downloaded
 * song keeps its bytes. The third fills storage so that a song cached by playing is evicted while
 * a pinned download stays.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;

import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Model.Storage;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.wcf.TrackService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/** Songs downloaded for offline use play with the app offline; cached files go away when they should. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlayTest {
    private AppDriver d;
    /**
     * Filled by the create listener registered in the first test, and read under the same lock.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** Switches the app's mode from the drawer (Go Offline / Go Online → Yes), as the user does; runs to the wall. */
    static TheWallActivity switchMode(AppDriver d, String item) {
        assertTrue(DownloadUi.nav(d.current, item));
        // The latest dialog is taken to be the confirmation that the drawer item just opened.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen before the switch is kept so that the wait ends only on a new wall that is
        // not finishing.
        final android.app.Activity from = d.current;
        assertTrue(d.runUntil(() -> d.current != from && d.current instanceof TheWallActivity && !d.current.isFinishing(), 60000));
        d.settle(2000, 20000);
        return (TheWallActivity) d.current;
    }

    /** What a media player is given as an open file: "file:" and a digest of the file's bytes. */
    static String content(byte[] b) throws Exception {
        // The digest is read as a positive BigInteger and printed in hex, which drops leading zero
        // digits; both the descriptor transform and the expected value pass through here, so they
        // still compare equal.
        return "file:" + new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(b)).toString(16);
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Reads 8 KiB at a time until read returns -1, and leaves the stream open.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    @After
    public void backOnline() {
        // as Go Online does, without the restart: nothing plays, online
        if (NowPlayingQueue.Current() != null) NowPlayingQueue.Current().clear();
        WCFClient.SetOfflineMode(false);
        Preferences.Current().IsOfflineOnStart(false);
        TrackService.dbResetDownloadState(true);
    }

    @Test
    public void downloadedSongPlaysWithTheAppOffline() throws Throwable {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> { synchronized (players) { players.add(mp); } });
        // Each opened file descriptor shows as "file:" plus its digest; a read failure yields
        // "unreadable", which never equals an expected digest.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try { return content(readAll(new FileInputStream(fd))); } catch (Exception e) { return "unreadable"; }
        });
        d = new AppDriver();
        assertNotNull(DownloadUi.start(d, "j15_offline", true));
        DownloadUi.songs(d);
        DownloadUi.downloadSong(d, "Finale");
        assertTrue(d.runUntil(() -> DownloadUi.pinned(d, "Finale"), 30000));

        switchMode(d, "Go Offline");
        assertTrue(WCFClient.IsOffline());
        // The log length here marks where the requests made while offline begin.
        int served = d.server.requests.size();
        // offline, the Songs screen lists the songs on the device
        DownloadUi.songs(d);
        assertTrue(d.runUntil(() -> DownloadUi.row(d.current, "Finale") != null, 20000));
        // "Allegro" was never downloaded, so it must be absent from the offline list.
        assertFalse(DownloadUi.rows(d.current).toString().contains("Allegro"));
        assertTrue(DownloadUi.rowMenu(d.current, "Finale", "Play"));
        assertTrue(d.runUntil(() -> NowPlayingQueue.Current().IsPlaying(), 30000));
        assertEquals("Finale", NowPlayingQueue.Current().get_CurrentTrack().get_Item().Track.n);
        // the queue reports playing as it starts the song, at times before its media player is made
        assertTrue(d.runUntil(() -> { synchronized (players) { return !players.isEmpty(); } }, 10000));
        MediaPlayer mp;
        synchronized (players) { mp = players.get(players.size() - 1); }
        // Matching digests show that the player opened a file holding exactly the server's audio
        // for Finale.
        assertEquals("the player plays the downloaded file", DataSource.toDataSource(content(d.server.library.audio(DownloadUi.track(d, "Finale")))), shadowOf(mp).getDataSource());
        for (String r : DownloadUi.requestsSince(d, served)) {
            assertFalse(r, r.contains("/mobile/track"));
        }
    }

    @Test
    public void playlistLocalFilesAreDeletedOffline() throws Throwable {
        d = new AppDriver();
        DownloadUi.seedPlaylist(d, "j15_offline");
        assertNotNull(DownloadUi.start(d, "j15_offline", true));
        List<String> menu = DownloadUi.rowMenuOn(d, "Playlists", "Night Drive");
        // The menu is read online before any download, and at that point the delete item must not
        // be offered.
        assertFalse("online there is nothing to delete", menu.contains("Delete Playlist Local Files"));
        assertTrue(DownloadUi.rowMenu(d.current, "Night Drive", "Download Playlist Songs"));
        DownloadUi.songs(d);
        DownloadUi.downloadSong(d, "Resonance");
        // All three titles must be pinned before their files are recorded.
        for (String s : new String[]{"Square One", "Low Pass", "Resonance"}) assertTrue(s, d.runUntil(() -> DownloadUi.pinned(d, s), 30000));
        // The paths are taken while online so that their removal can be checked after the switch.
        File square = Track.Get(DownloadUi.track(d, "Square One").id).get_LocalPath();
        File low = Track.Get(DownloadUi.track(d, "Low Pass").id).get_LocalPath();

        switchMode(d, "Go Offline");
        DownloadUi.open(d, "Playlists", "Night Drive");
        assertTrue(DownloadUi.rowMenu(d.current, "Night Drive", "Delete Playlist Local Files"));
        assertFalse(square.exists());
        assertFalse(low.exists());
        for (String s : new String[]{"Square One", "Low Pass"}) {
            Track t = Track.Get(DownloadUi.track(d, s).id);
            assertFalse(s, t.get_IsPinned());
            assertFalse(s, t.get_IsDownloaded());
        }
        // Resonance, downloaded on its own, still holds the server's bytes after the playlist's
        // files are removed.
        DownloadUi.assertHasServerBytes(d, "Resonance");
    }

    static boolean cached(AppDriver d, String title) {
        try {
            Track t = Track.Get(DownloadUi.track(d, title).id);
            // A downloaded flag without a local path does not count as cached, and any Throwable
            // means not cached.
            return t.get_IsDownloaded() && t.get_LocalPath() != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /** On the Songs screen: the song's menu → Play; runs until it plays, then goes back to the list. */
    static void play(AppDriver d, String title) {
        android.app.Activity songs = d.current;
        assertTrue(DownloadUi.rowMenu(songs, title, "Play"));
        assertTrue(d.runUntil(() -> NowPlayingQueue.Current().IsPlaying() && title.equals(NowPlayingQueue.Current().get_CurrentTrack().get_Item().Track.n), 30000));
        android.app.Activity player = d.runUntilScreen(com.calrazo.homedj.ui.PlayerActivityNew.class, 20000);
        DownloadUi.back(player);
        // the driver opens screens; going back to one is ours to follow
        d.current = songs;
    }

    @Test
    public void cachedSongsGoOldestFirstWhenSpaceRunsLowButDownloadsStay() throws Throwable {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        d = new AppDriver();
        assertNotNull(DownloadUi.start(d, "j15_offline", true));
        DownloadUi.songs(d);
        DownloadUi.downloadSong(d, "Lantern");
        assertTrue(d.runUntil(() -> DownloadUi.pinned(d, "Lantern"), 30000));
        // Morning Road is cached only by being played, unlike Lantern, which was downloaded.
        play(d, "Morning Road");
        assertTrue(d.runUntil(() -> cached(d, "Morning Road"), 30000));
        File morning = Track.Get(DownloadUi.track(d, "Morning Road").id).get_LocalPath();

        // the storage fills up; the next song played is cached too
        ShadowStatFs.registerStats(Storage.MusicFolder(d.app).getParent(), 1 << 20, 10, 10);
        play(d, "Paper Sky");
        // The older cached file, Morning Road's, is removed first, while Lantern's download must
        // keep its bytes.
        assertTrue(d.runUntil(() -> !morning.exists(), 30000));
        assertFalse(cached(d, "Morning Road"));
        assertTrue(cached(d, "Paper Sky"));
        DownloadUi.assertHasServerBytes(d, "Lantern");
    }
}
