/*
 * Three tests walk the home computer's folders in FolderBrowserActivity, reached from the wall
 * through the BrowseUi helpers. folders clears the browser's kept adapters so each test starts at
 * the top. shows compares the names listed, and queue lists the titles of the now-playing queue.
 * The folder sort order outlives a test, so the test that changes it puts it back to alphabetical
 * in a finally block.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.calrazo.homedj.Model.FolderItem;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.ui.FolderBrowserActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home computer's folders: down into a folder and back up, and a folder played in track or name order. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    /** The browser reopens where it was left; these tests start from the top, as after a fresh start. */
    static FolderBrowserActivity folders(AppDriver d, TheWallActivity wall) {
        // Without this, the browser would reopen at the folder where an earlier test left it.
        FolderBrowserActivity.clearAdapters();
        wall.findViewById(R.id._mixes).findViewById(R.id._main).performClick();
        return BrowseUi.screen(d, FolderBrowserActivity.class);
    }

    static boolean shows(FolderBrowserActivity f, String... names) {
        AbsListView l = BrowseUi.list(f);
        // Stays false while the list has no adapter, so the polls keep waiting.
        return l.getAdapter() != null && BrowseUi.names(l).equals(Arrays.asList(names));
    }

    static List<String> queue() {
        List<String> out = new ArrayList<>();
        // Titles are taken from each player's Track.n, in queue order.
        for (TrackPlayer p : NowPlayingQueue.Current().Queue()) out.add(p.get_Item().Track.n);
        return out;
    }

    @Test
    public void foldersOpenDownwardsAndBackGoesUp() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12folders_a");
        FolderBrowserActivity f = folders(d, wall);
        // the single top folder (Music) is opened at once
        AbsListView l = BrowseUi.rows(d, f, 6);
        assertEquals(Arrays.asList("Amber Lanes", "Blue Note Trio", "Chamber Strings", "Circuit Garden", "Nova Pulse", "The Quiet Hours"), BrowseUi.names(l));

        BrowseUi.tap(d, l, 0);
        assertTrue(d.runUntil(() -> shows(f, "First Light", "Harbour"), 20000));
        BrowseUi.tap(d, BrowseUi.list(f), 0);
        assertTrue(d.runUntil(() -> shows(f, "Lantern", "Morning Road", "Open Window", "Paper Sky"), 20000));
        try {
            BrowseUi.sort(d, f, OrderBy.TRACK_NUMBER);
            // In track-number order the same four songs come in a different order from the
            // alphabetical list above.
            assertTrue(d.runUntil(() -> shows(f, "Morning Road", "Paper Sky", "Lantern", "Open Window"), 20000));
        } finally {
            // Runs even when the wait fails, so later tests list folders in name order.
            OrderBy.SetFolderSortId(OrderBy.ALPHABETICAL);
        }

        BrowseUi.back(f);
        assertTrue(d.runUntil(() -> shows(f, "First Light", "Harbour"), 20000));
        BrowseUi.back(f);
        assertTrue(d.runUntil(() -> shows(f, "Amber Lanes", "Blue Note Trio", "Chamber Strings", "Circuit Garden", "Nova Pulse", "The Quiet Hours"), 20000));
        BrowseUi.back(f);
        // A third Back, at the top folder, finishes the browser rather than going up again.
        assertTrue("Back at the top closes the browser", f.isFinishing());
    }

    @Test
    public void aFolderPlaysInTrackOrderOrAlphabetically() throws Exception {
        // Every media source reports a 30 s length, so the queue can play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12folders_b");
        FolderBrowserActivity f = folders(d, wall);
        BrowseUi.tap(d, BrowseUi.rows(d, f, 6), 0);
        assertTrue(d.runUntil(() -> shows(f, "First Light", "Harbour"), 20000));

        BrowseUi.menu(d, f, BrowseUi.list(f), 0, "Play in Track Order");
        // the queue is filled after its playlist is set: wait for the fill to end
        assertTrue(d.runUntil(() -> NowPlayingQueue.Current().Playlist() != null && "First Light".equals(NowPlayingQueue.Current().Playlist().Name()) && !NowPlayingQueue.Current().IsBusy, 20000));
        assertEquals(Arrays.asList("Morning Road", "Paper Sky", "Lantern", "Open Window"), queue());

        // inside a folder, the title menu plays the folder shown
        BrowseUi.tap(d, BrowseUi.list(f), 1);
        assertTrue(d.runUntil(() -> shows(f, "Last Ferry", "Salt and Stone", "Tidewater"), 20000));
        BrowseUi.titleMenu(d, f, "Play Alphabetically");
        assertTrue(d.runUntil(() -> "Harbour".equals(NowPlayingQueue.Current().Playlist().Name()) && !NowPlayingQueue.Current().IsBusy, 20000));
        assertEquals(Arrays.asList("Last Ferry", "Salt and Stone", "Tidewater"), queue());
        BrowseUi.titleMenu(d, f, "Play in Track order");
        // The playlist is the same folder as before, so its name cannot show the change; the wait
        // is on the queue's order instead.
        assertTrue(d.runUntil(() -> queue().equals(Arrays.asList("Tidewater", "Salt and Stone", "Last Ferry")), 20000));
    }

    @Test
    public void aFolderEntryKeepsTheDateTheComputerAddedIt() throws Throwable {
        AppDriver d = new AppDriver();
        FolderBrowserActivity f = folders(d, BrowseUi.wall(d, "t12folders_c"));
        BrowseUi.tap(d, BrowseUi.rows(d, f, 6), 0);
        assertTrue(d.runUntil(() -> shows(f, "First Light", "Harbour"), 20000));
        BrowseUi.tap(d, BrowseUi.list(f), 0);
        assertTrue(d.runUntil(() -> shows(f, "Lantern", "Morning Road", "Open Window", "Paper Sky"), 20000));
        // The first listed entry is compared with the stored item of the same id, so both created
        // dates must match.
        FolderItem song = (FolderItem) BrowseUi.items(BrowseUi.list(f)).get(0);
        assertEquals(FolderItem.Get(song.GetId()).GetCreatedDate(), song.GetCreatedDate());
    }
}
