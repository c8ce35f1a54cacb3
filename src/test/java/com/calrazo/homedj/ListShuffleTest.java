/*
 * Rates three songs, signs in and uses the songs screen's title menu to Shuffle All, checking
 * through ShuffleAllTest's helpers that the queue plays the whole library and that its playlist
 * type is 20. It then opens Favorite Songs, shuffles from there and checks that only the three
 * rated songs play and that the queue is marked shuffled.
 */
package com.calrazo.homedj;

import static com.calrazo.homedj.PlaybackHelp.q;
import static com.calrazo.homedj.PlaybackHelp.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Shuffle All from the songs list's header, and the favourite songs' shuffle (a class of its own: each
 * test class is one run of the app, and this one starts with no queue).
 */
@RunWith(RobolectricTestRunner.class)
public class ListShuffleTest {

    @Test
    public void theListHeaderShufflesAllAndTheFavouritesShuffleOnlyTheFavourites() throws Exception {
        AppDriver d = new AppDriver();
        // The ratings are set before the app starts, and these three titles are exactly the set
        // the favourites check expects.
        for (String title : Arrays.asList("Lantern", "Blue Hour", "Canopy")) PlaybackHelp.rate(d, title, 1);
        TheWallActivity wall = PlaybackHelp.start(d, "t13a_shuffle2");
        PlaybackHelp.wallButton(wall, R.id._songs);
        TracksActivity songs = d.runUntilScreen(TracksActivity.class, 20000);
        assertNotNull(songs);
        assertTrue(PlaybackHelp.titleMenu(songs, "Shuffle All"));
        ShuffleAllTest.playsQueueOf(d, ShuffleAllTest.library(d));
        assertEquals(20, q().Playlist().Type());

        TracksActivity favourites = PlaybackHelp.navTo(d, "Favorite Songs", TracksActivity.class);
        // The list is awaited until "Canopy", the last rated title, shows before its title menu is
        // used.
        assertTrue(d.runUntil(() -> PlaybackHelp.row(favourites, "Canopy") != null, 20000));
        assertTrue(PlaybackHelp.titleMenu(favourites, "Shuffle"));
        ShuffleAllTest.playsQueueOf(d, new HashSet<>(Arrays.asList("Lantern", "Blue Hour", "Canopy")));
        assertTrue(q().is_shuffled());
    }
}
