/*
 * Drives the genre screens reached from the wall's GENRES button against a stub server's library.
 * The tests cover listing and sorting genres, opening a genre's artists, songs or albums, creating
 * genre groups and giving them genres, shuffling a group, moving genres into and out of a group,
 * deleting it, and saving a group after the held token has expired. Small helpers open the groups
 * screen, find rows by their shown name, wait for an alert dialog with a given title and tap its
 * list entries. Every wait goes through d.runUntil with a timeout, so the app's tasks can run
 * between checks, and each test signs in a user of its own.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.calrazo.homedj.Model.AuthToken;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.ui.AlbumsActivity;
import com.calrazo.homedj.ui.ArtistsActivity;
import com.calrazo.homedj.ui.GenreGroupListActivity;
import com.calrazo.homedj.ui.GenresActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Genres and the genre groups the wall's GENRES button opens. */
@RunWith(RobolectricTestRunner.class)
public class GenresTest {

    /**
     * Clicks the inner _main view of the GENRES wall button, then waits through BrowseUi for the
     * groups screen and for two of its rows before handing it back.
     */
    static GenreGroupListActivity groups(AppDriver d, TheWallActivity wall) {
        wall.findViewById(R.id._genres).findViewById(R.id._main).performClick();
        GenreGroupListActivity g = BrowseUi.screen(d, GenreGroupListActivity.class);
        BrowseUi.rows(d, g, 2);
        return g;
    }

    /**
     * Gives the row index of a shown name. A missing name fails with the whole list in the
     * message, so callers never receive -1.
     */
    static int at(AbsListView l, String name) {
        int i = BrowseUi.names(l).indexOf(name);
        assertTrue(name + " is listed in " + BrowseUi.names(l), i >= 0);
        return i;
    }

    /**
     * Casting the adapter item at the shown index assumes list positions and adapter positions
     * line up.
     */
    static GenreGroup group(AbsListView l, String name) {
        return (GenreGroup) l.getAdapter().getItem(at(l, name));
    }

    /** The dialog showing that has the given title (the progress dialogs of the app's tasks come and go meanwhile). */
    static AlertDialog dialog(AppDriver d, String title) {
        // The title has to be checked as well as the type, because progress dialogs and other
        // alerts can be the latest dialog in between. String.valueOf turns a missing title into
        // the text "null", which never matches.
        d.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 20000);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // If the 20 s wait timed out, the failure is raised here and shows the title that was
        // found.
        assertEquals(title, String.valueOf(shadowOf(dlg).getTitle()));
        return dlg;
    }

    /** Taps the dialog's list entry with the given text. */
    static void choose(AlertDialog dlg, String text) {
        ListView lv = dlg.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Entries are compared by their String.valueOf text. performItemClick needs a row
            // view, so one is built from the adapter for that position.
            if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
                return;
            }
        }
        // No matching entry means the dialog did not offer the choice, and the test fails here.
        throw new AssertionError(text + " not offered");
    }

    static void createGroup(AppDriver d, GenreGroupListActivity g, String name) {
        // Title button 4 of the groups screen opens the "Create Genre Group" prompt. The name is
        // typed into its text field and confirmed, and the wait ends once the new name shows in
        // the list.
        g.findViewById(R.id._title_button_4).performClick();
        AlertDialog ask = dialog(d, "Create Genre Group");
        ((EditText) ask.findViewById(R.id._alert_prompt_text)).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.runUntil(() -> BrowseUi.names(BrowseUi.list(g)).contains(name), 20000));
    }

    @Test
    public void genresOpenTheirArtistsOrByMostAlbumsTheirAlbums() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12genres_a");
        GenreGroupListActivity g = groups(d, wall);
        // The first row is the "All Genres" entry, and tapping it opens every genre.
        assertEquals("All Genres", BrowseUi.names(BrowseUi.list(g)).get(0));
        BrowseUi.tap(d, BrowseUi.list(g), 0);
        GenresActivity genres = BrowseUi.opened(d, g, GenresActivity.class);
        AbsListView l = BrowseUi.rows(d, genres, 4);
        assertEquals(Arrays.asList("Classical", "Electronic", "Jazz", "Rock"), BrowseUi.names(l));

        // Index 3 in the alphabetical list is Rock, whose artists open on a tap.
        BrowseUi.tap(d, l, 3);
        ArtistsActivity artists = BrowseUi.opened(d, genres, ArtistsActivity.class);
        assertEquals(Arrays.asList("Amber Lanes", "The Quiet Hours"), BrowseUi.names(BrowseUi.rows(d, artists, 2)));

        // The row menu's "Genre Songs" entry for Rock opens its 11 songs instead of its artists.
        BrowseUi.menu(d, genres, l, 3, "Genre Songs");
        TracksActivity songs = BrowseUi.opened(d, artists, TracksActivity.class);
        assertEquals(11, BrowseUi.rows(d, songs, 11).getAdapter().getCount());

        // The genre sort is set through the static OrderBy. The finally block puts it back to
        // ALPHABETICAL even when the wait below times out, so later screens don't start in
        // MOST_ALBUMS order.
        try {
            BrowseUi.sort(d, genres, OrderBy.MOST_ALBUMS);
            assertTrue(d.runUntil(() -> BrowseUi.names(BrowseUi.list(genres)).equals(Arrays.asList("Electronic", "Rock", "Classical", "Jazz")), 20000));
            // Under MOST_ALBUMS, index 1 is Rock. In this order a tap opens the genre's albums,
            // not its artists.
            BrowseUi.tap(d, BrowseUi.list(genres), 1);
        } finally {
            OrderBy.SetGenreSortId(OrderBy.ALPHABETICAL);
        }
        AlbumsActivity albums = BrowseUi.opened(d, songs, AlbumsActivity.class);
        assertEquals(Arrays.asList("First Light", "Harbour", "Long Evenings"), BrowseUi.names(BrowseUi.rows(d, albums, 3)));
    }

    @Test
    public void aNewGroupGetsItsGenresAndShufflesOnlyThem() throws Exception {
        // Every media source reports 30000 ms with no preparation delay, so the shuffled tracks
        // can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12genres_b");
        GenreGroupListActivity g = groups(d, wall);
        createGroup(d, g, "Workout");
        // A group with no genres yet has an empty Details text.
        assertEquals("", group(BrowseUi.list(g), "Workout").Details);

        // a group without genres asks for them when tapped
        BrowseUi.tap(d, BrowseUi.list(g), at(BrowseUi.list(g), "Workout"));
        // Tapping a group that has no genres brings up the genre picker instead of a genre list.
        AlertDialog pickGenres = dialog(d, "Select Genres");
        choose(pickGenres, "Rock");
        choose(pickGenres, "Electronic");
        pickGenres.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.runUntil(() -> BrowseUi.names(BrowseUi.list(g)).contains("Workout")
                && "Rock, Electronic".equals(group(BrowseUi.list(g), "Workout").Details), 20000));

        BrowseUi.menu(d, g, BrowseUi.list(g), at(BrowseUi.list(g), "Workout"), "Shuffle");
        assertTrue(d.runUntil(() -> NowPlayingQueue.Current().IsPlaying(), 20000));
        assertEquals("Workout", NowPlayingQueue.Current().Playlist().Name());
        Set<String> genres = new HashSet<>();
        for (TrackPlayer p : NowPlayingQueue.Current().Queue()) genres.add(p.get_Item().Track.Genre());
        // The shuffle queue holds 22 tracks, and all of them must come from the two picked genres
        // only.
        assertEquals(22, NowPlayingQueue.Current().Queue().size());
        assertEquals(new HashSet<>(Arrays.asList("Rock", "Electronic")), genres);
    }

    @Test
    public void aGenreJoinsAndLeavesAGroupAndTheGroupIsDeleted() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = BrowseUi.wall(d, "t12genres_c");
        GenreGroupListActivity g = groups(d, wall);
        createGroup(d, g, "Late Night");

        BrowseUi.tap(d, BrowseUi.list(g), 0);
        GenresActivity all = BrowseUi.opened(d, g, GenresActivity.class);
        AbsListView l = BrowseUi.rows(d, all, 4);
        // "Add to Group" asks for the group in a dialog, while the entry used next names the group
        // itself and needs no dialog. Both end in the same toast.
        BrowseUi.menu(d, all, l, at(l, "Jazz"), "Add to Group");
        choose(dialog(d, "Select Genre Group"), "Late Night");
        assertTrue(d.runUntil(() -> "Genre 'Jazz' added to group 'Late Night'".equals(ShadowToast.getTextOfLatestToast()), 20000));
        BrowseUi.menu(d, all, l, at(l, "Classical"), "Add to Late Night Group");
        assertTrue(d.runUntil(() -> "Genre 'Classical' added to group 'Late Night'".equals(ShadowToast.getTextOfLatestToast()), 20000));

        // back on the groups, the changed group shows its genres; in its own genre list a genre leaves it
        BrowseUi.back(all);
        assertTrue(all.isFinishing());
        // BrowseUi.back only finishes the genre screen, so its result code is handed to the groups
        // screen by hand. The wait after it checks that the group then shows "Jazz, Classical".
        shadowOf(g).receiveResult(new Intent(g, GenresActivity.class), shadowOf(all).getResultCode(), null);
        assertTrue(d.runUntil(() -> BrowseUi.names(BrowseUi.list(g)).contains("Late Night")
                && "Jazz, Classical".equals(group(BrowseUi.list(g), "Late Night").Details), 20000));
        BrowseUi.tap(d, BrowseUi.list(g), at(BrowseUi.list(g), "Late Night"));
        GenresActivity inGroup = BrowseUi.opened(d, all, GenresActivity.class);
        AbsListView m = BrowseUi.rows(d, inGroup, 2);
        // Inside the group the genres are listed alphabetically, even though Jazz was added first.
        assertEquals(Arrays.asList("Classical", "Jazz"), BrowseUi.names(m));
        BrowseUi.menu(d, inGroup, m, at(m, "Jazz"), "Remove from Group");
        assertTrue(d.runUntil(() -> BrowseUi.names(BrowseUi.list(inGroup)).equals(Arrays.asList("Classical")), 20000));
        // The toast for a removal has no quotes around the names, unlike the ones for adding.
        assertEquals("Genre Jazz removed from group Late Night", ShadowToast.getTextOfLatestToast());

        BrowseUi.menu(d, g, BrowseUi.list(g), at(BrowseUi.list(g), "Late Night"), "Delete Group");
        dialog(d, "Delete Genre Group").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait also needs a non-empty list, so a list that is empty while reloading is not
        // taken for a finished deletion.
        assertTrue(d.runUntil(() -> !BrowseUi.names(BrowseUi.list(g)).contains("Late Night") && BrowseUi.list(g).getAdapter().getCount() > 0, 20000));
        assertFalse(BrowseUi.names(BrowseUi.list(g)).contains("Late Night"));
    }

    @Test
    public void aGroupIsCreatedWhenTheTokenHasExpiredMeanwhile() throws Throwable {
        AppDriver d = new AppDriver();
        GenreGroupListActivity g = groups(d, BrowseUi.wall(d, "t12genres_d"));
        g.findViewById(R.id._title_button_4).performClick();
        AlertDialog ask = dialog(d, "Create Genre Group");
        ((EditText) ask.findViewById(R.id._alert_prompt_text)).setText("Sunday Morning");
        // just after the wall's library status check (every 10 s), the service lets the sign-in's token expire;
        // the app still holds it, so saving the group is the first call to meet the expired token
        String check = "GET /mobile/utility/GetScanStatus/" + Preferences.Current().Secured().UserToken();
        int n = d.server.requests.size();
        assertTrue(d.runUntil(() -> d.server.requests.lastIndexOf(check) >= n, 15000));
        // The held AuthToken gets a new UserToken and is stored again, so the app's next call
        // carries "utexpired".
        AuthToken held = SecurityToken.Current().AuthToken();
        held.UserToken = "utexpired";
        Preferences.Current().Secured().setAuthToken(held);

        // Saving the group is the call that meets the changed token. The wait then needs the group
        // to appear in the list.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the app signs in again once and the group is made",
                d.runUntil(() -> BrowseUi.names(BrowseUi.list(g)).contains("Sunday Morning"), 20000));
    }
}
