/*
 * Checks that pressing Next on the player starts the next song even while the stub server is still
 * holding back that song's stream. Every track's stream is held before a random mix starts, and
 * the first track is released so the player screen opens and plays. Each of 25 rounds lets about a
 * second pass and reads the title after the playing position. It then presses Next, waits for the
 * queue to move onto that title, pauses 0 to 900 ms, and only then releases that track's stream.
 */
package com.calrazo.homedj;

import static com.calrazo.homedj.PlaybackHelp.current;
import static com.calrazo.homedj.PlaybackHelp.playing;
import static com.calrazo.homedj.PlaybackHelp.q;
import static org.junit.Assert.assertTrue;

import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Downloads;
import com.calrazo.stubs.server.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The player's Next while the next song is still being cached (a class of its own: the songs it caches
 * would be played from the cache by the other tests of a class).
 */
@RunWith(RobolectricTestRunner.class)
public class NextWhileCachingTest {

    @Test
    public void nextWhileTheNextSongIsStillBeingCachedPlaysIt() throws Throwable {
        AppDriver d = new AppDriver();
        TheWallActivity wall = PlaybackHelp.start(d, "t21_next");
        // the computer holds back every song's stream until the test lets it go: each Next meets a song
        // not cached before, whose file arrives while it waits to start
        Map<Long, Downloads.Hold> held = new HashMap<>();
        for (Library.Track t : d.server.library.tracks) held.put(t.id, new Downloads(d.server).hold(SecurityToken.Current().UserToken(), t.id));
        PlaybackHelp.wallButton(wall, R.id._create_random_mix);
        assertTrue(d.runUntil(() -> current() != null, 30000));
        held.get(PlaybackHelp.currentTrack().id).release();
        PlayerActivityNew p = d.runUntilScreen(PlayerActivityNew.class, 30000);
        assertTrue(d.runUntil(() -> playing(), 30000));
        for (int i = 0; i < 25; i++) {
            // the user hears a moment of the song (the app checks what is left of it once a second)
            PlaybackHelp.wait(d, 1100);
            // The title is read before the click, because after Next the playing position has
            // already moved on.
            String next = PlaybackHelp.queue().get(q().getPlayingPosition() + 1);
            p.findViewById(R.id._btn_next).performClick();
            assertTrue(d.runUntil(() -> next.equals(current()), 10000));
            // i % 4 * 300 binds as (i % 4) * 300, so the release comes 0, 300, 600 or 900 ms after
            // the switch; round 6 waits 600 ms.
            AppDriver.sleep(i % 4 * 300);
            held.get(PlaybackHelp.track(d, next).id).release();
            assertTrue("Next plays " + next + ": " + PlaybackHelp.describe(), d.runUntil(() -> playing(next), 15000));
        }
    }
}
