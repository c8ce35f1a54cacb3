/*
 * Starts a shuffled queue on a signed-in driver, then controls it through the media session's
 * MediaButton, Play and Next calls, a becoming-noisy broadcast and a media-button broadcast. After
 * each step it polls NowPlayingQueue for the expected playing state or a change of track. The
 * TrackPlayer returned by shuffleAll is kept so that pausing and resuming can be shown to keep the
 * very same player object, while skipping replaces it.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Media keys, the headset and other apps controlling playback through the media session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekingReceiver.class)
public class MediaKeysTest {

    @Before
    public void setUp() throws Exception {
        PlaybackHelp.mediaInfo(60000);
    }

    /**
     * Builds the media-button intent with only an ACTION_DOWN event for the given key code; no
     * matching up event is sent.
     */
    private static Intent key(int code) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void mediaKeysTheHeadsetAndOtherAppsControlPlayback() throws Exception {
        AppDriver d = PlaybackHelp.signedIn("t13b_keys");
        TrackPlayer first = PlaybackHelp.shuffleAll(d);

        // a headset's play/pause key reaches the app's media session: one press pauses, the next plays
        PlaybackHelp.sessionCall(d.app, "MediaButton", key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(d.runUntil(() -> !NowPlayingQueue.Current().IsPlaying(), 5000));
        // After 1.1 s the state is checked again, so a pause that undoes itself soon after fails
        // the test.
        PlaybackHelp.wait(d, 1100);
        assertFalse(NowPlayingQueue.Current().IsPlaying());
        PlaybackHelp.sessionCall(d.app, "MediaButton", key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(d.runUntil(PlaybackHelp::playing, 5000));
        // Identity, not equality: resuming must continue the same player, not start another.
        assertTrue(NowPlayingQueue.Current().get_CurrentTrack() == first);
        // unplugging the headset (audio becoming noisy) pauses
        d.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(d.runUntil(() -> !NowPlayingQueue.Current().IsPlaying(), 5000));
        // a lock screen, watch or car plays through the session's transport controls
        PlaybackHelp.sessionCall(d.app, "Play");
        assertTrue(d.runUntil(PlaybackHelp::playing, 5000));
        // a headset's single button toggles the same way
        PlaybackHelp.wait(d, 1100);
        PlaybackHelp.sessionCall(d.app, "MediaButton", key(KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(d.runUntil(() -> !NowPlayingQueue.Current().IsPlaying(), 5000));
        PlaybackHelp.wait(d, 1100);
        assertFalse(NowPlayingQueue.Current().IsPlaying());
        PlaybackHelp.sessionCall(d.app, "MediaButton", key(KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(d.runUntil(PlaybackHelp::playing, 5000));
        assertTrue(NowPlayingQueue.Current().get_CurrentTrack() == first);
        // skipping: through the session, and by the media-button broadcast of older devices
        PlaybackHelp.sessionCall(d.app, "Next");
        assertTrue(d.runUntil(() -> NowPlayingQueue.Current().get_CurrentTrack() != first && PlaybackHelp.playing(), 10000));
        // Saved so that the broadcast skip is measured against the track reached through the
        // session, not against the first one.
        TrackPlayer second = NowPlayingQueue.Current().get_CurrentTrack();
        // Sent as an app-wide broadcast instead of a session call, the path the comment above
        // gives for older devices.
        d.app.sendBroadcast(key(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertTrue(d.runUntil(() -> NowPlayingQueue.Current().get_CurrentTrack() != second && PlaybackHelp.playing(), 10000));
    }
}
