/*
 * Robolectric tests that open the wall screen through AppDriver and BrowseUi and check it against
 * the server's library. Data arrives asynchronously, so each check first polls with d.runUntil,
 * for up to 20000 ms, until a count or tile group is filled, and only then asserts exact values.
 * count, fragment and tileIds read the views back: a library button's count text, the first
 * attached fragment of a class, and the Long tags of a tile group's three tiles in tile order.
 * tapAt feeds a down/up pair straight to a view, so the page title strip can be tapped at chosen x
 * positions.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calrazo.homedj.ui.AlbumDetailsActivity;
import com.calrazo.homedj.ui.ArtistAlbumsActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.wall.WallLastAlbumsTileView;
import com.calrazo.homedj.ui.wall.WallLastSongsTileView;
import com.calrazo.homedj.ui.wall.WallRandomPicksTileView;
import com.calrazo.homedj.ui.wall.WallTopArtistsTileView;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Library;
import com.calrazo.ui.TitlePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The wall: library counts, the status line, the random-picks tile and the last/recent/top pages. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

    /**
     * Looks up the button first and then the _count view inside it, so every library button can
     * reuse the same _count id; a missing button or count view ends in a NullPointerException.
     */
    static String count(View wall, int buttonId) {
        return ((TextView) wall.findViewById(buttonId).findViewById(R.id._count)).getText().toString();
    }

    /**
     * Searched afresh on every call, so a fragment attached after the wall opened is still found;
     * null entries in the list fail isInstance and are skipped.
     */
    static <T extends Fragment> T fragment(TheWallActivity wall, Class<T> cls) {
        for (Fragment f : wall.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    /** The ids (tags) of a tile group's bound tiles. */
    static List<Long> tileIds(Fragment f) {
        List<Long> out = new ArrayList<>();
        // No fragment or no view yet gives an empty list, which the polling callers read as not
        // ready.
        if (f == null || f.getView() == null) return out;
        for (int id : new int[]{R.id._tile1, R.id._tile2, R.id._tile3}) {
            View t = f.getView().findViewById(id);
            // Only Long tags count, so a tile that is not bound yet is left out and the list can
            // be shorter than three; the order is always tile1, tile2, tile3.
            if (t != null && t.getTag() instanceof Long) out.add((Long) t.getTag());
        }
        return out;
    }

    @Test
    public void wallShowsLibraryCountsStatusAndTiles() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12wall_a");
        View w = wall.getWindow().getDecorView();

        // Only the songs count is polled; the other five are read at once, so they must already be
        // set by the time songs reads 30.
        assertTrue(d.runUntil(() -> count(w, R.id._songs).equals("30"), 20000));
        assertEquals("6", count(w, R.id._artists));
        assertEquals("8", count(w, R.id._albums));
        assertEquals("4", count(w, R.id._genres));
        // the home computer's four playlist files; no playlists on the phone yet
        assertEquals("4", count(w, R.id._playlists));
        // root, 6 artist and 8 album folders but the root itself
        assertEquals("14", count(w, R.id._mixes));

        TextView status = (TextView) wall.findViewById(R.id._library_status);
        assertTrue("the library status line shows", d.runUntil(() -> status.getVisibility() == View.VISIBLE, 20000));
        // Exact match on both lines, joined by a newline: the scan summary first, then the replay
        // gain line.
        assertEquals("Library scan complete: 30 songs, 8 albums, 6 artists\nReplay gain complete", status.getText().toString());

        // Found by its container id rather than by class, unlike the page fragments further down.
        WallRandomPicksTileView picks = (WallRandomPicksTileView) wall.getSupportFragmentManager().findFragmentById(R.id._random_picks_tile);
        assertTrue(d.runUntil(() -> tileIds(picks).size() == 3, 20000));
        for (long id : tileIds(picks)) {
            Library.Track t = d.server.library.track(id);
            // The tag is the track id, so each tile is found by it and must show that track's n,
            // pn and g.
            View tile = picks.getView().findViewWithTag(id);
            assertTrue(BrowseUi.texts(tile).containsAll(Arrays.asList(t.n, t.pn, t.g)));
        }

        // the first page: the songs last played on the home computer, latest first
        WallLastSongsTileView last = fragment(wall, WallLastSongsTileView.class);
        assertTrue(d.runUntil(() -> tileIds(fragment(wall, WallLastSongsTileView.class)).size() == 3, 20000));
        // Tile order follows recency, so tile1 holds 1030, and the Finale title checked next is
        // that track's name; 1029 and 1028 follow.
        assertEquals(Arrays.asList(1030L, 1029L, 1028L), tileIds(fragment(wall, WallLastSongsTileView.class)));
        assertEquals("Finale", ((TextView) fragment(wall, WallLastSongsTileView.class).getView().findViewById(R.id._tile1).findViewById(R.id._tile_title)).getText().toString());
    }

    /**
     * Both events use the same x and the view's vertical middle, the up 50 ms after the down; they
     * go straight to the view's dispatchTouchEvent, so no parent sees them first.
     */
    static void tapAt(View v, float x) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
    }

    @Test
    public void aTapBesideTheTitleTurnsThePageAndAnAlbumTileOpensTheAlbum() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12wall_b");
        ViewPager pager = (ViewPager) wall.findViewById(R.id._viewpager);
        TitlePageIndicator titles = (TitlePageIndicator) wall.findViewById(R.id._view_titles);
        // The pager starts on page 0, the songs page the first test checks.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("LAST SONGS", pager.getAdapter().getPageTitle(0));

        // Tap positions are computed from the strip's width, so it must be laid out before any
        // tap.
        BrowseUi.animate(d, wall, () -> titles.getWidth() > 0, "the page titles are laid out");
        // Renders the strip into an offscreen bitmap; Math.max(1, height) keeps the bitmap at
        // least one pixel tall, since createBitmap rejects a zero size, and the wait above already
        // ensures a width above zero.
        titles.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(titles.getWidth(), Math.max(1, titles.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        // Two pixels from the right edge, which lies right of the highlighted title.
        tapAt(titles, titles.getWidth() - 2);
        assertEquals("a tap right of the highlighted title shows the next page", 1, pager.getCurrentItem());
        titles.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(titles.getWidth(), Math.max(1, titles.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        tapAt(titles, titles.getWidth() / 2f);
        assertEquals("a tap on the highlighted title stays", 1, pager.getCurrentItem());
        tapAt(titles, 2);
        assertEquals("a tap left of it goes back", 0, pager.getCurrentItem());
        tapAt(titles, titles.getWidth() - 2);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("LAST ALBUMS", pager.getAdapter().getPageTitle(1));

        // the album of the songs last played: Autumn Suite
        assertTrue(d.runUntil(() -> tileIds(fragment(wall, WallLastAlbumsTileView.class)).size() > 0, 20000));
        // Album 8 leads the last-albums page; its four songs checked below end with Finale, the
        // latest song on the first page.
        assertEquals(8L, (long) tileIds(fragment(wall, WallLastAlbumsTileView.class)).get(0));
        // The click goes to the tile's _content child, not to the tile view itself.
        fragment(wall, WallLastAlbumsTileView.class).getView().findViewById(R.id._tile1).findViewById(R.id._content).performClick();
        AlbumDetailsActivity album = BrowseUi.screen(d, AlbumDetailsActivity.class);
        assertEquals(Arrays.asList("Allegro", "Adagio", "Minuet", "Finale"), BrowseUi.names(BrowseUi.rows(d, album, 4)));

        // the last page: the most played artists; a tile opens the artist's albums
        for (int page = 2; page <= 8; page++) {
            titles.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(titles.getWidth(), Math.max(1, titles.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
            tapAt(titles, titles.getWidth() - 2);
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals("TOP ARTISTS", pager.getAdapter().getPageTitle(8));
        assertTrue(d.runUntil(() -> tileIds(fragment(wall, WallTopArtistsTileView.class)).size() == 3, 20000));
        // The top-artist tiles hold artist ids 1, 4 and 6 in this order; tile1, artist 1, is the
        // one opened next, and its two albums are the rows checked below.
        assertEquals(Arrays.asList(1L, 4L, 6L), tileIds(fragment(wall, WallTopArtistsTileView.class)));
        fragment(wall, WallTopArtistsTileView.class).getView().findViewById(R.id._tile1).findViewById(R.id._content).performClick();
        ArtistAlbumsActivity artist = BrowseUi.opened(d, album, ArtistAlbumsActivity.class);
        assertEquals(Arrays.asList("Harbour", "First Light"), BrowseUi.names(BrowseUi.rows(d, artist, 2)));
    }
}
