/*
 * Tests the now-playing queue screen, opened from the player's header button after the album
 * "First Light" starts. One test drags a row onto another, then checks the queue order and what
 * Next plays. The other test deletes a row through its popup menu, saves the remaining queue under
 * a name, and plays on to show that the deleted song is skipped. Both tests address rows by child
 * index, so they rely on openQueue waiting until the list has laid out four rows.
 */
package com.calrazo.homedj;

import static com.calrazo.homedj.PlaybackHelp.playing;
import static com.calrazo.homedj.PlaybackHelp.q;
import static com.calrazo.homedj.PlaybackHelp.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.ui.NowPlayingQueueActivity;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The now-playing queue screen: reorder by dragging, remove, save as a playlist. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingQueueTest {

    /** Plays "First Light" and opens the queue from the player's header button. */
    static NowPlayingQueueActivity openQueue(AppDriver d, String user) {
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, user);
        p.findViewById(R.id._right_button).performClick();
        NowPlayingQueueActivity qa = d.runUntilScreen(NowPlayingQueueActivity.class, 10000);
        assertNotNull("the player's header button opens the queue", qa);
        // Four children means the album's four songs are laid out, which the tests below need
        // because they reach rows through getChildAt.
        assertTrue("the queue lists the album", d.runUntil(() -> ((ListView) qa.findViewById(R.id._player_list)).getChildCount() == 4, 10000));
        return qa;
    }

    @Test
    public void aQueueReorderedByADropPlaysInTheNewOrder() throws Throwable {
        AppDriver d = new AppDriver();
        NowPlayingQueueActivity qa = openQueue(d, "t13a_queue1");
        ListView list = (ListView) qa.findViewById(R.id._player_list);
        // Rows 3 and 1 start as "Open Window" and "Paper Sky", so moving index 3 to index 1 turns
        // Morning Road, Paper Sky, Lantern, Open Window into the order asserted below.
        View from = list.getChildAt(3), to = list.getChildAt(1);
        // Both touch points sit at the list's horizontal middle and at each row's vertical centre,
        // and the 800 ms hold passes on the looper clock between the down and the first move.
        float x = list.getWidth() / 2f;
        // hold "Open Window" and drop it on "Paper Sky"
        PlaybackHelp.drag(list, x, from.getTop() + from.getHeight() / 2f, x, to.getTop() + to.getHeight() / 2f, 800);
        assertEquals(Arrays.asList("Morning Road", "Open Window", "Paper Sky", "Lantern"), queue());
        // The row's second visible text is compared, and the wait covers the list redrawing later
        // than the queue changes.
        assertTrue("the list shows the new order",
            d.runUntil(() -> "Open Window".equals(texts(list.getChildAt(1)).get(1)), 5000));

        PlaybackHelp.sessionCall(d.app, "Next");
        assertTrue("the moved song plays next", d.runUntil(() -> playing("Open Window"), 10000));
        PlaybackHelp.sessionCall(d.app, "Next");
        assertTrue(d.runUntil(() -> playing("Paper Sky"), 10000));
    }

    @Test
    public void aRemovedSongLeavesTheQueueAndTheQueueSavesAsAPlaylist() throws Throwable {
        AppDriver d = new AppDriver();
        NowPlayingQueueActivity qa = openQueue(d, "t13a_queue2");
        ListView list = (ListView) qa.findViewById(R.id._player_list);

        // Row 1 is "Paper Sky" in the album's order, so after Delete the queue reads Morning Road,
        // Lantern, Open Window.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        PlaybackHelp.shown();
        assertTrue(PlaybackHelp.choose(qa, "Delete"));
        assertEquals(Arrays.asList("Morning Road", "Lantern", "Open Window"), queue());
        assertTrue(d.runUntil(() -> list.getChildCount() == 3, 5000));

        qa.findViewById(R.id._drawer_right_button).performClick();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the save button asks for a name", save);
        ((EditText) save.findViewById(R.id._alert_prompt_text)).setText("Evening picks");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.runUntil(() -> q().IsPersisted(), 10000));
        assertEquals("Evening picks", q().Playlist().Name());
        // GetList may throw while the playlist is still being written; any Throwable counts as not
        // yet saved, so the poll continues.
        assertTrue("the playlist is saved", d.runUntil(() -> {
            try { return Playlist.GetList(0, "Evening picks", new int[]{Playlist.PLAYLIST_ANY}, 0, 10, 0).length == 1; } catch (Throwable e) { return false; }
        }, 10000));
        Playlist[] saved = Playlist.GetList(0, "Evening picks", new int[]{Playlist.PLAYLIST_ANY}, 0, 10, 0);
        assertTrue("the playlist holds the queue (edits are written after a pause)", d.runUntil(() -> queue().equals(PlaylistUi.songs(saved[0])), 10000));
        // Morning Road plays to its end, and the next song to sound must be Lantern, which follows
        // the deleted Paper Sky.
        PlaybackHelp.toEnd();
        assertTrue("the removed song is not played", d.runUntil(() -> playing("Lantern"), 10000));
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        AppDriver.visibleTexts(v, out);
        return out;
    }
}
