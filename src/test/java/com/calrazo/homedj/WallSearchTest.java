/*
 * Tests the wall's search box. Text applied with the search button refilters the wall's counts and
 * the lists behind them, and each kind of dropdown suggestion opens its own screen. openSearch
 * shows the box and waits for its adapter. pick types text, polls the cursor adapter until a row
 * carries the wanted type label and name, fires the box's item-click listener on that row, and
 * returns the screen that opened. The StringConstraintFilter shadow is installed for the whole
 * class, so every suggestion query receives a String constraint.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.ui.wall.WallLastSongsTileView;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.calrazo.homedj.ui.AlbumDetailsActivity;
import com.calrazo.homedj.ui.ArtistAlbumsActivity;
import com.calrazo.homedj.ui.ArtistsActivity;
import com.calrazo.homedj.ui.FolderBrowserActivity;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.PlaylistDetailsActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFilter;

import java.util.Arrays;
import java.util.Collections;

/** The wall's search box: the counts and list buttons follow its text; a suggestion opens its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallSearchTest.StringConstraintFilter.class)
public class WallSearchTest {

    /** Android's Filter hands the filter thread the constraint as a String; Robolectric's shadow passes the Editable itself. */
    @Implements(Filter.class)
    public static class StringConstraintFilter extends ShadowFilter {
        @Implementation
        @Override
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // null is passed on unchanged; any other constraint is copied to its String form
            // before the base shadow runs the filter.
            super.filter(constraint == null ? null : constraint.toString(), listener);
        }
    }

    /**
     * Clicking the search button makes the box visible. The adapter arrives later, so the method
     * waits up to 20000 for it before returning the box.
     */
    static AutoCompleteTextView openSearch(AppDriver d, TheWallActivity wall) {
        AutoCompleteTextView box = (AutoCompleteTextView) wall.findViewById(R.id._search_text);
        wall.findViewById(R.id._search_button).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue(d.runUntil(() -> box.getAdapter() != null, 20000));
        return box;
    }

    /** Types the text and picks the suggestion with the given type label and name; returns the screen it opens. */
    static <T extends Activity> T pick(AppDriver d, TheWallActivity wall, AutoCompleteTextView box, String text, String type, String name, Class<T> screen) {
        box.setText(text);
        CursorAdapter a = (CursorAdapter) box.getAdapter();
        // A one-element array lets the polling lambda report the row index, since a lambda can
        // only capture effectively final locals.
        final int[] at = {-1};
        d.runUntil(() -> {
            // Reset on every poll, so a poll that finds nothing leaves -1 for the assertion below.
            at[0] = -1;
            Cursor c = a.getCursor();
            // The cursor is checked on each step because CursorAdapter closes the old cursor when
            // the filter swaps in a new one.
            for (int i = 0; c != null && !c.isClosed() && i < a.getCount(); i++) {
                // Each row is built afresh with no view to reuse, and its texts must contain both
                // the type label and the name, for example ARTIST and Nova Pulse.
                View row = a.getView(i, null, (ViewGroup) box.getParent());
                if (BrowseUi.texts(row).containsAll(Arrays.asList(type, name))) { at[0] = i; return true; }
            }
            return false;
        }, 20000);
        // at[0] is still -1 when the wait ran out, and the message then names the missing
        // suggestion and the text that was typed.
        assertTrue("a suggestion " + type + " " + name + " for '" + text + "'", at[0] >= 0);
        // The current screen is kept so that BrowseUi.opened can tell when a new screen has
        // replaced it.
        Activity before = d.current;
        View row = a.getView(at[0], null, (ViewGroup) box.getParent());
        // The listener is called directly with the rebuilt row, its position and the adapter's id,
        // the way a tap on the dropdown row would call it; no parent view is passed.
        box.getOnItemClickListener().onItemClick(null, row, at[0], a.getItemId(at[0]));
        return BrowseUi.opened(d, before, screen);
    }

    @Test
    public void searchTextFiltersTheCountsAndTheLists() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12search_a");
        View w = wall.getWindow().getDecorView();
        // 30 is this account's unfiltered song count: the baseline that the search narrows and
        // that Back later restores.
        assertTrue(d.runUntil(() -> WallTest.count(w, R.id._songs).equals("30"), 20000));

        AutoCompleteTextView box = openSearch(d, wall);
        box.setText("Blue");
        // The search button applies the typed text to the wall's counts.
        wall.findViewById(R.id._search_button).performClick();
        assertTrue(d.runUntil(() -> WallTest.count(w, R.id._songs).equals("1"), 20000));
        // The other counts are read without waiting, once the songs count has already changed to
        // 1.
        assertEquals("1", WallTest.count(w, R.id._artists));
        assertEquals("0", WallTest.count(w, R.id._albums));
        assertEquals("0", WallTest.count(w, R.id._genres));
        assertEquals("1", WallTest.count(w, R.id._mixes));

        wall.findViewById(R.id._artists).findViewById(R.id._main).performClick();
        ArtistsActivity artists = BrowseUi.screen(d, ArtistsActivity.class);
        // The artists screen behind the count lists the same single artist that the filtered count
        // reports.
        assertEquals(Collections.singletonList("Blue Note Trio"), BrowseUi.names(BrowseUi.rows(d, artists, 1)));

        // FOLDERS lists the folders the count counts, searched for from the top
        box.setText("Pulse");
        wall.findViewById(R.id._search_button).performClick();
        // Two folders match "Pulse", so the count waits for 2 and the folder screen must list
        // exactly those two.
        assertTrue(d.runUntil(() -> WallTest.count(w, R.id._mixes).equals("2"), 20000));
        wall.findViewById(R.id._mixes).findViewById(R.id._main).performClick();
        FolderBrowserActivity folders = BrowseUi.screen(d, FolderBrowserActivity.class);
        assertEquals(Arrays.asList("Nova Pulse", "Pulse Width"), BrowseUi.names(BrowseUi.rows(d, folders, 2)));

        // Back on the wall, Back first empties the box and the counts come back.
        BrowseUi.back(wall);
        // The first Back only empties the box and leaves the wall open; the unfiltered count of 30
        // then returns.
        assertEquals("", box.getText().toString());
        assertTrue(d.runUntil(() -> WallTest.count(w, R.id._songs).equals("30"), 20000));
    }

    @Test
    public void aSuggestionOpensItsScreen() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12search_b");
        AutoCompleteTextView box = openSearch(d, wall);

        // Each pick types only a prefix and selects by the row's type label as well as its name,
        // so rows with shared words are told apart.
        ArtistAlbumsActivity artist = pick(d, wall, box, "Nova", "ARTIST", "Nova Pulse", ArtistAlbumsActivity.class);
        assertEquals(Collections.singletonList("Pulse Width"), BrowseUi.names(BrowseUi.rows(d, artist, 1)));

        AlbumDetailsActivity album = pick(d, wall, box, "Harb", "ALBUM", "Harbour", AlbumDetailsActivity.class);
        assertEquals(Arrays.asList("Tidewater", "Salt and Stone", "Last Ferry"), BrowseUi.names(BrowseUi.rows(d, album, 3)));

        ArtistsActivity genre = pick(d, wall, box, "Jaz", "GENRE", "Jazz", ArtistsActivity.class);
        assertEquals(Collections.singletonList("Blue Note Trio"), BrowseUi.names(BrowseUi.rows(d, genre, 1)));

        // The type label here is matched as "PLAYLIST." with a full stop, while the playlist saved
        // in the last test is matched as "PLAYLIST".
        PlaylistDetailsActivity imported = pick(d, wall, box, "Classical Co", "PLAYLIST.", "Classical Collection", PlaylistDetailsActivity.class);
        AbsListView songs = BrowseUi.rows(d, imported, 4);
        assertEquals(Arrays.asList("Allegro", "Adagio", "Minuet", "Finale"), BrowseUi.names(songs));

        TracksActivity song = pick(d, wall, box, "Blue Ho", "SONG", "Blue Hour", TracksActivity.class);
        assertEquals(Collections.singletonList("Blue Hour"), BrowseUi.names(BrowseUi.rows(d, song, 1)));

        TracksActivity file = pick(d, wall, box, "Last F", "FILE", "Last Ferry", TracksActivity.class);
        assertEquals(Collections.singletonList("Last Ferry"), BrowseUi.names(BrowseUi.rows(d, file, 1)));

        FolderBrowserActivity folder = pick(d, wall, box, "Overg", "FOLDER", "Overgrowth", FolderBrowserActivity.class);
        assertEquals(Arrays.asList("Canopy", "Fern Logic", "Moss Protocol", "Root Access"), BrowseUi.names(BrowseUi.rows(d, folder, 4)));
    }

    @Test
    public void theNowPlayingPanelSavesTheQueueAsAPlaylistTheSearchFinds() throws Exception {
        // Songs report 30000 ms and no preparation delay, so the tapped tile's song can start
        // playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12search_c");
        // Waits for three tiles in the last-songs tile; the second of them is tapped next.
        assertTrue(d.runUntil(() -> WallTest.tileIds(WallTest.fragment(wall, WallLastSongsTileView.class)).size() == 3, 20000));
        // a song tile plays its song
        WallTest.fragment(wall, WallLastSongsTileView.class).getView().findViewById(R.id._tile2).findViewById(R.id._content).performClick();
        assertTrue(d.runUntil(() -> NowPlayingQueue.Current().IsPlaying(), 20000));
        assertEquals("Minuet", NowPlayingQueue.Current().Playlist().Name());

        // the player opens; from its drawer back to the wall, whose panel shows the song and offers to keep the queue
        BrowseUi.screen(d, PlayerActivityNew.class);
        // settle returns the screen on top once playback has started, and drawer item 1 on that
        // screen leads back to the wall.
        Activity top = d.settle(1000, 10000);
        BrowseUi.nav(d, top, 1);
        TheWallActivity home = BrowseUi.opened(d, top, TheWallActivity.class);
        View panel = home.findViewById(R.id._wall_now_playing);
        assertTrue(d.runUntil(() -> BrowseUi.texts(panel).containsAll(Arrays.asList("Minuet", "Chamber Strings")), 20000));
        View save = home.findViewById(R.id._button_save_queue);
        // The indicator is visible while the queue is unsaved, and saving the queue hides it.
        assertEquals(View.VISIBLE, home.findViewById(R.id._indicator).getVisibility());
        save.performClick();
        // The save button raises a name prompt; the typed name and the positive button save the
        // queue as a playlist.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id._alert_prompt_text)).setText("Evening Set");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.runUntil(() -> home.findViewById(R.id._indicator).getVisibility() == View.GONE, 20000));
        assertEquals("Playlist 'Evening Set' is saved.", ShadowToast.getTextOfLatestToast());

        AutoCompleteTextView box = openSearch(d, home);
        // The saved playlist is found through search under the PLAYLIST label and holds only the
        // song that was queued.
        PlaylistDetailsActivity saved = pick(d, home, box, "Even", "PLAYLIST", "Evening Set", PlaylistDetailsActivity.class);
        assertEquals(Collections.singletonList("Minuet"), BrowseUi.names(BrowseUi.rows(d, saved, 1)));
    }
}
