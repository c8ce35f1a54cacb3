/*
 * Checks that album and artist artwork can be chosen from a list of creatives, and that the choice
 * reaches both the server stub and the screen. Each test wraps a new AppDriver in J16Ui, signs in
 * as USER, reaches a CreativeListActivity, taps a creative and confirms the apply dialog. It then
 * reads d.server.creatives.choices under a key made of the user, the lower-cased artist and the
 * lower-cased album joined by "|". Colours are compared by the centre pixel of an ImageView
 * against the colour the stub gives each creative id. Stub changes (applyDelayMs, the artist list)
 * are undone in finally blocks, even when an assertion fails.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.CreativeInfo;
import com.calrazo.homedj.ui.AlbumDetailsActivity;
import com.calrazo.homedj.ui.AlbumsActivity;
import com.calrazo.homedj.ui.ArtistAlbumsActivity;
import com.calrazo.homedj.ui.ArtistsActivity;
import com.calrazo.homedj.ui.CreativeListActivity;
import com.calrazo.homedj.ui.IListItemHolder;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Creatives;
import com.calrazo.stubs.server.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 45: artwork on the screens, and choosing an album's or artist's artwork from its creatives. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkTest {
    /** The app keeps its session between the tests of a class (one process), so they share one user. */
    static final String USER = "j16art";

    /**
     * Opens "Harbour" from the albums list, goes from its header artwork to the creative list,
     * applies one creative, and expects the stored choice and the header image to change to that
     * creative.
     */
    @Test
    public void choosingAnAlbumsArtworkShowsItOnTheAlbum() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        // startReturningUser gives the wall screen, and openFromWall taps the albums tile and
        // waits for AlbumsActivity.
        AlbumsActivity albums = ui.openFromWall(ui.startReturningUser(USER), R.id._albums, AlbumsActivity.class);
        ui.tapRow(albums, o -> o instanceof Album && "Harbour".equals(((Album) o).Name()));
        AlbumDetailsActivity details = ui.runUntilScreen(AlbumDetailsActivity.class, 10000);
        ImageView art = (ImageView) details.findViewById(R.id._grid_drilldown_header_artwork);
        // The centre pixel stays 0 until an image is drawn, so this wait makes `before` record
        // real artwork rather than an empty view.
        assertTrue("the album shows its artwork", ui.runUntil(() -> J16Ui.centreColour(art) != 0, 10000));
        int before = J16Ui.centreColour(art);

        ui.tapAlbumArtwork(details);
        CreativeListActivity creatives = ui.runUntilScreen(CreativeListActivity.class, 10000);
        assertNotNull(creatives);
        assertTrue(ui.runUntil(() -> J16Ui.rowWith(creatives, o -> o instanceof CreativeInfo) != null, 10000));
        // rowWith is called again because the row found inside the wait lambda was not kept; the
        // holder tag's Item() is the model bound to that row, so preview and chosen come from the
        // same creative.
        ImageView preview = (ImageView) J16Ui.rowWith(creatives, o -> o instanceof CreativeInfo).findViewById(R.id._line_item_image);
        CreativeInfo chosen = (CreativeInfo) ((IListItemHolder) J16Ui.rowWith(creatives, o -> o instanceof CreativeInfo).getTag()).Item();
        // The stub knows the colour it painted for each creative id, so `colour` is the exact
        // pixel that both the preview and, later, the header must show.
        int colour = d.server.creatives.colour(chosen.Id);
        assertTrue("each creative shows its image", ui.runUntil(() -> J16Ui.centreColour(preview) == colour, 10000));
        // If the chosen creative already matched the header, the final colour check could pass
        // without anything being applied.
        assertNotEquals(before, colour);

        ui.tapRow(creatives, o -> o == chosen);
        assertTrue(ui.runUntil(() -> J16Ui.latestDialog() != null, 5000));
        // The dialog names its target as "<album> by <artist>", which shows the choice is for the
        // album and not for the artist.
        assertEquals("Harbour by Amber Lanes", ((TextView) J16Ui.latestDialog().findViewById(R.id._creative_apply_to)).getText().toString());
        ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        ui.returnWithResult(details);

        // Album choices are keyed as user|artist|album in lower case, here "j16art|amber
        // lanes|harbour".
        Creatives.Choice c = d.server.creatives.choices.get(USER + "|amber lanes|harbour");
        assertNotNull("the service keeps the choice", c);
        assertEquals(chosen.Id, c.creativeId);
        assertTrue("the album now shows the chosen artwork", ui.runUntil(() -> J16Ui.centreColour(art) == colour, 10000));
    }

    /**
     * With the service's reply held back, pressing OK must not dismiss the dialog or finish the
     * list; both happen only once the save returns.
     */
    @Test
    public void theArtworkDialogStaysOpenUntilTheChoiceIsSaved() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        CreativeListActivity creatives = creativesOfArtist(ui, "Nova Pulse");
        CreativeInfo chosen = (CreativeInfo) ((IListItemHolder) J16Ui.rowWith(creatives, o -> o instanceof CreativeInfo).getTag()).Item();
        ui.tapRow(creatives, o -> o == chosen);
        assertTrue(ui.runUntil(() -> J16Ui.latestDialog() != null, 5000));
        android.app.Dialog dialog = J16Ui.latestDialog();
        // The dialog title tells an artist choice from an album choice.
        assertEquals("APPLY ARTWORK FOR ARTIST", ((TextView) dialog.findViewById(R.id._dialog_title)).getText().toString());

        // The 1500 ms delay is set inside try so that finally resets it to 0 even if an assertion
        // below fails.
        d.server.creatives.applyDelayMs = 1500;
        try {
            ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            // Ten frames give an immediate dismissal the chance to show; the checks that follow
            // need them to pass before the 1500 ms delay runs out.
            for (int i = 0; i < 10; i++) ui.frame();
            assertTrue("the dialog waits for the service", dialog.isShowing());
            assertFalse(creatives.isFinishing());
            assertTrue(ui.runUntil(creatives::isFinishing, 10000));
        } finally {
            d.server.creatives.applyDelayMs = 0;
        }
        assertFalse(dialog.isShowing());
        // An artist choice leaves the album part of the key empty: "j16art|nova pulse|".
        assertEquals(chosen.Id, d.server.creatives.choices.get(USER + "|nova pulse|").creativeId);
    }

    /**
     * A refused save must keep the dialog open with an error toast; closing it with Back must
     * leave the list open, set no OK result and store no choice.
     */
    @Test
    public void closingTheArtworkDialogAfterAFailedSaveAppliesNothing() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        CreativeListActivity creatives = creativesOfArtist(ui, "Blue Note Trio");
        ui.tapRow(creatives, o -> o instanceof CreativeInfo);
        assertTrue(ui.runUntil(() -> J16Ui.latestDialog() != null, 5000));
        android.app.Dialog dialog = J16Ui.latestDialog();

        // The artist is gone from the service meanwhile, so the service refuses the choice.
        Library.Artist gone = null;
        // The test needs "Blue Note Trio" in the stub library; without it, gone stays null,
        // indexOf gives -1 and remove throws.
        for (Library.Artist a : d.server.library.artists) if (a.n.equals("Blue Note Trio")) gone = a;
        // The index is kept so that finally puts the artist back at the same place, leaving the
        // library's order unchanged.
        int at = d.server.library.artists.indexOf(gone);
        d.server.library.artists.remove(at);
        try {
            ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            // The failure is detected only by this exact toast text.
            assertTrue(ui.runUntil(() -> ShadowToast.showedToast("Saving creative failed. Check error log."), 10000));
        } finally {
            // The restore runs whether or not the toast arrived, so the library is whole again
            // before the Back checks below.
            d.server.library.artists.add(at, gone);
        }
        assertTrue("the dialog stays open for another try", dialog.isShowing());

        // The user gives up and closes the dialog with Back: the list stays, and nothing was applied.
        dialog.onBackPressed();
        // Frames let the dismissal finish before its effects are checked.
        for (int i = 0; i < 10; i++) ui.frame();
        assertFalse(dialog.isShowing());
        assertFalse("the creative list stays open", creatives.isFinishing());
        // Without RESULT_OK, the screen that opened the list is not told that any artwork changed.
        assertNotEquals(Activity.RESULT_OK, shadowOf(creatives).getResultCode());
        assertNull(d.server.creatives.choices.get(USER + "|blue note trio|"));
    }

    /**
     * Searches creatives under another album name and checks that applying a found creative still
     * targets the album being shown, "Signals" by Circuit Garden.
     */
    @Test
    public void artworkFoundUnderAnotherNameIsAppliedToTheAlbum() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        AlbumsActivity albums = ui.openFromWall(ui.startReturningUser(USER), R.id._albums, AlbumsActivity.class);
        ui.tapRow(albums, o -> o instanceof Album && "Signals".equals(((Album) o).Name()));
        AlbumDetailsActivity details = ui.runUntilScreen(AlbumDetailsActivity.class, 10000);
        ui.tapAlbumArtwork(details);
        CreativeListActivity creatives = ui.runUntilScreen(CreativeListActivity.class, 10000);
        assertTrue(ui.runUntil(() -> J16Ui.rowWith(creatives, o -> o instanceof CreativeInfo) != null, 10000));
        // The id of the first creative shown is kept, so the later wait can tell when the search
        // results have replaced it.
        String signals = ((CreativeInfo) ((IListItemHolder) J16Ui.rowWith(creatives, o -> o instanceof CreativeInfo).getTag()).Item()).Id;

        // pickFromTitleMenu returns true when the menu entry was picked; that entry opens the
        // search dialog.
        assertTrue(ui.pickFromTitleMenu(creatives, 1));
        assertTrue(ui.runUntil(() -> J16Ui.latestDialog() != null, 5000));
        ((TextView) J16Ui.latestDialog().findViewById(R.id._album_name)).setText("Overgrowth");
        ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue("the list shows what was found", ui.runUntil(() -> {
            View row = J16Ui.rowWith(creatives, o -> o instanceof CreativeInfo);
            // The wait ends only when a row exists and its creative differs from the original; an
            // empty list during reload, or the old row, keeps it polling.
            return row != null && !signals.equals(((CreativeInfo) ((IListItemHolder) row.getTag()).Item()).Id);
        }, 10000));
        CreativeInfo found = (CreativeInfo) ((IListItemHolder) J16Ui.rowWith(creatives, o -> o instanceof CreativeInfo).getTag()).Item();

        ui.tapRow(creatives, o -> o == found);
        // The dialog must also contain _creative_apply_to, because the latest dialog may still be
        // the search dialog that was just closed.
        assertTrue(ui.runUntil(() -> J16Ui.latestDialog() != null && J16Ui.latestDialog().findViewById(R.id._creative_apply_to) != null, 5000));
        assertEquals("Signals by Circuit Garden", ((TextView) J16Ui.latestDialog().findViewById(R.id._creative_apply_to)).getText().toString());
        ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ui.runUntil(creatives::isFinishing, 10000));
        // The choice is stored under the album shown, Circuit Garden|Signals, not under the
        // searched name "Overgrowth".
        assertEquals(found.Id, d.server.creatives.choices.get(USER + "|circuit garden|signals").creativeId);
    }

    /** From the wall, the artist's creative list, once it shows a creative. */
    private static CreativeListActivity creativesOfArtist(J16Ui ui, String name) throws Exception {
        ArtistsActivity artists = ui.openFromWall(ui.startReturningUser(USER), R.id._artists, ArtistsActivity.class);
        ui.tapRow(artists, o -> o instanceof Artist && name.equals(((Artist) o).Name()));
        ArtistAlbumsActivity artist = ui.runUntilScreen(ArtistAlbumsActivity.class, 10000);
        // The title menu entry passed as 30001 on the artist screen is the one expected to open
        // the creative list; the assert fails if the pick did not happen.
        assertTrue(ui.pickFromTitleMenu(artist, 30001));
        CreativeListActivity creatives = ui.runUntilScreen(CreativeListActivity.class, 10000);
        // Returning only after a CreativeInfo row shows lets callers read or tap a creative at
        // once.
        assertTrue(ui.runUntil(() -> J16Ui.rowWith(creatives, o -> o instanceof CreativeInfo) != null, 10000));
        return creatives;
    }
}
