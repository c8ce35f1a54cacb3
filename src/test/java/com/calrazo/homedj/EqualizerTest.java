/*
 * Drives the player's equalizer button through ActivityEq, first for the speaker and then for
 * headphones. Each time it checks the band 0 level both in the playing track's live Equalizer and
 * in the profile EqConfig loads. With the InternalEq setting off, it checks that the same button
 * starts the system's effect panel instead. playingBand0 reads the live Equalizer through
 * reflection, touchBand0 sends a single touch to the graph, and openEqualizer waits for the screen
 * and lets it settle.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.eq.EqConfig;
import com.calrazo.homedj.eq.EqualizerGB;
import com.calrazo.homedj.ui.ActivityEq;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The equalizer screen (ActivityEq with EqualizerSurface) and its per-output profiles (EqConfig). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPeekingReceiver.class, ShadowDeviceEqualizer.class})
public class EqualizerTest {

    /** The band level (millibels) the playing song's equalizer has for band 0. */
    private static short playingBand0() throws Exception {
        // Reads the private _eq field of the current track's player equalizer, so a song must be
        // playing.
        TrackPlayer t = NowPlayingQueue.Current().get_CurrentTrack();
        Equalizer eq = (Equalizer) PlaybackHelp.field(EqualizerGB.class, "_eq").get(t.innerPlayer().get_Eq());
        return eq.getBandLevel((short) 0);
    }

    /** Touches the frequency graph over band 0 at a fifth of its height: +9 dB on the -15..+15 dB scale. */
    private static void touchBand0(View surface) {
        // Down time and event time are the same. x = 1 px is at the left edge, over band 0. With
        // +15 dB at the top and 30 dB over the whole height, y = 0.2 × height gives 15 − 0.2 × 30
        // = 9 dB, which is 900 millibels.
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, surface.getHeight() * 0.2f, 0));
    }

    private static ActivityEq openEqualizer(AppDriver d, PlayerActivityNew player) {
        player.findViewById(R.id._btn_eq).performClick();
        // Returns null on timeout, which the assertion then reports.
        ActivityEq eq = d.runUntilScreen(ActivityEq.class, 10000);
        assertNotNull(eq);
        d.settle(300, 2000);
        return eq;
    }

    @Test
    public void theEqualizerSurfaceSetsABandThatTheScreenAppliesPerOutput() throws Exception {
        PlaybackHelp.mediaInfo(120000);
        AppDriver d = PlaybackHelp.signedIn("t13b_eq");
        PlaybackHelp.shuffleAll(d);
        PlayerActivityNew player = d.runUntilScreen(PlayerActivityNew.class, 10000);

        // the player's equalizer button opens the equalizer for the speaker; power on, then a touch on the graph
        ActivityEq eq = openEqualizer(d, player);
        assertEquals("EQUALIZER FOR SPEAKER", PlaybackHelp.text(eq.getWindow().getDecorView(), R.id._eq_title));
        View surface = eq.findViewById(R.id.FrequencyResponse);
        eq.findViewById(R.id._eq_power_button).performClick();
        assertTrue(surface.isEnabled());
        touchBand0(surface);
        // Polls because the player takes the new level some time after the touch; an exception
        // from the reflective read counts as not yet.
        assertTrue(d.runUntil(() -> { try { return playingBand0() == 900; } catch (Exception e) { return false; } }, 5000));
        assertEquals(900, EqConfig.load().Bands[0]);
        eq.finish();

        // with headphones plugged in the screen edits the headphones' own profile, which starts flat
        AudioManager am = (AudioManager) d.app.getSystemService(Context.AUDIO_SERVICE);
        // Plugging in the headset switches which profile the next equalizer screen edits.
        am.setWiredHeadsetOn(true);
        eq = openEqualizer(d, player);
        assertEquals("EQUALIZER FOR HEADPHONES", PlaybackHelp.text(eq.getWindow().getDecorView(), R.id._eq_title));
        assertEquals(0, EqConfig.load().Bands[0]);
        eq.findViewById(R.id._eq_power_button).performClick();
        touchBand0(eq.findViewById(R.id.FrequencyResponse));
        // Checked at once, with no polling: the profile is already saved when the touch returns.
        assertEquals(900, EqConfig.load().Bands[0]);
        eq.finish();
        am.setWiredHeadsetOn(false);
        // After unplugging, the speaker profile still holds its own 900, so the headphone edit did
        // not overwrite it.
        assertEquals("Speaker", EqConfig.load().ProfileName);
        assertEquals(900, EqConfig.load().Bands[0]);

        // with the internal equalizer turned off, the button opens the system's effect panel for the song's audio session
        PlaybackHelp.setting("InternalEq", false);
        player.findViewById(R.id._btn_eq).performClick();
        // peek leaves the intent in place; -1 as the default makes a missing session extra fail
        // the comparison.
        Intent panel = shadowOf(d.app).peekNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, panel.getAction());
        assertEquals(NowPlayingQueue.Current().get_CurrentTrack().GetAudioSessionID(), panel.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
    }
}
