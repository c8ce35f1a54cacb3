/*
 * setTimer opens the sleep timer menu with a long press on the play button and clicks the entry
 * with the given title. The tests then read the countdown from q().SleepInterval and check
 * playback through PlaybackHelp. Each test starts playback with playFirstLight under its own user.
 * The expected songs are "Morning Road" first and "Paper Sky" after it.
 */
package com.calrazo.homedj;

import static com.calrazo.homedj.PlaybackHelp.playing;
import static com.calrazo.homedj.PlaybackHelp.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Adapter;
import android.widget.ListView;

import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sleep timer: the menu on the play button (long press, or the player menu's "Playback Timer"). */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    /** Long-presses the play button and picks the timer menu's item with the title. */
    static void setTimer(AppDriver d, PlayerActivityNew p, String title) {
        // The long press must open an AlertDialog whose list adapter holds MenuItem entries, or
        // the casts below throw.
        p.findViewById(R.id._btn_play_pause).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull("a long press opens the sleep timer menu", menu);
        ListView items = ((android.app.AlertDialog) menu).getListView();
        Adapter ad = items.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) ad.getItem(i)).getTitle()))) {
                // performItemClick takes the row view, position and id from the same adapter. The
                // step afterwards lets the app act on the choice.
                items.performItemClick(ad.getView(i, null, items), i, ad.getItemId(i));
                d.step();
                return;
            }
        }
        // Reached only when no entry's title matches, so a missing entry fails with its title.
        throw new AssertionError("no timer item " + title);
    }

    @Test
    public void whenTheSongEndsTheTimerStopsPlaybackThere() throws Exception {
        AppDriver d = new AppDriver();
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, "t13a_sleep1");
        setTimer(d, p, "When the song ends");
        // The test expects -999 in SleepInterval for this choice, in place of a countdown in
        // seconds.
        assertTrue(d.runUntil(() -> q().SleepInterval == -999, 5000));
        PlaybackHelp.toEnd();
        assertTrue("at the song's end playback stops", d.runUntil(() -> !q().IsPlaying(), 10000));
        d.settle(500, 3000);
        // After the stop and the settle, nothing plays and the current song is still the first
        // one, so playback did not advance.
        assertFalse("and does not go on to the next song", playing());
        assertEquals("Morning Road", PlaybackHelp.current());
    }

    @Test
    public void aTimerInMinutesPausesPlaybackWhenItRunsOut() throws Exception {
        AppDriver d = new AppDriver();
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, "t13a_sleep2");
        setTimer(d, p, "15 minutes");
        // 15 minutes is 900 seconds, and the lower bound of 840 allows up to a minute to have been
        // counted down before the check.
        assertTrue("the timer counts down in seconds", d.runUntil(() -> q().SleepInterval > 840 && q().SleepInterval <= 900, 5000));
        assertEquals(15, Preferences.Current().SleepInterval());
        assertTrue(PlaybackHelp.titleMenuTexts(p).contains("Stop in 15 minutes"));

        // the last seconds of the countdown
        q().SleepInterval = 2;
        // With two seconds left, playback must pause within ten seconds, without a change of song.
        assertTrue("when it runs out playback pauses", d.runUntil(() -> !q().IsPlaying() && !playing(), 10000));
        assertEquals("Morning Road", PlaybackHelp.current());
    }

    @Test
    public void aTimerInMinutesKeepsCountingDownAcrossASongChange() throws Exception {
        AppDriver d = new AppDriver();
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, "t13a_sleep3");
        setTimer(d, p, "15 minutes");
        assertTrue(d.runUntil(() -> q().SleepInterval > 840 && q().SleepInterval <= 900, 5000));

        // five minutes are left when the user goes on to the next song
        q().SleepInterval = 300;
        // The skip comes right after the countdown was set to 300.
        p.findViewById(R.id._btn_next).performClick();
        assertTrue(d.runUntil(() -> playing("Paper Sky"), 10000));
        d.settle(1000, 3000);
        // The countdown must still lie between 1 and 300 after the skip. A value near 900 would
        // mean the 15-minute choice had restarted.
        assertTrue("the countdown goes on from where it was: " + q().SleepInterval, q().SleepInterval > 0 && q().SleepInterval <= 300);
    }
}
