/*
 * Starts the app for one user with playlists already planted in the stub cloud, then edits those
 * cloud records or the phone's settings and checks what the phone's database and the cloud hold
 * after a sync. Cloud edits are made inside a block synchronized on d.server.playlists. Each edit
 * stamps a date newer than the minute-old dates that PlaylistUi.onServer sets. A sync is started
 * with the screen's button through PlaylistUi.syncNow, or by opening the playlists screen. It is
 * observed in three ways: header requests counted by PlaylistUi.syncs, end broadcasts counted by
 * PlaylistUi.syncEnds, and the service having stopped, per PlaylistUi.syncDone.
 */
package com.calrazo.homedj;

import static com.calrazo.homedj.PlaybackHelp.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.PlaylistFragmentsActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Playlists;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The cloud playlist sync: what it brings down and sends up, when it runs, and on which network. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSyncTest {
    /** One user for the class (the app's process, with the signed-in user, lives on between the tests). */
    static final String USER = "pl_sync";

    /**
     * Track id for a title in the stub library; cloud items are "id,status" strings built from it,
     * e.g. id + ",0" for a song not liked.
     */
    static long id(AppDriver d, String title) { return PlaybackHelp.track(d, title).id; }

    @Test
    public void aPlaylistMadeOnAnotherDeviceArrivesAndLeavesWhenDeletedThere() throws Throwable {
        AppDriver d = new AppDriver();
        // Planted before start so that the start-up sync brings it down to the phone.
        Playlists.Stored gym = PlaylistUi.onServer(d, USER, "Gym", "Root Access", "Canopy", "Allegro");
        TheWallActivity wall = PlaylistUi.start(d, USER);
        assertEquals(Arrays.asList("Root Access", "Canopy", "Allegro"), PlaylistUi.songs("Gym"));

        // deleted on the other device
        synchronized (d.server.playlists) {
            // Marking it deleted is paired with a header date of now, which is newer than the
            // minute-old date onServer gave it.
            gym.deleted = true;
            gym.rec.HeaderChangedDate = System.currentTimeMillis();
        }
        // The sync button lives in the playlists screen's header, so the screen must be open
        // before syncNow can tap it.
        PlaylistFragmentsActivity p = PlaylistUi.open(d, wall);
        PlaylistUi.syncNow(d, p);
        assertNull(PlaylistUi.local("Gym"));
    }

    @Test
    public void newerSongsOrANewerNameInTheCloudReplaceThePhonesCopy() throws Throwable {
        AppDriver d = new AppDriver();
        Playlists.Stored commute = PlaylistUi.onServer(d, USER, "Commute", "Morning Road", "Paper Sky");
        Playlists.Stored focus = PlaylistUi.onServer(d, USER, "Focus", "Adagio", "Minuet");
        TheWallActivity wall = PlaylistUi.start(d, USER);
        assertEquals(Arrays.asList("Morning Road", "Paper Sky"), PlaylistUi.songs("Commute"));
        assertEquals(Arrays.asList("Adagio", "Minuet"), PlaylistUi.songs("Focus"));

        // changed on the other device: one playlist's songs, the other's name
        synchronized (d.server.playlists) {
            // The song list is replaced with three "id,0" entries and stamped with a new
            // ContentChangedDate; the other playlist gets only a new name and HeaderChangedDate.
            commute.rec.Items = new String[]{id(d, "Lantern") + ",0", id(d, "Open Window") + ",0", id(d, "Morning Road") + ",0"};
            commute.rec.ContentChangedDate = System.currentTimeMillis();
            focus.rec.Name = "Deep Focus";
            focus.rec.HeaderChangedDate = System.currentTimeMillis();
        }
        PlaylistUi.syncNow(d, PlaylistUi.open(d, wall));
        assertEquals(Arrays.asList("Lantern", "Open Window", "Morning Road"), PlaylistUi.songs("Commute"));
        // PlaylistUi.local looks up by exact name, so the old name no longer finds the renamed
        // playlist.
        assertNull(PlaylistUi.local("Focus"));
        assertEquals("the name changes, the songs stay", Arrays.asList("Adagio", "Minuet"), PlaylistUi.songs("Deep Focus"));
    }

    @Test
    public void theSyncRunsAtMostEveryFifteenMinutesUnlessTheUserAsks() throws Throwable {
        AppDriver d = new AppDriver();
        TheWallActivity wall = PlaylistUi.start(d, USER);
        // Registered after start, so ends[0] counts only syncs that end from here on; started is
        // the cloud's header-request count so far.
        int[] ends = PlaylistUi.syncEnds(d);
        int started = PlaylistUi.syncs(d);

        // the playlists screen asks for a sync when it opens; one ran at start, moments ago
        PlaylistFragmentsActivity p = PlaylistUi.open(d, wall);
        // The start-up sync ran moments ago, inside the fifteen-minute window, so opening the
        // screen must neither end a sync nor add a header request.
        d.settle(1000, 5000);
        assertEquals(0, ends[0]);
        assertEquals(started, PlaylistUi.syncs(d));

        // sixteen minutes after the last sync, opening the screen syncs
        BrowseUi.back(p);
        // Pushes the recorded last sync to sixteen minutes back, past the window, so the next open
        // of the screen syncs.
        PlaylistUi.lastSync(System.currentTimeMillis() - 16 * 60 * 1000L);
        PlaylistFragmentsActivity p2 = PlaylistUi.open(d, wall);
        // ends[0] == 1 is the first end since registration; the service must also have stopped
        // before the count is read.
        assertTrue(d.runUntil(() -> ends[0] == 1 && PlaylistUi.syncDone(d), 20000));
        assertEquals(started + 1, PlaylistUi.syncs(d));

        // the sync button does not wait
        PlaylistUi.syncNow(d, p2);
        assertEquals(started + 2, PlaylistUi.syncs(d));
    }

    @Test
    public void withWiFiOnlySetTheSyncWaitsForWiFi() throws Throwable {
        AppDriver d = new AppDriver();
        PlaylistUi.onServer(d, USER, "Travel", "Finale", "Minuet");
        int before = PlaylistUi.syncs(d);
        // false starts on mobile data rather than Wi-Fi.
        TheWallActivity wall = PlaylistUi.start(d, USER, false);
        PlaylistFragmentsActivity p = PlaylistUi.open(d, wall);
        int[] ends = PlaylistUi.syncEnds(d);
        // Clicked directly rather than through syncNow, because syncNow waits for a new header
        // request and none comes on mobile data.
        p.findViewById(R.id._sync_playlists).performClick();
        assertTrue("the sync runs and ends at once on mobile data", d.runUntil(() -> ends[0] == 1 && PlaylistUi.syncDone(d), 20000));
        assertEquals("nothing is asked of the cloud", before, PlaylistUi.syncs(d));
        assertNull(PlaylistUi.local("Travel"));

        // the user lets playlists sync on mobile data too
        DownloadUi.prefs().edit().putBoolean("PL_SYNC_WIFI", false).commit();
        try {
            PlaylistUi.syncNow(d, p);
        } finally {
            DownloadUi.prefs().edit().remove("PL_SYNC_WIFI").commit();
        }
        assertEquals(Arrays.asList("Finale", "Minuet"), PlaylistUi.songs("Travel"));
    }

    @Test
    public void aSongTheLibraryNoLongerHasLeavesThePlaylistOnThePhoneAndThenInTheCloud() throws Throwable {
        AppDriver d = new AppDriver();
        Playlists.Stored bag = PlaylistUi.onServer(d, USER, "Mixed Bag", "Sawtooth", "Resonance");
        // a song since removed from the home computer's library, between the two
        bag.rec.Items = new String[]{bag.rec.Items[0], "999999,0", bag.rec.Items[1]};
        TheWallActivity wall = PlaylistUi.start(d, USER);
        // The phone's copy already lacks the unknown song after the start-up sync, while the cloud
        // still holds all three entries.
        assertEquals(Arrays.asList("Sawtooth", "Resonance"), PlaylistUi.songs("Mixed Bag"));
        assertEquals(Arrays.asList("Sawtooth", "#999999,0", "Resonance"), PlaylistUi.cloudSongs(d, USER, "Mixed Bag"));

        PlaylistUi.syncNow(d, PlaylistUi.open(d, wall));
        assertEquals(Arrays.asList("Sawtooth", "Resonance"), PlaylistUi.cloudSongs(d, USER, "Mixed Bag"));
    }

    @Test
    public void aSongLikedWhileItsPlaylistPlaysIsLikedInTheCloudAfterTheNextSync() throws Throwable {
        AppDriver d = new AppDriver();
        Playlists.Stored sunday = PlaylistUi.onServer(d, USER, "Sunday", "Slow Clock", "Afterglow");
        PlaylistFragmentsActivity p = PlaylistUi.open(d, PlaylistUi.start(d, USER));
        // Waits until the PLAYLISTS tab lists "Sunday" before its row menu is opened.
        AbsListView lists = PlaylistUi.tab(d, p, "PLAYLISTS", "Sunday");
        PlaylistUi.rowMenu(d, p, lists, "Sunday");
        BrowseUi.pick(d, p, "Play");
        assertTrue(PlaybackHelp.describe(), d.runUntil(() -> playing("Slow Clock"), 30000));
        PlayerActivityNew player = d.runUntilScreen(PlayerActivityNew.class, 10000);
        assertNotNull(player);

        player.findViewById(R.id._btn_thumb_up).performClick();
        Playlist local = PlaylistUi.local("Sunday");
        // Polled because the like reaches the database later; until the first item can be read,
        // any exception counts as not yet. Status 1 marks a liked song.
        assertTrue("the phone's playlist marks the song liked", d.runUntil(() -> {
            try { return PlaylistItem.GetItems(local.Id(), local.Type(), 0, 10)[0].GetStatus() == 1; } catch (Throwable e) { return false; }
        }, 10000));
        // Leaves the player so the playlists screen p, where the sync button lives, is on top
        // again.
        BrowseUi.back(player);
        PlaylistUi.syncNow(d, p);
        // After the sync, the liked first entry carries status 1 and the second keeps 0.
        assertEquals(id(d, "Slow Clock") + ",1", sunday.rec.Items[0]);
        assertEquals(id(d, "Afterglow") + ",0", sunday.rec.Items[1]);
    }
}
