/*
 * Tests the player screen through PlaybackHelp: each test starts playback with playFirstLight
 * under its own user name, clicks views on PlayerActivityNew, then polls with d.runUntil until the
 * NowPlayingQueue (q()) or Preferences show the change. The queue plays "Morning Road" and then
 * "Paper Sky", and the next, previous, thumbs-down and shuffle checks depend on that order. The
 * tests that seek wait until the song has been cached before they touch the slider.
 * PlaybackHelp.play advances playback time between polls, so changes that depend on elapsed time
 * can show up.
 */
package com.calrazo.homedj;

import static com.calrazo.homedj.PlaybackHelp.current;
import static com.calrazo.homedj.PlaybackHelp.playing;
import static com.calrazo.homedj.PlaybackHelp.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;

import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.ui.AlbumDetailsActivity;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.CircularSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;

/** The player screen: transport buttons, seeking, thumbs, the shuffle/repeat/crossfade toggles, its menu and its setup panel. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Play/pause, next, previous and a slider drag are each checked against the queue's state and
     * the song's position.
     */
    @Test
    public void transportButtonsAndTheSeekBarDrivePlayback() throws Exception {
        AppDriver d = new AppDriver();
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, "t13a_player1");
        TrackPlayer first = q().get_CurrentTrack();
        // artworkColour is the colour the server paints for this track's album art, and
        // showsColour looks for it in the _art_image view.
        int art = PlaybackHelp.artworkColour(d, first.get_Item().Track.id);
        assertTrue("the player shows the album's artwork",
            d.runUntil(() -> PlaybackHelp.showsColour(p.getWindow().getDecorView(), R.id._art_image, art), 10000));

        p.findViewById(R.id._btn_play_pause).performClick();
        assertTrue(d.runUntil(() -> !q().IsPlaying() && !first.IsPlaying(), 10000));
        // GetCurrentPosition(true) is compared in milliseconds: after play(2000) it must have
        // grown by at least 2000. The no-argument form below is compared with 7 on a 10-step
        // slider.
        int at = first.GetCurrentPosition(true);
        PlaybackHelp.play(3000);
        // If the position moved during the 3 s of play time, the pause only stopped the button
        // state and not the song.
        assertEquals("paused, the song does not move on", at, first.GetCurrentPosition(true));

        p.findViewById(R.id._btn_play_pause).performClick();
        assertTrue(d.runUntil(() -> playing("Morning Road"), 10000));
        PlaybackHelp.play(2000);
        assertTrue("playing again, it moves on from where it was", first.GetCurrentPosition(true) >= at + 2000);

        p.findViewById(R.id._btn_next).performClick();
        assertTrue(d.runUntil(() -> playing("Paper Sky"), 10000));
        p.findViewById(R.id._btn_prev).performClick();
        assertTrue(d.runUntil(() -> playing("Morning Road"), 10000));

        // once the song is cached the slider can seek; the ring shows where the song is
        SeekBar slider = (SeekBar) p.findViewById(R.id._player_slider);
        CircularSeekBar ring = (CircularSeekBar) p.findViewById(R.id._round_progress);
        // A width above 0 is also required, because the drag coordinates below are computed from
        // the laid-out width.
        assertTrue("the slider appears", d.runUntil(() -> slider.getVisibility() == View.VISIBLE && slider.getWidth() > 0, 20000));
        // The maximum of 10 gives one slider step per second of the song.
        assertEquals(10, slider.getMax());
        float y = slider.getHeight() / 2f;
        // The target sits at 70% of the track between the paddings; for example, width 200 with 10
        // px padding on each side gives x = 10 + 180 × 0.7 = 136, which maps to step 7.
        float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * 0.7f;
        // The drag starts one pixel inside the left padding, so the touch lands on the track
        // itself.
        PlaybackHelp.drag(slider, slider.getPaddingLeft() + 1, y, x, y, 0);
        assertTrue("dragging the slider moves playback to 7 s",
            d.runUntil(() -> playing("Morning Road") && q().get_CurrentTrack().GetCurrentPosition() == 7, 10000));
        // The ring gets its maximum and progress from the same position, 7 of 10.
        assertTrue("the ring shows the position", d.runUntil(() -> ring.getMax() == 10 && ring.getProgress() == 7, 10000));
    }

    /**
     * Thumbs up and down change the server rating and the queue; the repeat, crossfade and shuffle
     * buttons each step through their modes.
     */
    @Test
    public void thumbsRateTheSongAndTheTogglesChangeHowTheQueuePlays() throws Exception {
        AppDriver d = new AppDriver();
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, "t13a_player2");

        p.findViewById(R.id._btn_thumb_up).performClick();
        // A server rating of 1 and a local status of 1 together mean favourite.
        assertTrue("thumbs up makes the song a favourite on the server", d.runUntil(() -> PlaybackHelp.rating(d, "Morning Road") == 1, 10000));
        assertEquals(1, q().get_CurrentTrack().get_Item().GetStatus());

        p.findViewById(R.id._btn_thumb_down).performClick();
        // Thumbs down first asks for confirmation, and nothing happens until the positive button
        // is pressed.
        assertTrue(d.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("thumbs down skips the song", d.runUntil(() -> playing("Paper Sky"), 10000));
        assertTrue("and cancels its rating", d.runUntil(() -> PlaybackHelp.rating(d, "Morning Road") == 0, 10000));

        // Each click moves one step through the cycle REPEAT_LIST, REPEAT_TRACK, REPEAT_NONE, and
        // each mode is checked straight after its click.
        p.findViewById(R.id._btn_repeat).performClick();
        assertEquals(NowPlayingQueue.REPEAT_LIST, q().GetRepeatMode());
        assertEquals("Repeat Playlist", ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id._btn_repeat).performClick();
        assertEquals(NowPlayingQueue.REPEAT_TRACK, q().GetRepeatMode());
        p.findViewById(R.id._btn_repeat).performClick();
        assertEquals(NowPlayingQueue.REPEAT_NONE, q().GetRepeatMode());

        // Crossfade steps through CROSSFADE_FORCE, CROSSFADE_DISABLE and CROSSFADE_AUTO in the
        // same way, with a toast naming the new mode.
        p.findViewById(R.id._btn_crossfade).performClick();
        assertEquals(NowPlayingQueue.CROSSFADE_FORCE, q().GetCrossfadeMode());
        assertEquals("Crossfade enabled for ALL.", ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id._btn_crossfade).performClick();
        assertEquals(NowPlayingQueue.CROSSFADE_DISABLE, q().GetCrossfadeMode());
        p.findViewById(R.id._btn_crossfade).performClick();
        assertEquals(NowPlayingQueue.CROSSFADE_AUTO, q().GetCrossfadeMode());

        // The album's order is kept so that it can be compared as a set while shuffled and as a
        // list after unshuffling.
        List<String> album = PlaybackHelp.queue();
        p.findViewById(R.id._btn_shuffle).performClick();
        // "Paper Sky" must still be playing, because shuffling reorders the queue without changing
        // the song that plays.
        assertTrue(d.runUntil(() -> q().is_shuffled() && playing("Paper Sky"), 10000));
        assertEquals("shuffled, the queue holds the same songs and the song plays on", new HashSet<>(album), new HashSet<>(PlaybackHelp.queue()));
        p.findViewById(R.id._btn_shuffle).performClick();
        assertTrue(d.runUntil(() -> !q().is_shuffled() && playing("Paper Sky"), 10000));
        assertEquals("unshuffled, the album order is back", album, PlaybackHelp.queue());
    }

    /**
     * The menu's "Album" item opens the playing song's album; the setup panel then hides the title
     * bar and switches to big buttons.
     */
    @Test
    public void theMenuLeadsToTheSongsAlbumAndTheSetupPanelChangesTheScreen() throws Exception {
        AppDriver d = new AppDriver();
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, "t13a_player3");

        assertTrue(PlaybackHelp.titleMenu(p, "Album"));
        AlbumDetailsActivity album = d.runUntilScreen(AlbumDetailsActivity.class, 10000);
        assertNotNull("the menu's Album opens the playing song's album", album);
        assertTrue(d.runUntil(() -> PlaybackHelp.row(album, "Morning Road") != null, 10000));
        album.finish();
        // Finishing the album screen does not move the driver back, so d.current is set to the
        // player by hand before the player is used again.
        d.current = p;

        assertTrue(PlaybackHelp.nav(p, "Configure this screen"));
        assertEquals(View.VISIBLE, p.findViewById(R.id._screen_setup).getVisibility());
        p.findViewById(R.id._screen_setup_titlebar).performClick();
        assertTrue(Preferences.Current().PlayerScreen_HideTitlebar(true));
        // Each poll plays 500 ms, giving the screen time to apply the new preference before the
        // header is checked.
        assertTrue("the title bar goes", d.runUntil(() -> { PlaybackHelp.play(500); return p.findViewById(R.id._header).getVisibility() == View.GONE; }, 10000));
        // The small button width is recorded first, so that the big-button setting can be measured
        // against it.
        int small = p.findViewById(R.id._btn_play_pause).getLayoutParams().width;
        p.findViewById(R.id._screen_setup_control_block).performClick();
        assertTrue(Preferences.Current().PlayerScreen_BigButton());
        assertTrue("big buttons", p.findViewById(R.id._btn_play_pause).getLayoutParams().width > small);
        // The relaid buttons must still work, shown by next moving the queue to "Paper Sky".
        p.findViewById(R.id._btn_next).performClick();
        assertTrue("the new buttons work", d.runUntil(() -> playing("Paper Sky"), 10000));
    }

    /**
     * With auto-hide on, the slider area hides, "Show progress" brings it back, and it hides again
     * 5 s after a seek.
     */
    @Test
    public void withAutoHideOnTheSliderHidesItselfAfterTheSeekBarIsReleased() throws Exception {
        AppDriver d = new AppDriver();
        PlayerActivityNew p = PlaybackHelp.playFirstLight(d, "t13a_player4");
        View area = p.findViewById(R.id._slider_area), show = p.findViewById(R.id._show_progress);
        SeekBar slider = (SeekBar) p.findViewById(R.id._player_slider);
        // back on the song once it is cached, the slider can seek
        PlaybackHelp.cached(d);
        // Going to "Paper Sky" and back reloads "Morning Road", this time with the song already
        // cached.
        p.findViewById(R.id._btn_next).performClick();
        assertTrue(d.runUntil(() -> playing("Paper Sky"), 10000));
        p.findViewById(R.id._btn_prev).performClick();
        assertTrue(d.runUntil(() -> playing("Morning Road"), 10000));
        assertTrue("the slider appears", d.runUntil(() -> slider.getVisibility() == View.VISIBLE && slider.getWidth() > 0, 20000));

        // auto-hide, turned on in the setup panel, hides the slider; "Show progress" brings it back
        assertTrue(PlaybackHelp.nav(p, "Configure this screen"));
        p.findViewById(R.id._screen_setup_progress).performClick();
        assertTrue(Preferences.Current().PlayerScreen_AutoHideProgressbar(true));
        // The area goes INVISIBLE rather than GONE, so it keeps its space in the layout while
        // hidden.
        assertTrue(d.runUntil(() -> { PlaybackHelp.play(100); return area.getVisibility() == View.INVISIBLE; }, 10000));
        show.performClick();
        assertTrue("the slider comes back", d.runUntil(() -> { PlaybackHelp.play(100); return area.getVisibility() == View.VISIBLE && show.getVisibility() == View.GONE; }, 10000));

        // the user seeks; 5 s after the seek bar is let go, the slider hides itself
        float y = slider.getHeight() / 2f;
        // Dragging to the middle of the slider counts as a seek that ends with the touch released.
        PlaybackHelp.drag(slider, slider.getPaddingLeft() + 1, y, slider.getWidth() / 2f, y, 0);
        // After the 5 s wait, the poll below allows up to 5 s more in 100 ms steps for the slider
        // to hide.
        PlaybackHelp.wait(d, 5000);
        assertTrue("5 s after the seek bar is released the slider is hidden and \"Show progress\" shows", d.runUntil(() -> { PlaybackHelp.play(100);
            return area.getVisibility() == View.INVISIBLE && show.getVisibility() == View.VISIBLE; }, 5000));
    }
}
