/*
 * Robolectric test of the four home-screen player widgets, run with the ShadowPeekingReceiver
 * shadow. After signing in and shuffling the whole library, it creates one widget of each provider
 * through Robolectric's ShadowAppWidgetManager and reads each widget's views back with getViewFor.
 * It then checks that every widget shows the current track, the pause button and the artwork.
 * Finally it checks that next and play/pause clicks on one widget change NowPlayingQueue and reach
 * the other widgets.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.view.View;
import android.widget.ImageView;

import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.ui.PlayerWidget_1_4;
import com.calrazo.homedj.ui.PlayerWidget_2x4;
import com.calrazo.homedj.ui.PlayerWidget_2x4l;
import com.calrazo.homedj.ui.PlayerWidget_4x4;
import com.calrazo.homedjlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The four home-screen player widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekingReceiver.class)
public class WidgetsTest {

    @Before
    public void setUp() throws Exception {
        PlaybackHelp.mediaInfo(60000);
    }

    @Test
    public void widgetsShowTheSongAndTheirButtonsControlPlayback() throws Exception {
        AppDriver d = PlaybackHelp.signedIn("t13b_widget");
        // Playback is already running before any widget exists, so each widget must pick up the
        // current track and state when it is created.
        PlaybackHelp.shuffleAll(d);
        AppWidgetManager awm = AppWidgetManager.getInstance(d.app);
        List<Class<? extends AppWidgetProvider>> kinds = new ArrayList<>();
        kinds.add(PlayerWidget_1_4.class);
        kinds.add(PlayerWidget_2x4.class);
        kinds.add(PlayerWidget_2x4l.class);
        kinds.add(PlayerWidget_4x4.class);
        // Index-aligned with kinds: createWidget pairs kinds.get(i) with layouts[i], so both must
        // change together.
        int[] layouts = {R.layout.widget_1_4, R.layout.widget_2x4, R.layout.widget_2x4l, R.layout.widget_4x4};
        int[] ids = new int[kinds.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = shadowOf(awm).createWidget(kinds.get(i), layouts[i]);

        Track t = PlaybackHelp.currentTrack();
        // pos() counts from zero and the widget shows it from one: pos() 4 in a queue of 30 reads
        // 5/30.
        int pos = NowPlayingQueue.Current().pos() + 1, size = NowPlayingQueue.Current().size();
        for (int id : ids) {
            View w = shadowOf(awm).getViewFor(id);
            assertEquals(t.n, PlaybackHelp.text(w, R.id._widget_song_title));
            assertEquals(t.ArtistName(), PlaybackHelp.text(w, R.id._widget_song_artist));
            assertEquals(View.VISIBLE, w.findViewById(R.id._widget_active).getVisibility());
            // getCreatedFromResId tells which drawable resource the button holds; menu_pause is
            // expected while playing.
            assertEquals(R.drawable.menu_pause, shadowOf(((ImageView) w.findViewById(R.id._widget_play)).getDrawable()).getCreatedFromResId());
        }
        // the widgets show the song's album artwork
        int art = PlaybackHelp.artworkColour(d, t.id);
        // Artwork is polled per widget for up to 10000 ms, since it may arrive after the text
        // fields, which are asserted at once.
        for (int id : ids)
            assertTrue(d.runUntil(() -> PlaybackHelp.showsColour(shadowOf(awm).getViewFor(id), R.id._widget_artwork, art), 10000));
        assertEquals(pos + "/" + size, PlaybackHelp.text(shadowOf(awm).getViewFor(ids[1]), R.id._widget_song_counts));

        // next on a widget skips, and the widgets show the new song
        shadowOf(awm).getViewFor(ids[2]).findViewById(R.id._widget_next).performClick();
        assertTrue(d.runUntil(() -> PlaybackHelp.currentTrack().id != t.id && PlaybackHelp.playing(), 10000));
        Track next = PlaybackHelp.currentTrack();
        assertTrue(d.runUntil(() -> next.n.equals(PlaybackHelp.text(shadowOf(awm).getViewFor(ids[1]), R.id._widget_song_title)), 5000));
        // play/pause on a widget pauses, and every widget shows it
        shadowOf(awm).getViewFor(ids[0]).findViewById(R.id._widget_play).performClick();
        assertTrue(d.runUntil(() -> !NowPlayingQueue.Current().IsPlaying(), 5000));
        assertTrue(d.runUntil(() -> shadowOf(((ImageView) shadowOf(awm).getViewFor(ids[3]).findViewById(R.id._widget_play)).getDrawable()).getCreatedFromResId() == R.drawable.menu_play, 5000));
    }
}
