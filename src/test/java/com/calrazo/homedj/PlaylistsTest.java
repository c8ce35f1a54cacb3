/*
 * Drives the playlists screen end to end for one signed-in user whose process statics carry over
 * between tests: tabs and row menus, renaming and deleting, saving a just-played album, the
 * details view and its drag-and-drop editor, and adding songs from the songs screen one at a time
 * or in multi-select. Playlists are planted with PlaylistUi.onServer before PlaylistUi.start so
 * the start-up sync brings them down. Each change is then checked in the phone's database with
 * PlaylistUi.songs and in the stub cloud with PlaylistUi.cloudSongs, waiting until the sync
 * service has stopped.
 */
package com.calrazo.homedj;

import static com.calrazo.homedj.PlaybackHelp.playing;
import static com.calrazo.homedj.PlaybackHelp.q;
import static com.calrazo.homedj.PlaybackHelp.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.ui.AddToPlaylistActivity;
import com.calrazo.homedj.ui.AlbumsActivity;
import com.calrazo.homedj.ui.PlaylistDetailsActivity;
import com.calrazo.homedj.ui.PlaylistEditableDetailsActivity;
import com.calrazo.homedj.ui.PlaylistFragmentsActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedj.ui.fragments.AddToPlaylistDialogFragment;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Playlists;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The playlists screen and its menus, a playlist's details and editing, adding songs to playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * One user for the class: the app's process (its statics: the signed-in token, the user's key) lives on
     * between the tests, as on a phone that one user keeps; each test uses playlists of its own names.
     */
    static final String USER = "pl_user";

    @Test
    public void thePlaylistsScreenShowsItsTabsAndPlaysAPlaylistFromItsMenu() throws Throwable {
        AppDriver d = new AppDriver();
        PlaylistUi.onServer(d, USER, "Night Drive", "Square One", "Low Pass");
        TheWallActivity wall = PlaylistUi.start(d, USER);
        PlaylistFragmentsActivity p = PlaylistUi.open(d, wall);
        // The four tabs in pager order.
        assertEquals(Arrays.asList("JUST PLAYED", "PLAYLISTS", "MIXES", "IMPORTED"), PlaylistUi.tabs(p));
        // the home computer's playlist files, one per genre
        AbsListView imported = PlaylistUi.tab(d, p, "IMPORTED", null);
        assertEquals(Arrays.asList("Classical Collection", "Electronic Collection", "Jazz Collection", "Rock Collection"), PlaylistUi.names(imported));

        AbsListView lists = PlaylistUi.tab(d, p, "PLAYLISTS", "Night Drive");
        List<String> menu = PlaylistUi.rowMenu(d, p, lists, "Night Drive");
        assertTrue(menu.toString(), menu.containsAll(Arrays.asList("Play", "Shuffle", "Edit", "Download Playlist Songs", "Rename", "Delete")));
        // Play from the row menu queues the playlist's songs in order and makes it the queue's
        // playlist.
        BrowseUi.pick(d, p, "Play");
        assertTrue(PlaybackHelp.describe(), d.runUntil(() -> playing("Square One"), 30000));
        assertEquals(Arrays.asList("Square One", "Low Pass"), queue());
        assertEquals("Night Drive", q().Playlist().Name());
    }

    @Test
    public void aPlaylistRenamedAndDeletedOnThePhoneIsRenamedAndDeletedInTheCloud() throws Throwable {
        AppDriver d = new AppDriver();
        PlaylistUi.onServer(d, USER, "Road Songs", "Tidewater", "Last Ferry");
        PlaylistFragmentsActivity p = PlaylistUi.open(d, PlaylistUi.start(d, USER));
        AbsListView lists = PlaylistUi.tab(d, p, "PLAYLISTS", "Road Songs");

        PlaylistUi.rowMenu(d, p, lists, "Road Songs");
        BrowseUi.pick(d, p, "Rename");
        PlaylistUi.name(d, "Coast Road");
        // The toast shows first; the list then drops the old name, and the row's own texts must
        // carry the new name.
        assertTrue(d.runUntil(() -> ShadowToast.showedToast("Playlist renamed to 'Coast Road'."), 20000));
        assertTrue(d.runUntil(() -> PlaylistUi.names(lists).contains("Coast Road") && !PlaylistUi.names(lists).contains("Road Songs"), 10000));
        assertTrue(BrowseUi.texts(BrowseUi.row(d, lists, PlaylistUi.names(lists).indexOf("Coast Road"))).contains("Coast Road"));
        // Waits until the cloud has the new name and the service has stopped; the latest toast
        // still being the rename one shows no failure toast followed.
        assertTrue("the new name reaches the cloud", d.runUntil(() -> PlaylistUi.cloud(d, USER, "Coast Road") != null && PlaylistUi.syncDone(d), 20000));
        assertEquals("no failure is reported after the rename", "Playlist renamed to 'Coast Road'.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Tidewater", "Last Ferry"), PlaylistUi.cloudSongs(d, USER, "Coast Road"));
        // The record is kept because cloud() skips deleted records and would return null after the
        // delete.
        Playlists.Stored stored = PlaylistUi.cloud(d, USER, "Coast Road");

        PlaylistUi.rowMenu(d, p, lists, "Coast Road");
        BrowseUi.pick(d, p, "Delete");
        // The Delete pick shows a confirmation, which is the latest dialog.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are about to delete 'Coast Road' playlist. Are you sure?", ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.runUntil(() -> !PlaylistUi.names(lists).contains("Coast Road"), 20000));
        // Read straight from the kept record, since cloud() no longer finds a deleted one.
        assertTrue("the cloud's copy is marked deleted", stored.deleted);
        assertNull(PlaylistUi.local("Coast Road"));
    }

    @Test
    public void aPlayedAlbumIsSavedFromJustPlayedAsAPlaylist() throws Throwable {
        AppDriver d = new AppDriver();
        TheWallActivity wall = PlaylistUi.start(d, USER);
        PlaybackHelp.wallButton(wall, R.id._albums);
        assertNotNull(d.runUntilScreen(AlbumsActivity.class, 20000));
        assertTrue(PlaybackHelp.rowMenu(d, "Harbour", "Play"));
        assertTrue(PlaybackHelp.describe(), d.runUntil(() -> playing("Tidewater"), 30000));
        BrowseUi.back(d.current);
        // Lets the playback and the screen change settle before navigating to Playlists.
        d.settle(500, 5000);
        assertTrue(PlaybackHelp.nav(d.current, "Playlists"));
        PlaylistFragmentsActivity p = BrowseUi.screen(d, PlaylistFragmentsActivity.class);
        AbsListView recent = PlaylistUi.tab(d, p, "JUST PLAYED", "Harbour");
        // A just-played album is a TEMP_LIST; its menu offers saving but not renaming.
        assertEquals(Playlist.TEMP_LIST, ((Playlist) BrowseUi.items(recent).get(PlaylistUi.names(recent).indexOf("Harbour"))).Type());

        List<String> menu = PlaylistUi.rowMenu(d, p, recent, "Harbour");
        assertTrue(menu.toString(), menu.contains("Save as Playlist") && !menu.contains("Rename"));
        BrowseUi.pick(d, p, "Save as Playlist");
        PlaylistUi.name(d, "Harbour Days");
        assertTrue(d.runUntil(() -> ShadowToast.showedToast("Playlist 'Harbour Days' is saved."), 20000));
        // Saving turns it into a LIST holding the album's songs in album order.
        assertEquals(Playlist.LIST, PlaylistUi.local("Harbour Days").Type());
        assertEquals(Arrays.asList("Tidewater", "Salt and Stone", "Last Ferry"), PlaylistUi.songs("Harbour Days"));
        assertTrue("the saved playlist reaches the cloud", d.runUntil(() -> PlaylistUi.cloud(d, USER, "Harbour Days") != null && PlaylistUi.syncDone(d), 20000));
        assertEquals(Arrays.asList("Tidewater", "Salt and Stone", "Last Ferry"), PlaylistUi.cloudSongs(d, USER, "Harbour Days"));
    }

    @Test
    public void aPlaylistsDetailsListItsSongsAndTheEditorReordersAndRemovesThem() throws Throwable {
        AppDriver d = new AppDriver();
        PlaylistUi.onServer(d, USER, "Workout", "Boot Sequence", "Packet Loss", "Carrier Wave", "Square One");
        PlaylistFragmentsActivity p = PlaylistUi.open(d, PlaylistUi.start(d, USER));
        AbsListView lists = PlaylistUi.tab(d, p, "PLAYLISTS", "Workout");
        // Tapping the row opens the details screen, which is polled until its four songs are
        // listed.
        BrowseUi.tap(d, lists, PlaylistUi.names(lists).indexOf("Workout"));
        PlaylistDetailsActivity details = BrowseUi.opened(d, p, PlaylistDetailsActivity.class);
        assertTrue(d.runUntil(() -> PlaylistUi.titles(BrowseUi.list(details)).size() == 4, 20000));
        assertEquals(Arrays.asList("Boot Sequence", "Packet Loss", "Carrier Wave", "Square One"), PlaylistUi.titles(BrowseUi.list(details)));

        // the editor as set up by default: a song is removed with a tap on its delete icon
        details.findViewById(R.id._grid_drilldown_header_edit).performClick();
        PlaylistEditableDetailsActivity edit = BrowseUi.opened(d, details, PlaylistEditableDetailsActivity.class);
        ListView list = (ListView) edit.findViewById(android.R.id.list);
        // At least three laid-out rows are needed, because rows 0 and 2 are used as drag points.
        assertTrue(d.runUntil(() -> list.getChildCount() >= 3, 10000));
        assertEquals(Arrays.asList("Boot Sequence", "Packet Loss", "Carrier Wave", "Square One"), editorTitles(list));
        // Drags from the centre of the third row to the centre of the first, held 800 ms, so
        // "Carrier Wave" moves to the top.
        float x = list.getWidth() / 2f;
        View from = list.getChildAt(2), to = list.getChildAt(0);
        // hold "Carrier Wave" and drop it on the first song
        PlaybackHelp.drag(list, x, from.getTop() + from.getHeight() / 2f, x, to.getTop() + to.getHeight() / 2f, 800);
        d.step();
        assertEquals(Arrays.asList("Carrier Wave", "Boot Sequence", "Packet Loss", "Square One"), editorTitles(list));
        // tap "Packet Loss"'s delete icon
        View delete = list.getChildAt(2).findViewById(R.id._line_item_more);
        android.graphics.Rect at = new android.graphics.Rect();
        delete.getDrawingRect(at);
        list.offsetDescendantRectToMyCoords(delete, at);
        PlaybackHelp.drag(list, at.centerX(), at.centerY(), at.centerX(), at.centerY(), 0);
        d.step();
        assertEquals(Arrays.asList("Carrier Wave", "Boot Sequence", "Square One"), editorTitles(list));

        // Save finishes the editor; the new order and removal must show in the phone's database
        // and then, after a sync, in the cloud.
        edit.findViewById(R.id._btn_save).performClick();
        assertTrue(d.runUntil(edit::isFinishing, 10000));
        assertEquals(Arrays.asList("Carrier Wave", "Boot Sequence", "Square One"), PlaylistUi.songs("Workout"));
        assertTrue("the edit reaches the cloud", d.runUntil(() -> Arrays.asList("Carrier Wave", "Boot Sequence", "Square One").equals(PlaylistUi.cloudSongs(d, USER, "Workout")) && PlaylistUi.syncDone(d), 20000));
    }

    private static List<String> editorTitles(ListView list) {
        List<String> out = new java.util.ArrayList<>();
        // Builds each row's view from the adapter and takes its first text without the leading
        // number, e.g. "2. Packet Loss" becomes "Packet Loss".
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(BrowseUi.texts(list.getAdapter().getView(i, null, list)).get(0).replaceFirst("^\\d+\\. ", ""));
        return out;
    }

    /** The add-to-playlist screen's page of that title, once it lists the playlist. */
    static ListView page(AppDriver d, AddToPlaylistActivity a, String title, String playlist) {
        ViewPager pager = (ViewPager) a.findViewById(R.id._viewpager);
        // Waits for the pager's adapter, then selects every page whose title matches.
        assertTrue(d.runUntil(() -> pager.getAdapter() != null, 10000));
        for (int i = 0; i < pager.getAdapter().getCount(); i++) if (title.equals(String.valueOf(pager.getAdapter().getPageTitle(i)))) pager.setCurrentItem(i, false);
        ListView[] l = new ListView[1];
        assertTrue(title + " lists " + playlist, d.runUntil(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                // The list is taken from the add-to-playlist fragment with that title once its
                // view exists; the poll succeeds when one row's Playlist name equals the one
                // wanted.
                if (f instanceof AddToPlaylistDialogFragment && title.equals(((AddToPlaylistDialogFragment) f).get_Title()) && f.getView() != null)
                    l[0] = (ListView) f.getView().findViewById(R.id._add_to_playlist_list);
            }
            if (l[0] == null || l[0].getAdapter() == null) return false;
            for (int i = 0; i < l[0].getAdapter().getCount(); i++) if (playlist.equals(((Playlist) l[0].getAdapter().getItem(i)).Name())) return true;
            return false;
        }, 20000));
        return l[0];
    }

    static TracksActivity songsScreen(AppDriver d, TheWallActivity wall) {
        PlaybackHelp.wallButton(wall, R.id._songs);
        TracksActivity songs = BrowseUi.screen(d, TracksActivity.class);
        BrowseUi.rows(d, songs, 30);
        return songs;
    }

    @Test
    public void aSongIsAddedFromItsMenuToAPlaylistOrToANewOne() throws Throwable {
        AppDriver d = new AppDriver();
        PlaylistUi.onServer(d, USER, "Keepers", "Lantern");
        // The songs screen is opened with the playlist already synced down, so the PLAYLIST page
        // lists "Keepers".
        TracksActivity songs = songsScreen(d, PlaylistUi.start(d, USER));
        AbsListView l = BrowseUi.list(songs);

        BrowseUi.menu(d, songs, l, BrowseUi.names(l).indexOf("Blue Hour"), "Add To Playlist");
        AddToPlaylistActivity add = BrowseUi.opened(d, songs, AddToPlaylistActivity.class);
        ListView page = page(d, add, "PLAYLIST", "Keepers");
        int pos = -1;
        // The last row named "Keepers" is clicked through the list's item-click path, as a tap
        // would be.
        for (int i = 0; i < page.getAdapter().getCount(); i++) if ("Keepers".equals(((Playlist) page.getAdapter().getItem(i)).Name())) pos = i;
        page.performItemClick(page.getAdapter().getView(pos, null, page), pos, page.getAdapter().getItemId(pos));
        assertTrue(d.runUntil(() -> ShadowToast.showedToast("Added 1 items to Playlist"), 20000));
        assertTrue(add.isFinishing());
        // The added song is appended after the playlist's existing one.
        assertEquals(Arrays.asList("Lantern", "Blue Hour"), PlaylistUi.songs("Keepers"));

        // a new playlist, named after the song unless the user types another name
        BrowseUi.menu(d, songs, l, BrowseUi.names(l).indexOf("Smoky Room"), "Add To Playlist");
        AddToPlaylistActivity add2 = BrowseUi.opened(d, songs, AddToPlaylistActivity.class);
        // Create new shows a name prompt filled with the song's title.
        add2.findViewById(R.id._createnew).performClick();
        assertTrue(d.runUntil(() -> PlaylistUi.prompt() != null, 10000));
        assertEquals("Smoky Room", ((android.widget.EditText) PlaylistUi.prompt().findViewById(R.id._alert_prompt_text)).getText().toString());
        // a name already taken is asked again
        PlaylistUi.name(d, "Keepers");
        AlertDialog taken = AccountUi.dialog(d, "Already Exists", 10000);
        assertNotNull(taken);
        taken.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlaylistUi.name(d, "Late Night");
        // The new playlist holds just the one song, and the add screen then finishes.
        assertTrue(d.runUntil(() -> Collections.singletonList("Smoky Room").equals(PlaylistUi.songs("Late Night")), 20000));
        assertTrue(d.runUntil(add2::isFinishing, 10000));
        assertTrue("the new playlist reaches the cloud", d.runUntil(() -> Collections.singletonList("Smoky Room").equals(PlaylistUi.cloudSongs(d, USER, "Late Night")) && PlaylistUi.syncDone(d), 20000));
    }

    /** A long press on the row: the finger rests on it past the long-press time. */
    static void longPress(AppDriver d, AbsListView l, int pos) {
        View row = BrowseUi.row(d, l, pos);
        float x = l.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // A drag of zero distance held for 1000 ms, past the long-press time.
        PlaybackHelp.drag(l, x, y, x, y, 1000);
        d.step();
    }

    @Test
    public void songsPickedInMultiSelectGoIntoANewPlaylistOrPlay() throws Throwable {
        AppDriver d = new AppDriver();
        TracksActivity songs = songsScreen(d, PlaylistUi.start(d, USER));
        AbsListView l = BrowseUi.list(songs);
        // The long press starts multi-select with "Afterglow"; the plain taps then add "Quiet
        // Street" and "Candle Smoke", so the header counts three.
        longPress(d, l, BrowseUi.names(l).indexOf("Afterglow"));
        BrowseUi.tap(d, l, BrowseUi.names(l).indexOf("Quiet Street"));
        BrowseUi.tap(d, l, BrowseUi.names(l).indexOf("Candle Smoke"));
        View header = songs.findViewById(R.id._ms_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertTrue(BrowseUi.texts(header).toString(), BrowseUi.texts(header).contains("3 SONGS SELECTED"));

        header.findViewById(R.id._ms_popup).performClick();
        PlaybackHelp.shown();
        assertTrue(BrowseUi.popupEntries(songs).toString(), BrowseUi.popupEntries(songs).containsAll(Arrays.asList("Play", "Add To Playlist", "Download songs")));
        BrowseUi.pick(d, songs, "Add To Playlist");
        AddToPlaylistActivity add = BrowseUi.opened(d, songs, AddToPlaylistActivity.class);
        add.findViewById(R.id._createnew).performClick();
        PlaylistUi.name(d, "Evening");
        // The new playlist holds the songs in the order they were picked.
        assertTrue(d.runUntil(() -> Arrays.asList("Afterglow", "Quiet Street", "Candle Smoke").equals(PlaylistUi.songs("Evening")), 20000));
        assertTrue(d.runUntil(() -> ShadowToast.showedToast("Added 3 items to Playlist"), 10000));
        assertTrue("the new playlist reaches the cloud", d.runUntil(() -> Arrays.asList("Afterglow", "Quiet Street", "Candle Smoke").equals(PlaylistUi.cloudSongs(d, USER, "Evening")) && PlaylistUi.syncDone(d), 20000));

        // two songs picked and played
        longPress(d, l, BrowseUi.names(l).indexOf("Lantern"));
        BrowseUi.tap(d, l, BrowseUi.names(l).indexOf("Finale"));
        header.findViewById(R.id._ms_popup).performClick();
        PlaybackHelp.shown();
        BrowseUi.pick(d, songs, "Play");
        assertTrue(PlaybackHelp.describe(), d.runUntil(() -> playing("Lantern"), 30000));
        // Play queues just the two picked songs, in the order picked.
        assertEquals(Arrays.asList("Lantern", "Finale"), queue());
    }
}
