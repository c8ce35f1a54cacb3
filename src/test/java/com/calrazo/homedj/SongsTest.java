/*
 * Tests the Songs screen against the server library, which growTheLibrary enlarges to 75 songs
 * before each test so that paging loads 30, then 60, then all 75. Tests open the screen from the
 * wall and use BrowseUi to wait for rows, read names, open row menus, pick sort orders and follow
 * screens opened from the song menu. Expected orders come from allTitlesSorted or from fixed title
 * lists of the seeded library. The last test reaches the drawer's smart lists through the NAV_ ids
 * and resets the cutoff preference it changed.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.ui.ActivityTagInfo;
import com.calrazo.homedj.ui.AlbumDetailsActivity;
import com.calrazo.homedj.ui.ArtistAlbumsActivity;
import com.calrazo.homedj.ui.FolderBrowserActivity;
import com.calrazo.homedj.ui.GenresActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Library;
import com.calrazo.stubs.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The songs screen: all songs in pages, by letter and by sort order; the song menu; the drawer's smart lists. */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {
    /**
     * Drawer item ids passed to BrowseUi.nav to open the three smart song lists.
     */
    static final long NAV_FAV_SONGS = 13, NAV_RECENTLY_PLAYED_SONGS = 14, NAV_RECENTLY_ADDED_SONGS = 15;

    /** 45 more songs (an album of field notes, never played, added long ago), so the songs fill three pages. */
    @Before
    public void growTheLibrary() throws Exception {
        // The library from start() can already hold album 9 from an earlier test, and this check
        // keeps the 45 songs from being added twice.
        Library lib = ReplacementServer.start().library;
        if (lib.album(9) != null) return;
        Library.Album al = new Library.Album();
        al.id = 9; al.n = "Field Recordings"; al.a = "Circuit Garden"; al.y = 2020; al.g = "Electronic"; al.h = 7009;
        lib.albums.add(al);
        for (int i = 1; i <= 45; i++) {
            Library.Track t = new Library.Track();
            // Ids run from 2001 to 2045 and names from "Field Note 01" to "Field Note 45". The
            // zero padding makes them sort in number order.
            t.id = 2000 + i; t.n = String.format("Field Note %02d", i); t.i = i; t.d = 12; t.b = 64; t.t = "wav";
            // The four-digit id appended to the 32-character prefix gives a 36-character uid in
            // the usual UUID layout, different for each track.
            t.uid = "00000000-0000-0000-0000-00000000" + t.id; t.aid = al.id; t.an = al.n; t.ah = al.h; t.y = al.y;
            t.pid = 4; t.pn = al.a; t.g = al.g; t.gid = 3; t.dn = 1;
            lib.tracks.add(t);
            // Keeps the album's c equal to its number of tracks and d equal to the sum of their
            // t.d. 45 tracks of 12 add 540 to d.
            al.c++; al.d += t.d;
        }
    }

    /**
     * Compares lower-case titles in Locale.ROOT, so the order is the same under any default
     * locale. List.sort is stable, so titles equal apart from case keep library order.
     */
    static List<String> allTitlesSorted(AppDriver d) {
        List<String> out = new ArrayList<>();
        for (Library.Track t : d.server.library.tracks) out.add(t.n);
        out.sort((a, b) -> a.toLowerCase(Locale.ROOT).compareTo(b.toLowerCase(Locale.ROOT)));
        return out;
    }

    static TracksActivity songs(AppDriver d, TheWallActivity wall) {
        // Clicks _main inside the wall's _songs tile, then waits for the songs screen.
        wall.findViewById(R.id._songs).findViewById(R.id._main).performClick();
        return BrowseUi.screen(d, TracksActivity.class);
    }

    @Test
    public void songsComeInPagesByLetterAndInTheChosenOrder() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12songs_a");
        TracksActivity songs = songs(d, wall);
        AbsListView l = BrowseUi.rows(d, songs, 30);
        List<String> all = allTitlesSorted(d);
        // 75 songs in pages of 30 means the first page holds 30, the second brings 60 and the last
        // adds the remaining 15.
        assertEquals("one page at first", 30, l.getAdapter().getCount());
        List<String> first = new ArrayList<>();
        for (int i = 0; i < 20; i++) first.add(BrowseUi.name(l.getAdapter().getItem(i)));
        assertEquals(all.subList(0, 20), first);
        assertTrue(BrowseUi.texts(songs.findViewById(R.id._list_header)).contains("75 SONGS"));

        // scrolling towards the end of what is loaded brings the next pages
        BrowseUi.row(d, l, 29);
        // Waiting for 60 rows confirms that bringing row 29 into view loaded the second page. Row
        // 59 then loads the third.
        BrowseUi.rows(d, songs, 60);
        BrowseUi.row(d, l, 59);
        BrowseUi.rows(d, songs, 75);
        assertEquals(all, BrowseUi.names(l));

        // the letter strip narrows the list to one letter; Back returns to the whole list
        ListView letters = (ListView) songs.findViewById(R.id._letters_list);
        assertEquals(View.VISIBLE, letters.getVisibility());
        // Position of C in the letter strip, or -1 when absent. Each row view is built fresh to
        // read its letter.
        int c = -1;
        for (int i = 0; i < letters.getAdapter().getCount(); i++) {
            View v = letters.getAdapter().getView(i, null, letters);
            if ("C".equals(((TextView) v.findViewById(R.id._letter)).getText().toString())) c = i;
        }
        assertTrue("letter C is offered", c >= 0);
        letters.performItemClick(letters.getAdapter().getView(c, null, letters), c, letters.getAdapter().getItemId(c));
        // The filtered list must hold exactly the three seeded titles starting with C, in this
        // order.
        assertTrue(d.runUntil(() -> BrowseUi.names(BrowseUi.list(songs)).equals(Arrays.asList("Candle Smoke", "Canopy", "Carrier Wave")), 20000));
        BrowseUi.back(songs);
        // After Back, the whole list of 75 must be loaded again in A-Z order.
        assertTrue(d.runUntil(() -> BrowseUi.list(songs).getAdapter().getCount() >= 30, 20000));
        assertEquals(all, BrowseUi.names(BrowseUi.list(songs)));

        // most played first
        BrowseUi.sort(d, songs, OrderBy.MOST_PLAYED);
        AbsListView byPlays = BrowseUi.rows(d, songs, 30);
        assertEquals(Arrays.asList("Midnight Swing", "Open Window", "Resonance", "Carrier Wave", "Last Ferry", "Minuet"), BrowseUi.names(byPlays).subList(0, 6));
        // shortest first, then A-Z while the shortest songs are still on their way (the app does not run between the picks)
        songs.onContextItemSelected(new RoboMenuItem(OrderBy.SHORTER_PLAY));
        BrowseUi.sort(d, songs, OrderBy.ALPHABETICAL);
        // Only the later pick may decide the order, so the first 30 rows must be A-Z even if the
        // shortest-first answer arrives afterwards.
        assertEquals(all.subList(0, 30), BrowseUi.names(BrowseUi.rows(d, songs, 30)).subList(0, 30));
    }

    @Test
    public void theSongMenuReachesTheSongsArtistAlbumGenreFolderAndTags() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12songs_b");
        TracksActivity songs = songs(d, wall);
        AbsListView l = BrowseUi.rows(d, songs, 30);
        // Blue Hour's position among the first 30 rows. Every pick below reopens the row menu at
        // this index.
        int blueHour = BrowseUi.names(l).indexOf("Blue Hour");

        BrowseUi.row(d, l, blueHour).findViewById(R.id._line_item_more).performClick();
        d.step();
        // nothing plays yet, so there is no queue to add to
        assertEquals(Arrays.asList("Play", "Create Mix", "Add To Playlist", "Folder", "Genre", "Artist", "Album", "Share", "Tags & Info", "Download"),
                BrowseUi.popupEntries(songs));
        // Each screen opened from the menu is checked against the screen shown before it. The next
        // pick reopens the row menu on the songs screen.
        BrowseUi.pick(d, songs, "Artist");
        ArtistAlbumsActivity artist = BrowseUi.opened(d, songs, ArtistAlbumsActivity.class);
        assertEquals(Collections.singletonList("Late Set"), BrowseUi.names(BrowseUi.rows(d, artist, 1)));

        BrowseUi.menu(d, songs, l, blueHour, "Album");
        AlbumDetailsActivity album = BrowseUi.opened(d, artist, AlbumDetailsActivity.class);
        // The album lists its songs in the order shown here, while the folder below lists the same
        // four songs in A-Z order.
        assertEquals(Arrays.asList("Walking Bass", "Smoky Room", "Blue Hour", "Midnight Swing"), BrowseUi.names(BrowseUi.rows(d, album, 4)));

        BrowseUi.menu(d, songs, l, blueHour, "Genre");
        GenresActivity genre = BrowseUi.opened(d, album, GenresActivity.class);
        assertEquals(Collections.singletonList("Jazz"), BrowseUi.names(BrowseUi.rows(d, genre, 1)));

        BrowseUi.menu(d, songs, l, blueHour, "Folder");
        FolderBrowserActivity folder = BrowseUi.opened(d, genre, FolderBrowserActivity.class);
        assertEquals(Arrays.asList("Blue Hour", "Midnight Swing", "Smoky Room", "Walking Bass"), BrowseUi.names(BrowseUi.rows(d, folder, 4)));

        BrowseUi.menu(d, songs, l, blueHour, "Tags & Info");
        ActivityTagInfo tags = BrowseUi.opened(d, folder, ActivityTagInfo.class);
        assertTrue(d.runUntil(() -> BrowseUi.texts(tags.getWindow().getDecorView()).contains("Blue Hour"), 20000));
    }

    @Test
    public void theDrawersSmartListsShowFavouritesAndRecentSongs() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12songs_c");
        // two songs liked earlier (thumbs up)
        int rated = Collections.frequency(d.server.requests, "GET /HomeDJ/TrackService.svc/RateSong");
        TrackService.ThumbUp(1004);
        TrackService.ThumbUp(1014);
        assertTrue(d.runUntil(() -> Collections.frequency(d.server.requests, "GET /HomeDJ/TrackService.svc/RateSong") == rated + 2, 20000));

        BrowseUi.nav(d, wall, NAV_FAV_SONGS);
        TracksActivity fav = BrowseUi.opened(d, wall, TracksActivity.class);
        AbsListView l = BrowseUi.rows(d, fav, 2);
        assertEquals(Arrays.asList("Blue Hour", "Open Window"), BrowseUi.names(l));
        // Removes the first row, Blue Hour, through its menu. The list must drop it without a
        // wait, and the toast must confirm it.
        BrowseUi.menu(d, fav, l, 0, "Delete from favorite");
        assertEquals(Collections.singletonList("Open Window"), BrowseUi.names(BrowseUi.list(fav)));
        assertEquals("Song removed from favorite list", ShadowToast.getTextOfLatestToast());

        // played within 7 days of the last play: every played song, latest first
        BrowseUi.nav(d, fav, NAV_RECENTLY_PLAYED_SONGS);
        TracksActivity played = BrowseUi.opened(d, fav, TracksActivity.class);
        AbsListView p = BrowseUi.rows(d, played, 27);
        // All 27 played songs come in the first page of 30.
        assertEquals(27, p.getAdapter().getCount());
        assertEquals(Arrays.asList("Finale", "Minuet", "Adagio"), BrowseUi.names(p).subList(0, 3));

        // added within 7 days of the latest addition; the sort menu offers days instead
        BrowseUi.nav(d, played, NAV_RECENTLY_ADDED_SONGS);
        TracksActivity added = BrowseUi.opened(d, played, TracksActivity.class);
        AbsListView a = BrowseUi.rows(d, added, 8);
        assertEquals(Arrays.asList("Finale", "Minuet", "Adagio", "Allegro", "Resonance", "Low Pass", "Sawtooth", "Square One"), BrowseUi.names(a));
        BrowseUi.sort(d, added, R.id._cutoff_1_day);
        // Narrowing the cutoff to one day must leave only the two newest additions and store 1 as
        // the preference.
        assertTrue(d.runUntil(() -> BrowseUi.names(BrowseUi.list(added)).equals(Arrays.asList("Finale", "Minuet")), 20000));
        assertEquals(1, Preferences.Current().RecentlyAddedCutoffDays());
        // Sets the stored cutoff back to 7, so later tests in the same process see the 7-day list.
        Preferences.Current().RecentlyAddedCutoffDays(7);
    }
}
