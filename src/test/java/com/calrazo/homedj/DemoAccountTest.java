/*
 * Signs in with the demo account through J16Ui and checks two refusals. The song row menu leaves
 * out Tags & Info. Choosing new album artwork ends in a dialog that can only be dismissed. Both
 * tests drive the UI step by step and wait on screens and rows with time limits given in
 * milliseconds.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.CreativeInfo;
import com.calrazo.homedj.ui.AlbumDetailsActivity;
import com.calrazo.homedj.ui.AlbumsActivity;
import com.calrazo.homedj.ui.CreativeListActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the demo account may not do in jobs 43 and 45 (its own class: the app keeps the demo session). */
@RunWith(RobolectricTestRunner.class)
public class DemoAccountTest {

    @Test
    public void theDemoAccountHasNoTagsAndInfo() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        TracksActivity songs = ui.openSongs(ui.startReturningUser(Settings.GetDemoUser(), Settings.GetDemoPassword()));
        ui.openRowMenu(songs, 1);
        // Share being present proves the popup did open, so the missing Tags & Info entry is a
        // real omission rather than an empty menu.
        assertTrue(ui.popupTexts().contains("Share"));
        assertFalse(ui.popupTexts().contains("Tags & Info"));
    }


    @Test
    public void theDemoAccountCannotChangeArtwork() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        AlbumsActivity albums = ui.openFromWall(ui.startReturningUser(Settings.GetDemoUser(), Settings.GetDemoPassword()), R.id._albums, AlbumsActivity.class);
        ui.tapRow(albums, o -> o instanceof Album);
        AlbumDetailsActivity details = ui.runUntilScreen(AlbumDetailsActivity.class, 10000);
        ui.tapAlbumArtwork(details);
        CreativeListActivity creatives = ui.runUntilScreen(CreativeListActivity.class, 10000);
        // Creative rows appear asynchronously, so the test waits up to 10 seconds for a
        // CreativeInfo row before tapping one.
        assertTrue(ui.runUntil(() -> J16Ui.rowWith(creatives, o -> o instanceof CreativeInfo) != null, 10000));
        ui.tapRow(creatives, o -> o instanceof CreativeInfo);
        assertTrue(ui.runUntil(() -> J16Ui.latestDialog() != null, 5000));

        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) J16Ui.latestDialog();
        // The positive button is hidden and the negative one carries the refusal text, so the
        // dialog can only be dismissed.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertEquals("DEMO user cannot change artwork", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ui.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // Dismissing leaves the creatives screen open, and no artwork choice reaches the stub
        // server, whose choices list stays empty.
        assertFalse(creatives.isFinishing());
        assertTrue(d.server.creatives.choices.isEmpty());
    }
}
