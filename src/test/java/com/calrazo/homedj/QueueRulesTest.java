/*
 * Exercises the queue's transport rules through the player screen's buttons: previous and next,
 * the end of the queue, repeat modes, crossfade modes and failing songs. Most tests play the album
 * First Light, whose songs in order are Morning Road, Paper Sky, Lantern and Open Window. After
 * each click the test polls with runUntil, or waits with settle when nothing should change,
 * because the queue reacts asynchronously. PlaybackHelp.play moves the current song on by the
 * given milliseconds, and toEnd finishes it. The stub streaming server's static refused set makes
 * chosen tracks fail, and it is cleared at both ends of the test that uses it.
 */
package com.calrazo.homedj;

import static com.calrazo.homedj.PlaybackHelp.current;
import static com.calrazo.homedj.PlaybackHelp.playing;
import static com.calrazo.homedj.PlaybackHelp.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.ui.AlbumsActivity;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Library;
import com.calrazo.stubs.server.Streaming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The queue's rules as the player screen meets them: previous and next, the end of the queue, repeat,
 * crossfade, songs that fail and the stop after six failures in a row.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {

    /**
     * performClick runs the view's listener at once, but the queue's reaction may still be pending
     * when it returns.
     */
    private static void click(PlayerActivityNew p, int id) {
        p.findViewById(id).performClick();
    }

    @Test
    public void previousAndNextFollowTheirRulesAndTheQueueStopsAtItsEnd() throws Exception {
        AppDriver d = new AppDriver();
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, "t13a_rules1");
        // (the rules, not the caching: Next while paused and the caching once overlapped into a Next not taken)
        PlaybackHelp.cached(d);
        // On the first song, previous has nowhere to go. A fixed settle is used instead of a
        // condition because the expected outcome is that nothing changes.
        click(p, R.id._btn_prev);
        d.settle(500, 2000);
        assertTrue("previous on the first song keeps it", playing("Morning Road"));

        click(p, R.id._btn_next);
        assertTrue(d.runUntil(() -> playing("Paper Sky"), 10000));
        // Right after Next the new song is near its start, so previous goes back one song instead
        // of restarting it.
        click(p, R.id._btn_prev);
        assertTrue("previous early in a song goes to the one before", d.runUntil(() -> playing("Morning Road"), 10000));
        // Pauses first so the following Next is taken while not playing; the wait makes sure the
        // pause has landed before that click.
        click(p, R.id._btn_play_pause);
        assertTrue(d.runUntil(() -> !q().IsPlaying(), 10000));
        click(p, R.id._btn_next);
        assertTrue("next while paused plays the next song: " + PlaybackHelp.describe(), d.runUntil(() -> playing("Paper Sky"), 10000));

        click(p, R.id._btn_next);
        assertTrue(d.runUntil(() -> playing("Lantern"), 10000));
        click(p, R.id._btn_next);
        assertTrue(d.runUntil(() -> playing("Open Window"), 10000));
        // Moves 16.5 s into the song, which counts as late, so previous restarts the song; the
        // check then wants a position below 2.
        PlaybackHelp.play(16500);
        click(p, R.id._btn_prev);
        assertTrue("previous late in a song starts it again",
            d.runUntil(() -> playing("Open Window") && q().get_CurrentTrack().GetCurrentPosition() < 2, 10000));
        // On the last song with repeat off, next does nothing, so a settle is followed by a check
        // that the song is unchanged.
        click(p, R.id._btn_next);
        d.settle(500, 2000);
        assertTrue("next on the last song keeps it", playing("Open Window"));

        // Finishing the last song stops playback but leaves that song current.
        PlaybackHelp.toEnd();
        assertTrue("at the end of the queue playback stops", d.runUntil(() -> !q().IsPlaying() && !playing(), 10000));
        assertEquals("Open Window", current());
    }

    @Test
    public void aSongCachedBeforeItStartsStillPlays() throws Exception {
        AppDriver d = new AppDriver();
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, "t13a_rules5");
        toLast(d, p);
        assertTrue(d.runUntil(() -> q().LeftToPlay > 15, 5000));
        // a short song that is not cached yet: its whole file arrives before it starts
        TracksActivity songs = PlaybackHelp.navTo(d, "Songs", TracksActivity.class);
        // Replaces the queue with one song while the album's last song is still playing.
        PlaybackHelp.rowMenu(d, songs, "Afterglow", "Play");
        assertTrue("it plays: " + PlaybackHelp.describe(), d.runUntil(() -> playing("Afterglow"), 15000));
    }

    @Test
    public void repeatOneReplaysTheSongAndRepeatAllGoesBackToTheStart() throws Exception {
        AppDriver d = new AppDriver();
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, "t13a_rules2");
        // From a fresh session one click gives REPEAT_LIST (see the thumbed-down test) and two
        // give REPEAT_TRACK.
        click(p, R.id._btn_repeat);
        click(p, R.id._btn_repeat);
        assertEquals(NowPlayingQueue.REPEAT_TRACK, q().GetRepeatMode());
        // With repeat one, the end of the song restarts the same song.
        PlaybackHelp.toEnd();
        assertTrue("repeat one plays the song again", d.runUntil(() -> playing("Morning Road"), 10000));

        click(p, R.id._btn_repeat);
        // Two more clicks from REPEAT_TRACK land on REPEAT_LIST.
        click(p, R.id._btn_repeat);
        assertEquals(NowPlayingQueue.REPEAT_LIST, q().GetRepeatMode());
        toLast(d, p);
        click(p, R.id._btn_next);
        assertTrue("repeat all: next on the last song goes to the first", d.runUntil(() -> playing("Morning Road"), 10000));
        // Walks to the last song again and lets it end, so both the Next button and a natural end
        // are shown to wrap to the first song.
        toLast(d, p);
        PlaybackHelp.toEnd();
        assertTrue("and so does the end of the last song", d.runUntil(() -> playing("Morning Road"), 10000));
    }

    @Test
    public void withRepeatAllAndEverySongThumbedDownPlaybackStops() throws Exception {
        AppDriver d = new AppDriver();
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, "t13a_rules6");
        click(p, R.id._btn_repeat);
        assertEquals(NowPlayingQueue.REPEAT_LIST, q().GetRepeatMode());
        for (String song : new String[]{"Morning Road", "Paper Sky", "Lantern", "Open Window"}) {
            // Each pass waits for the expected song first, so a confirmed thumb-down is shown to
            // move playback on to the next song in the list.
            assertTrue(d.runUntil(() -> playing(song), 10000));
            click(p, R.id._btn_thumb_down);
            // The dialog appears asynchronously, so it is waited for before its positive button is
            // clicked.
            assertTrue(d.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Even with repeat all, once every song is thumbed down there is nothing to wrap to:
        // playback stops and the last song stays current.
        assertTrue("with no song left to play, playback stops: " + PlaybackHelp.describe(), d.runUntil(() -> !q().IsPlaying() && !playing(), 10000));
        assertEquals("Open Window", current());
    }

    /** From the first song of "First Light", next to its last. */
    private static void toLast(AppDriver d, PlayerActivityNew p) {
        // Assumes the first song is playing; waiting for each named song keeps the next click from
        // landing mid-change.
        for (String song : new String[]{"Paper Sky", "Lantern", "Open Window"}) {
            click(p, R.id._btn_next);
            assertTrue(d.runUntil(() -> playing(song), 10000));
        }
    }

    @Test
    public void crossfadeMovesOnBeforeTheEndWhileAutoWaitsForTheEndOfAnAlbumSong() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = PlaybackHelp.start(d, "t13a_rules3");
        PlaybackHelp.wallButton(wall, R.id._albums);
        assertNotNull(d.runUntilScreen(AlbumsActivity.class, 20000));
        PlaybackHelp.rowMenu(d, "Late Set", "Play");
        assertTrue(d.runUntil(() -> playing("Walking Bass"), 30000));
        PlayerActivityNew p = d.runUntilScreen(PlayerActivityNew.class, 10000);

        // Walking Bass lasts 22 s: in the automatic mode an album song plays to its end
        PlaybackHelp.play(17000);
        // A condition that is never true makes runUntil wait the full 2.5 s, a plain delay that
        // passes the point where a fade would have started.
        d.runUntil(() -> false, 2500);
        assertTrue("auto: no crossfade on an album", playing("Walking Bass"));
        PlaybackHelp.toEnd();
        assertTrue(d.runUntil(() -> playing("Smoky Room"), 10000));

        click(p, R.id._btn_crossfade);
        // One click moves the button from the starting mode to CROSSFADE_FORCE.
        assertEquals(NowPlayingQueue.CROSSFADE_FORCE, q().GetCrossfadeMode());
        // Kept so its position can still be checked after the next song has taken over.
        TrackPlayer smoky = q().get_CurrentTrack();
        // Smoky Room lasts 25 s: past 15 s the next song is made ready, in its last 6 s it fades over
        PlaybackHelp.play(16500);
        assertTrue("the next song is made ready: " + PlaybackHelp.describe(),
            d.runUntil(() -> q().GetNextPlayer() != null && q().GetNextPlayer().isPrepared(), 15000));
        // 16.5 s plus 3.5 s puts the song at 20 s of its 25 s, inside the last 6 s, so the fade to
        // the next song begins.
        PlaybackHelp.play(3500);
        assertTrue("crossfade: the next song plays before this one ends: " + PlaybackHelp.describe(),
            d.runUntil(() -> playing("Blue Hour"), 15000));
        // The old player may already be released (innerPlayer null); otherwise its position must
        // be short of the 25 s length.
        assertTrue(smoky.innerPlayer() == null || smoky.GetCurrentPosition() < 25);
    }

    @Test
    public void aSongTheServerRefusesIsSkippedAndSixFailuresInARowStopPlayback() throws Exception {
        AppDriver d = new AppDriver();
        // refused is static and shared by every test in the process, so it is cleared before use
        // and again at the end.
        Streaming.refused.clear();
        Streaming.refused.add(PlaybackHelp.track(d, "Paper Sky").id);
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, "t13a_rules4");
        // Morning Road ends and the next song, Paper Sky, is refused, so playback goes straight to
        // Lantern.
        PlaybackHelp.toEnd();
        assertTrue("the refused song is skipped", d.runUntil(() -> playing("Lantern"), 15000));
        ShadowNotificationManager nm = shadowOf((NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The text extra of notification 1967 must name the refused song.
        assertTrue("the failure is reported", String.valueOf(nm.getNotification(1967).extras.get("android.text")).contains("Paper Sky"));

        // now every song fails: playback stops after six in a row, and no seventh is tried
        for (Library.Track t : d.server.library.tracks) Streaming.refused.add(t.id);
        // Takes the count before the mix starts so that only the new attempts are counted.
        int before = infoRequests(d);
        PlaybackHelp.wallButton(PlaybackHelp.navTo(d, "Muzecast Wall", TheWallActivity.class), R.id._create_random_mix);
        assertTrue("after six failures playback stops", d.runUntil(() -> infoRequests(d) - before >= 6 && !q().IsPlaying(), 30000));
        // Waits on after the stop so that a seventh attempt, had one been made, would show in the
        // exact count below.
        d.settle(1000, 3000);
        assertEquals(6, infoRequests(d) - before);
        // The same notification id now carries the stop message.
        assertEquals("Too many errors. Playback is stopped.", String.valueOf(nm.getNotification(1967).extras.get("android.text")));
        Streaming.refused.clear();
    }

    private static int infoRequests(AppDriver d) {
        int n = 0;
        // Counts under the list's own lock, so the loop stays consistent with any writer that
        // locks the same list.
        synchronized (d.server.requests) {
            // Only track-info requests are counted; the test expects one per attempted song.
            for (String r : d.server.requests) if (r.startsWith("GET /mobile/track/info/")) n++;
        }
        return n;
    }
}
