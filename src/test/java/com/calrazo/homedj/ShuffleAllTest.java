/*
 * Starts a Shuffle All from the wall's button and checks the result through PlaybackHelp. The
 * queue must hold every library song once and the player must open. The Songs list's row menu must
 * then offer Play without the adding entries, and reaching a song's end must move on to another
 * song. library builds the expected set of names, and playsQueueOf waits until the queue matches
 * it.
 */
package com.calrazo.homedj;

import static com.calrazo.homedj.PlaybackHelp.playing;
import static com.calrazo.homedj.PlaybackHelp.q;
import static com.calrazo.homedj.PlaybackHelp.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Shuffle All: the wall's button, the list header's item, and the favourite songs' shuffle. */
@RunWith(RobolectricTestRunner.class)
public class ShuffleAllTest {

    /**
     * Collects the library's t.n values into a set, so two tracks with equal values count once.
     */
    static Set<String> library(AppDriver d) {
        Set<String> all = new HashSet<>();
        for (Library.Track t : d.server.library.tracks) all.add(t.n);
        return all;
    }

    /** Runs until the queue holds exactly the songs, plays its current one and the player shows. */
    static void playsQueueOf(AppDriver d, Set<String> songs) {
        // Equal sets alone would accept repeats. For example, a queue A, B, B against the library
        // {A, B} has an equal set but size 3 against 2, so the size check rejects it. The last
        // check requires the song at the playing position to be the one actually playing.
        assertTrue("the queue holds " + songs + " and plays: " + PlaybackHelp.describe(),
            d.runUntil(() -> new HashSet<>(queue()).equals(songs) && queue().size() == songs.size() && playing(queue().get(q().getPlayingPosition())), 30000));
        assertNotNull(d.runUntilScreen(PlayerActivityNew.class, 10000));
    }

    @Test
    public void shuffleAllOnTheWallPlaysTheLibraryShuffledAndTakesNoAdditions() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = PlaybackHelp.start(d, "t13a_shuffle1");
        PlaybackHelp.wallButton(wall, R.id._create_random_mix);
        playsQueueOf(d, library(d));
        // The test expects type 20 for this queue, and a queue that refuses additions.
        assertEquals("a Shuffle All queue", 20, q().Playlist().Type());
        assertFalse(q().CanAddToo());

        TracksActivity songs = PlaybackHelp.navTo(d, "Songs", TracksActivity.class);
        assertTrue(d.runUntil(() -> PlaybackHelp.row(songs, "Afterglow") != null, 20000));
        PlaybackHelp.row(songs, "Afterglow").findViewById(R.id._line_item_more).performClick();
        PlaybackHelp.shown();
        List<String> menu = PlaybackHelp.popupTexts(songs);
        assertTrue(menu.contains("Play"));
        // Play Next and Play Last would add to the running queue, which CanAddToo being false
        // rules out.
        assertFalse("songs cannot be added to it: " + menu, menu.contains("Play Next") || menu.contains("Play Last"));

        // The title is taken before skipping to the end, so the wait can tell a new song from the
        // same one restarting.
        String first = PlaybackHelp.current();
        PlaybackHelp.toEnd();
        assertTrue("the next shuffled song plays", d.runUntil(() -> playing() && !first.equals(PlaybackHelp.current()), 10000));
    }
}
