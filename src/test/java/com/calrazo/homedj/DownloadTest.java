/*
 * Tests offline downloading end to end on a stub server. A menu choice queues songs, the download
 * service fetches them, pins the Track and writes its file, and the Songs screen then marks the
 * song as cached. It also checks the service's rules: Wi-Fi-only downloads wait for a connectivity
 * broadcast, quality follows the network, and low storage or the size limit stops the queue with
 * an error on the first entry. Each test stores its AppDriver in the field, and @After clears the
 * queue and the four download preferences so every test starts alike.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.calrazo.homedj.Model.Storage;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.ui.ArtistsActivity;
import com.calrazo.homedj.ui.FolderBrowserActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.homedjlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Downloading songs for offline use from the library's menus, and the rules the download service keeps. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private AppDriver d;

    @After
    public void leaveNothingQueued() {
        TrackService.dbResetDownloadState(true);
        // Removes every download preference a test may set, so defaults apply again; commit writes
        // synchronously before the next test starts.
        DownloadUi.prefs().edit().remove("DownloadWiFiQuality").remove("DownloadQuality").remove("DownloadWiFiOnly").remove("DownloadSpaceLimit").commit();
    }

    @Test
    public void songMenuDownloadsTheSongForOffline() throws Throwable {
        d = new AppDriver();
        TheWallActivity wall = DownloadUi.start(d, "j15_user", true);
        assertNotNull(wall);
        final List<Intent> progress = new ArrayList<>();
        // Records every progress broadcast, so the last one can be checked for 100 percent.
        IntentFilter f = new IntentFilter("com.calrazo.homedj.TRACK_DOWNLOAD_PROGRESS");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        d.app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { progress.add(intent); }
        }, f);

        wall.findViewById(R.id._songs).findViewById(R.id._main).performClick();
        assertNotNull(d.runUntilScreen(TracksActivity.class, 20000));
        assertTrue(d.runUntil(() -> DownloadUi.row(d.current, "Walking Bass") != null, 20000));
        List<String> menu = DownloadUi.openRowMenu(d.current, DownloadUi.row(d.current, "Walking Bass"));
        // Before downloading, the menu lacks Delete Cached File; the end of the test checks that
        // it then appears.
        assertFalse("not downloaded yet", menu.contains("Delete Cached File"));
        assertTrue(DownloadUi.choose(d.current, "Download"));
        assertTrue(ShadowToast.showedToast("Songs added to Download Queue."));

        assertTrue(d.runUntil(() -> DownloadUi.pinned(d, "Walking Bass"), 30000));
        DownloadUi.assertHasServerBytes(d, "Walking Bass");
        Track t = Track.Get(DownloadUi.track(d, "Walking Bass").id);
        assertTrue(t.get_IsDownloaded());
        long size = d.server.library.audio(DownloadUi.track(d, "Walking Bass")).length;
        // The final broadcast must report pct 100 and a current value equal to the server's audio
        // length in bytes.
        assertTrue(d.runUntil(() -> !progress.isEmpty() && progress.get(progress.size() - 1).getIntExtra("pct", 0) == 100, 10000));
        Intent last = progress.get(progress.size() - 1);
        assertEquals("Walking Bass", last.getStringExtra("song"));
        assertEquals(size, last.getLongExtra("current", 0));
        assertTrue(DownloadUi.queue().isEmpty());

        // back on the Songs screen the song shows as cached and offers to delete its file
        DownloadUi.songs(d);
        assertTrue(d.runUntil(() -> DownloadUi.showsCached(d, "Walking Bass"), 20000));
        // Smoky Room was never downloaded and stays unmarked, showing the mark is per song.
        assertFalse(DownloadUi.showsCached(d, "Smoky Room"));
        assertTrue(DownloadUi.openRowMenu(d.current, DownloadUi.row(d.current, "Walking Bass")).contains("Delete Cached File"));
    }

    @Test
    public void songMenuDeletesTheCachedFile() throws Throwable {
        d = new AppDriver();
        assertNotNull(DownloadUi.start(d, "j15_user", true));
        DownloadUi.songs(d);
        DownloadUi.downloadSong(d, "Smoky Room");
        assertTrue(d.runUntil(() -> DownloadUi.pinned(d, "Smoky Room"), 30000));
        File f = Track.Get(DownloadUi.track(d, "Smoky Room").id).get_LocalPath();
        assertTrue(f.exists());

        DownloadUi.songs(d);
        assertTrue(d.runUntil(() -> DownloadUi.showsCached(d, "Smoky Room"), 20000));
        assertTrue(DownloadUi.rowMenu(d.current, "Smoky Room", "Delete Cached File"));
        // Deleting removes the file at once, before the list refreshes.
        assertFalse(f.exists());
        assertTrue(d.runUntil(() -> !DownloadUi.showsCached(d, "Smoky Room"), 10000));
        Track t = Track.Get(DownloadUi.track(d, "Smoky Room").id);
        assertFalse(t.get_IsPinned());
        assertFalse(t.get_IsDownloaded());
        // Deletion clears all three pieces of state: pinned, downloaded and the local path.
        assertNull(t.get_LocalPath());
        assertFalse(DownloadUi.openRowMenu(d.current, DownloadUi.row(d.current, "Smoky Room")).contains("Delete Cached File"));
    }

    @Test
    public void artistFolderAndPlaylistMenusDownloadAllTheirSongs() throws Throwable {
        d = new AppDriver();
        // The playlist is seeded before sign-in so that the Playlists screen lists Night Drive.
        DownloadUi.seedPlaylist(d, "j15_user");
        assertNotNull(DownloadUi.start(d, "j15_user", true));

        assertTrue(DownloadUi.nav(d.current, "Artists"));
        assertNotNull(d.runUntilScreen(ArtistsActivity.class, 20000));
        assertTrue(d.runUntil(() -> DownloadUi.row(d.current, "Chamber Strings") != null, 20000));
        assertTrue(DownloadUi.rowMenu(d.current, "Chamber Strings", "Download"));
        // Each of the artist's songs is waited for separately, up to 30 seconds each.
        for (String s : new String[]{"Allegro", "Adagio", "Minuet", "Finale"}) {
            assertTrue(s, d.runUntil(() -> DownloadUi.pinned(d, s), 30000));
            DownloadUi.assertHasServerBytes(d, s);
        }

        assertTrue(DownloadUi.nav(d.current, "Folders"));
        assertNotNull(d.runUntilScreen(FolderBrowserActivity.class, 20000));
        assertTrue(d.runUntil(() -> DownloadUi.row(d.current, "Circuit Garden") != null, 20000));
        // The folder and playlist menus use their own item texts rather than plain Download.
        assertTrue(DownloadUi.rowMenu(d.current, "Circuit Garden", "Download Folder Songs"));
        for (String s : new String[]{"Boot Sequence", "Packet Loss", "Carrier Wave", "Moss Protocol", "Fern Logic", "Root Access", "Canopy"}) {
            assertTrue(s, d.runUntil(() -> DownloadUi.pinned(d, s), 30000));
            DownloadUi.assertHasServerBytes(d, s);
        }

        DownloadUi.open(d, "Playlists", "Night Drive");
        assertTrue(DownloadUi.rowMenu(d.current, "Night Drive", "Download Playlist Songs"));
        for (String s : new String[]{"Square One", "Low Pass"}) {
            assertTrue(s, d.runUntil(() -> DownloadUi.pinned(d, s), 30000));
            DownloadUi.assertHasServerBytes(d, s);
        }
        // Sawtooth stays unpinned, showing that the playlist download fetched only the listed
        // songs.
        assertFalse(DownloadUi.pinned(d, "Sawtooth"));
    }

    @Test
    public void wifiOnlyDownloadsWaitForWifiAndQualityFollowsTheNetwork() throws Throwable {
        d = new AppDriver();
        assertNotNull(DownloadUi.start(d, "j15_user", false));
        DownloadUi.pref("DownloadWiFiQuality", "4");
        DownloadUi.pref("DownloadQuality", "1");
        DownloadUi.songs(d);
        DownloadUi.downloadSong(d, "Blue Hour");
        assertTrue(d.runUntil(() -> ShadowToast.showedToast("Connect to WiFi for download."), 20000));
        assertFalse(DownloadUi.pinned(d, "Blue Hour"));
        // Without Wi-Fi the song stays as the single queued entry and is not pinned.
        assertEquals(1, DownloadUi.queue().size());

        // Wi-Fi comes: Android tells the app, which starts the waiting downloads
        DownloadUi.network(d.app, true);
        // Besides switching the network, the test sends CONNECTIVITY_ACTION with the now active
        // NetworkInfo, the broadcast that starts the waiting downloads.
        Intent wifi = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        wifi.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ((ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
        d.app.sendBroadcast(wifi);
        assertTrue(d.runUntil(() -> DownloadUi.pinned(d, "Blue Hour"), 30000));
        DownloadUi.assertHasServerBytes(d, "Blue Hour");
        Track t = Track.Get(DownloadUi.track(d, "Blue Hour").id);
        // Wi-Fi quality 4 yields QualityEnum.FM and a file name containing ~4~.
        assertEquals(QualityEnum.FM, t.get_Quality());
        assertTrue(t.get_LocalPath().getName(), t.get_LocalPath().getName().contains("~4~"));

        // downloads allowed on mobile data: the mobile download quality
        DownloadUi.network(d.app, false);
        // Turning off Wi-Fi-only lets the download run on mobile data, so the mobile quality 1
        // applies and gives NearCD with ~1~.
        DownloadUi.prefs().edit().putBoolean("DownloadWiFiOnly", false).commit();
        DownloadUi.downloadSong(d, "Midnight Swing");
        assertTrue(d.runUntil(() -> DownloadUi.pinned(d, "Midnight Swing"), 30000));
        DownloadUi.assertHasServerBytes(d, "Midnight Swing");
        t = Track.Get(DownloadUi.track(d, "Midnight Swing").id);
        assertEquals(QualityEnum.NearCD, t.get_Quality());
        assertTrue(t.get_LocalPath().getName(), t.get_LocalPath().getName().contains("~1~"));
    }

    @Test
    public void downloadsStopWhenStorageIsLowOrTheSpaceLimitIsReached() throws Throwable {
        d = new AppDriver();
        assertNotNull(DownloadUi.start(d, "j15_user", true));
        String storage = Storage.MusicFolder(d.app).getParent();
        // 80 MB free: a download must leave 100 MB
        ShadowStatFs.registerStats(storage, 1 << 20, 20000, 20000);
        DownloadUi.songs(d);
        DownloadUi.downloadSong(d, "Salt and Stone");
        assertTrue(d.runUntil(() -> DownloadUi.queue().contains("Salt and Stone:Not enough space to save song: Salt and Stone"), 30000));
        assertFalse(DownloadUi.pinned(d, "Salt and Stone"));

        // room again, but a limit of 1 MB for downloads
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 20, 1 << 20);
        DownloadUi.pref("DownloadSpaceLimit", "1");
        assertTrue(DownloadUi.nav(d.current, "Artists"));
        assertNotNull(d.runUntilScreen(ArtistsActivity.class, 20000));
        assertTrue(d.runUntil(() -> DownloadUi.row(d.current, "Amber Lanes") != null, 20000));
        assertTrue(DownloadUi.rowMenu(d.current, "Amber Lanes", "Download"));
        // Both artists' songs are queued, so the limit is reached partway through.
        assertTrue(DownloadUi.rowMenu(d.current, "The Quiet Hours", "Download"));
        // the service stops at the first song that would go past the limit; the rest wait
        assertTrue(d.runUntil(() -> DownloadUi.queue().toString().contains("Download size limit 1 MB is reached."), 60000));
        List<String> queue = DownloadUi.queue();
        assertTrue(queue.toString(), queue.get(0).endsWith(":Download size limit 1 MB is reached."));
        // Entries after the failing one end with a bare colon: they carry no error and simply
        // wait.
        for (String waiting : queue.subList(1, queue.size())) assertTrue(queue.toString(), waiting.endsWith(":"));
        // The songs stored before the stop add up to at least 1,000,000 bytes, and the first queue
        // entry, whose title is the text before its first colon, stays unpinned.
        assertTrue(DownloadUi.pinnedBytes() >= 1000000);
        assertFalse(DownloadUi.pinned(d, queue.get(0).substring(0, queue.get(0).indexOf(':'))));
    }
}
