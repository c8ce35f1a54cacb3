/*
 * Mixes are built from a seed song. openMix goes from the wall to the Songs list and picks Create
 * Mix from the song's row menu. It then waits until the mix dialog shows that song as the seed.
 * The tests change the Style and MixSize preferences between steps and check which server request
 * each setting produces. They then check the queue that plays: which song leads, whether it is a
 * mix, its name and its size, and that liking a song makes it longer.
 */
package com.calrazo.homedj;

import static com.calrazo.homedj.PlaybackHelp.playing;
import static com.calrazo.homedj.PlaybackHelp.q;
import static com.calrazo.homedj.PlaybackHelp.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calrazo.homedj.ui.CreateMixActivity;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Creating a mix: the song menu's Create Mix, the mix dialog with its preview, the mix that plays and grows. */
@RunWith(RobolectricTestRunner.class)
public class CreateMixTest {

    /** From the Songs screen, opens Create Mix on the song and returns the mix dialog once its seed shows. */
    static CreateMixActivity openMix(AppDriver d, String user, String song) {
        TheWallActivity wall = PlaybackHelp.start(d, user);
        assertNotNull(wall);
        PlaybackHelp.wallButton(wall, R.id._songs);
        assertNotNull(d.runUntilScreen(TracksActivity.class, 20000));
        PlaybackHelp.rowMenu(d, song, "Create Mix");
        CreateMixActivity mix = d.runUntilScreen(CreateMixActivity.class, 10000);
        assertNotNull("Create Mix opens the mix dialog", mix);
        seedShown(d, mix, song);
        return mix;
    }

    static void seedShown(AppDriver d, CreateMixActivity mix, String song) {
        assertTrue("the dialog shows the song as the seed", d.runUntil(() -> {
            java.util.List<String> texts = new java.util.ArrayList<>();
            // The seed counts as shown when its name is among the visible texts inside the
            // dialog's view pager; text on hidden pages does not count.
            AppDriver.visibleTexts(mix.findViewById(R.id._viewpager), texts);
            return texts.contains(song);
        }, 20000));
    }

    @Test
    public void createMixPreviewsTheSeedAndPlaysAMixLedByIt() throws Exception {
        AppDriver d = new AppDriver();
        CreateMixActivity mix = openMix(d, "t13a_mix1", "Afterglow");
        // The preview progress view only becomes visible once the seed's preview is playing.
        assertTrue("the seed's preview plays", d.runUntil(() -> mix.findViewById(R.id._preview_progress).getVisibility() == View.VISIBLE, 20000));
        assertTrue(d.server.requests.contains("GET /home/Service.svc/GetPreview"));

        mix.findViewById(R.id._create_mix).performClick();
        assertTrue("the mix plays, led by its seed: " + PlaybackHelp.describe(),
            d.runUntil(() -> playing("Afterglow") && q().IsMix() && queue().size() > 1 && queue().get(0).equals("Afterglow"), 30000));
        // Starting the mix closes the dialog.
        assertTrue(mix.isFinishing());
        assertEquals("Afterglow (Mix)", q().Playlist().Name());
        // No Style was set here, so the default style's request to CreateAutoMix2 is expected.
        assertTrue("the default style asks the server for an automatic mix", d.server.requests.stream().anyMatch(r -> r.startsWith("GET /mobile/track/CreateAutoMix2/")));
    }

    @Test
    public void theMixStyleChoosesHowTheMixIsMadeAndALikedSongGrowsTheMix() throws Exception {
        AppDriver d = new AppDriver();
        CreateMixActivity mix = openMix(d, "t13a_mix2", "Afterglow");
        // Style is written after the dialog has opened but before the create button is pressed, so
        // it takes effect when the mix is made.
        PlaybackHelp.prefs().edit().putString("Style", "400").commit();
        mix.findViewById(R.id._create_mix).performClick();
        assertTrue("a radio-style mix plays: " + PlaybackHelp.describe(), d.runUntil(() -> playing("Afterglow") && q().IsMix(), 30000));
        // With Style "400", the request goes to CreateMix rather than CreateAutoMix2.
        assertTrue(d.server.requests.stream().anyMatch(r -> r.startsWith("GET /mobile/track/CreateMix/")));

        PlaybackHelp.prefs().edit().putString("Style", "200").commit();
        PlayerActivityNew p = d.runUntilScreen(PlayerActivityNew.class, 10000);
        // The player's title menu opens the same dialog, seeded with the song now playing.
        assertTrue(PlaybackHelp.titleMenu(p, "Create Mix"));
        CreateMixActivity again = d.runUntilScreen(CreateMixActivity.class, 10000);
        assertNotNull("the player's menu opens the mix dialog for the playing song", again);
        seedShown(d, again, "Afterglow");
        // short mixes, so that the song's genre has more like it to add
        PlaybackHelp.prefs().edit().putString("MixSize", "5").commit();
        // Only requests made after this point are searched, so the earlier mix's requests cannot
        // satisfy the check.
        int before = d.server.requests.size();
        again.findViewById(R.id._create_mix).performClick();
        assertTrue("an analysed mix comes from the home computer's library service",
            d.runUntil(() -> d.server.requests.subList(before, d.server.requests.size()).contains("GET /HomeDJ/TrackService.svc/CreateMix2") && playing() && q().IsMix(), 30000));

        int size = queue().size();
        // With MixSize set to "5", the new queue holds exactly five songs.
        assertEquals(5, size);
        PlayerActivityNew p2 = d.runUntilScreen(PlayerActivityNew.class, 10000);
        p2.findViewById(R.id._btn_thumb_up).performClick();
        // A thumbs-up on a song in the mix should make the queue grow beyond those five.
        assertTrue("liking a song of the mix adds more like it: " + PlaybackHelp.describe(), d.runUntil(() -> queue().size() > size, 20000));
    }
}
