/*
 * Builds play queues from the list screens' row and title menus and checks what the now-playing
 * queue holds and plays. Each test starts a fresh AppDriver against a named stub-server session
 * and navigates with PlaybackHelp. The expected songs are picked from the stub library's track
 * list with songs(), so the expectations follow the library data instead of fixed lists.
 * playsQueueOf compares sets so that shuffled queues pass, and exact order is asserted separately
 * where it matters.
 */
package com.calrazo.homedj;

import static com.calrazo.homedj.PlaybackHelp.playing;
import static com.calrazo.homedj.PlaybackHelp.q;
import static com.calrazo.homedj.PlaybackHelp.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calrazo.homedj.ui.ArtistsActivity;
import com.calrazo.homedj.ui.FolderBrowserActivity;
import com.calrazo.homedj.ui.GenreGroupListActivity;
import com.calrazo.homedj.ui.GenresActivity;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Building the queue from the list screens' menus: a song, play next/last, an artist, a folder, genre and smart-list shuffles. */
@RunWith(RobolectricTestRunner.class)
public class QueueBuildTest {

    /** The titles of the library's tracks that match, in library order. */
    static List<String> songs(AppDriver d, Predicate<Library.Track> which) {
        // Walks the stub library in its stored order, so the result can be compared element by
        // element with an unshuffled queue; if no track matches, the list is empty.
        List<String> out = new ArrayList<>();
        for (Library.Track t : d.server.library.tracks) if (which.test(t)) out.add(t.n);
        return out;
    }

    /** Runs until a new queue of the given songs is playing its first song; the player opens. */
    static void playsQueueOf(AppDriver d, Set<String> songs) {
        // Polls for up to 30 s until two things hold: the queue, taken as a set (order and
        // duplicates dropped), equals the expected songs, and the song at the queue's playing
        // position is the one playing. This passes for a shuffled queue whichever song comes
        // first.
        boolean ok = d.runUntil(() -> new HashSet<>(queue()).equals(songs) && playing(queue().get(q().getPlayingPosition())), 30000);
        // On a timeout the message carries the queue, the playback state and the last twelve
        // server requests; max(0, ...) keeps subList valid when fewer than twelve were made.
        assertTrue("the queue holds " + songs + " and plays, queue: " + queue() + " " + PlaybackHelp.describe()
            + " requests " + d.server.requests.subList(Math.max(0, d.server.requests.size() - 12), d.server.requests.size()), ok);
        // The player screen is awaited only after the queue is playing, for up to 10 s more.
        assertNotNull(d.runUntilScreen(PlayerActivityNew.class, 10000));
    }

    @Test
    public void songMenusPlayASongAndPutOthersNextAndLast() throws Exception {
        AppDriver d = new AppDriver();
        PlaybackHelp.playFirstLight(d, "t13a_build1");
        TracksActivity list = PlaybackHelp.navTo(d, "Songs", TracksActivity.class);
        // Play on a song's row replaces the queue with that one song, which the size check of 1
        // confirms.
        assertTrue(PlaybackHelp.rowMenu(d, "Afterglow", "Play"));
        assertTrue("the song plays on its own", d.runUntil(() -> playing("Afterglow") && queue().size() == 1, 30000));

        // Play Last appends, so the queue becomes Afterglow, Adagio.
        PlaybackHelp.rowMenu(d, list, "Adagio", "Play Last");
        assertTrue(d.runUntil(() -> queue().size() == 2, 10000));
        // Play Next inserts right after the playing song, ahead of Adagio. Waiting for each size
        // change before the next add makes the resulting order deterministic.
        PlaybackHelp.rowMenu(d, list, "Allegro", "Play Next");
        assertTrue(d.runUntil(() -> queue().size() == 3, 10000));
        assertEquals(Arrays.asList("Afterglow", "Allegro", "Adagio"), queue());
        assertTrue("adding does not interrupt the song", playing("Afterglow"));
        // Ending the current song moves on to the song that Play Next placed second.
        PlaybackHelp.toEnd();
        assertTrue(d.runUntil(() -> playing("Allegro"), 10000));
    }

    @Test
    public void artistAndFolderMenusPlayTheirSongs() throws Exception {
        AppDriver d = new AppDriver();
        assertNotNull(PlaybackHelp.start(d, "t13a_build2"));
        PlaybackHelp.navTo(d, "Artists", ArtistsActivity.class);
        assertTrue(PlaybackHelp.rowMenu(d, "Amber Lanes", "Play"));
        // Playing an artist must queue exactly the tracks whose pn equals that artist, and
        // unshuffled.
        playsQueueOf(d, new HashSet<>(songs(d, t -> t.pn.equals("Amber Lanes"))));
        assertFalse(q().is_shuffled());

        PlaybackHelp.navTo(d, "Folders", FolderBrowserActivity.class);
        PlaybackHelp.rowMenu(d, "Blue Note Trio", "Play in Track Order");
        List<String> lateSet = songs(d, t -> t.an.equals("Late Set"));
        // Here list equality is used, so the folder's songs must come in library order and start
        // at Walking Bass.
        assertTrue("the folder plays in track order", d.runUntil(() -> queue().equals(lateSet) && playing("Walking Bass"), 30000));
    }

    @Test
    public void genreGroupGenreAndRecentlyAddedShufflesQueueTheirSongs() throws Exception {
        AppDriver d = new AppDriver();
        TheWallActivity wall = PlaybackHelp.start(d, "t13a_build3");
        // The wall's genres button opens the genre-group list, not the genre list.
        PlaybackHelp.wallButton(wall, R.id._genres);
        assertNotNull(d.runUntilScreen(GenreGroupListActivity.class, 20000));
        assertTrue(PlaybackHelp.rowMenu(d, "Mellow", "Shuffle"));
        // Shuffling the Mellow group queues every Jazz and Classical track, and the queue reports
        // itself shuffled.
        playsQueueOf(d, new HashSet<>(songs(d, t -> t.g.equals("Jazz") || t.g.equals("Classical"))));
        assertTrue(q().is_shuffled());

        GenreGroupListActivity groups = PlaybackHelp.navTo(d, "Genres", GenreGroupListActivity.class);
        // Rows load asynchronously, so the Mellow row is waited for before it is tapped.
        assertTrue(d.runUntil(() -> PlaybackHelp.row(groups, "Mellow") != null, 10000));
        PlaybackHelp.tapRow(groups, "Mellow");
        assertNotNull("a group opens its genres", d.runUntilScreen(GenresActivity.class, 20000));
        PlaybackHelp.rowMenu(d, "Jazz", "Shuffle");
        // Shuffling one genre inside the group queues only that genre's tracks.
        playsQueueOf(d, new HashSet<>(songs(d, t -> t.g.equals("Jazz"))));

        TracksActivity recent = PlaybackHelp.navTo(d, "Recently Added Songs", TracksActivity.class);
        // Waits for the list view to exist before the title menu is used.
        assertTrue(d.runUntil(() -> recent.findViewById(R.id._base_listview) != null, 10000));
        long newest = 0;
        // Largest track id in the library; an empty library leaves it at 0.
        for (Library.Track t : d.server.library.tracks) newest = Math.max(newest, t.id);
        final long last = newest;
        // the library's tracks were added a day apart, in id order
        Set<String> added = new HashSet<>(songs(d, t -> t.id >= last - Preferences.Current().RecentlyAddedCutoffDays()));
        assertTrue(PlaybackHelp.titleMenu(recent, "Shuffle recently added"));
        playsQueueOf(d, added);
    }
}
