/*
 * Browses the library from the wall through BrowseUi: each test starts its own AppDriver with a
 * named sign-in, opens a list screen from a wall tile, waits for a given number of rows and
 * compares the row names with fixed lists. Tapping a row and then calling opened waits for the
 * next screen to open from the current one. Sorting goes through a screen's sort menu and is
 * checked by polling until the names match, for up to 20 s. Because each chosen order is stored
 * through OrderBy's static setters, every test writes the default back in a finally block, so a
 * failed assertion leaves no changed order behind.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;

import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.ui.AlbumDetailsActivity;
import com.calrazo.homedj.ui.AlbumsActivity;
import com.calrazo.homedj.ui.ArtistAlbumsActivity;
import com.calrazo.homedj.ui.ArtistsActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Artists, albums, an artist's albums and an album's songs, in the orders the sort menus choose. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBrowseTest {

    @Test
    public void anArtistLeadsToItsAlbumsAndAnAlbumToItsSongsInTheChosenOrder() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12browse_a");
        // The click goes to the tile's _main child, not to the tile view itself.
        wall.findViewById(R.id._artists).findViewById(R.id._main).performClick();
        ArtistsActivity artists = BrowseUi.screen(d, ArtistsActivity.class);
        // Waits until the list shows 6 rows; names are read in display order.
        AbsListView l = BrowseUi.rows(d, artists, 6);
        assertEquals(Arrays.asList("Amber Lanes", "Blue Note Trio", "Chamber Strings", "Circuit Garden", "Nova Pulse", "The Quiet Hours"), BrowseUi.names(l));

        // Row 0 in the alphabetical list is "Amber Lanes".
        BrowseUi.tap(d, l, 0);
        ArtistAlbumsActivity albums = BrowseUi.opened(d, artists, ArtistAlbumsActivity.class);
        // newest first unless chosen otherwise
        AbsListView al = BrowseUi.rows(d, albums, 2);
        assertEquals(Arrays.asList("Harbour", "First Light"), BrowseUi.names(al));

        // Row 1 here is "First Light", whose four songs appear in the default track-number order.
        BrowseUi.tap(d, al, 1);
        AlbumDetailsActivity album = BrowseUi.opened(d, albums, AlbumDetailsActivity.class);
        AbsListView songs = BrowseUi.rows(d, album, 4);
        assertEquals(Arrays.asList("Morning Road", "Paper Sky", "Lantern", "Open Window"), BrowseUi.names(songs));
        // Searches every text in the window, so the header's album name, artist and song-count
        // line are found wherever they sit.
        assertTrue(BrowseUi.texts(album.getWindow().getDecorView()).containsAll(Arrays.asList("First Light", "Amber Lanes", "4 SONGS, 2004")));

        try {
            // The new order is awaited rather than read at once.
            BrowseUi.sort(d, album, OrderBy.ALPHABETICAL);
            assertTrue(d.runUntil(() -> BrowseUi.names(BrowseUi.list(album)).equals(Arrays.asList("Lantern", "Morning Road", "Open Window", "Paper Sky")), 20000));
            BrowseUi.sort(d, album, OrderBy.LONGEST_PLAY);
            assertTrue(d.runUntil(() -> BrowseUi.names(BrowseUi.list(album)).equals(Arrays.asList("Open Window", "Lantern", "Paper Sky", "Morning Road")), 20000));
        } finally {
            // Puts the album-details order back to track number, the order the first song check
            // relied on.
            OrderBy.SetAlbumDetailsSortId(OrderBy.TRACK_NUMBER);
        }
    }

    @Test
    public void albumsAndArtistsFollowTheirSortMenusAndAnArtistsSongsOpenFromItsMenu() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12browse_b");
        wall.findViewById(R.id._albums).findViewById(R.id._main).performClick();
        AlbumsActivity albums = BrowseUi.screen(d, AlbumsActivity.class);
        AbsListView l = BrowseUi.rows(d, albums, 8);
        assertEquals(Arrays.asList("Autumn Suite", "First Light", "Harbour", "Late Set", "Long Evenings", "Overgrowth", "Pulse Width", "Signals"), BrowseUi.names(l));
        try {
            BrowseUi.sort(d, albums, OrderBy.YEAR_RELEASED);
            assertTrue(d.runUntil(() -> BrowseUi.names(BrowseUi.list(albums)).equals(Arrays.asList(
                    "Pulse Width", "Overgrowth", "Signals", "Long Evenings", "Harbour", "First Light", "Late Set", "Autumn Suite")), 20000));
        } finally {
            // Writes the stored order back; the menu choice after it also redraws this screen
            // alphabetically before a row is tapped.
            OrderBy.SetAlbumSortId(OrderBy.ALPHABETICAL);
        }
        BrowseUi.sort(d, albums, OrderBy.ALPHABETICAL);
        // Row 3 in alphabetical order is "Late Set", whose four songs are checked next.
        BrowseUi.tap(d, BrowseUi.rows(d, albums, 8), 3);
        AlbumDetailsActivity album = BrowseUi.opened(d, albums, AlbumDetailsActivity.class);
        assertEquals(Arrays.asList("Walking Bass", "Smoky Room", "Blue Hour", "Midnight Swing"), BrowseUi.names(BrowseUi.rows(d, album, 4)));

        wall.findViewById(R.id._artists).findViewById(R.id._main).performClick();
        // The wall tile is clicked while the album screen is current, so the artists screen is
        // expected to open from it.
        ArtistsActivity artists = BrowseUi.opened(d, album, ArtistsActivity.class);
        BrowseUi.rows(d, artists, 6);
        try {
            BrowseUi.sort(d, artists, OrderBy.MOST_TRACKS);
            assertTrue(d.runUntil(() -> BrowseUi.names(BrowseUi.list(artists)).equals(Arrays.asList(
                    "Amber Lanes", "Circuit Garden", "Blue Note Trio", "Chamber Strings", "Nova Pulse", "The Quiet Hours")), 20000));
            // In the most-tracks order row 1 is "Circuit Garden"; the row menu is used inside the
            // try so the list still shows that order when it is opened.
            BrowseUi.menu(d, artists, BrowseUi.rows(d, artists, 6), 1, "Artist Songs");
        } finally {
            OrderBy.SetArtistSortId(OrderBy.ALPHABETICAL);
        }
        TracksActivity songs = BrowseUi.opened(d, artists, TracksActivity.class);
        // Seven songs in alphabetical order, awaited as 7 rows.
        assertEquals(Arrays.asList("Boot Sequence", "Canopy", "Carrier Wave", "Fern Logic", "Moss Protocol", "Packet Loss", "Root Access"),
                BrowseUi.names(BrowseUi.rows(d, songs, 7)));
    }
}
