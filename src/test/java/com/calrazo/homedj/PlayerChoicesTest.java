/*
 * Robolectric tests that turn player settings on, start a shuffle-all playback and check which
 * player engine, quality and stream address result. Each test signs in as its own user so state
 * doesn't carry between tests. Settings are switched on before the try block and turned off again
 * in finally, so a failed assertion still leaves later tests on the defaults. Every test runs
 * under ShadowPeekingReceiver and first calls PlaybackHelp.mediaInfo with 20000.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrazo.homedj.Model.StreamInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.players.MyExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player settings: stream only and the ExoPlayer engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekingReceiver.class)
public class PlayerChoicesTest {

    @Before
    public void setUp() throws Exception {
        PlaybackHelp.mediaInfo(20000);
    }

    @Test
    public void streamOnlyPlaysTheServerStream() throws Throwable {
        AppDriver d = PlaybackHelp.signedIn("t13b_so");
        PlaybackHelp.setting("StreamOnly", true);
        try {
            Track t = PlaybackHelp.shuffleAll(d).get_Item().Track;
            // the player streams from the server (at the song's replay gain), not from the local streamer
            StreamInfo info = WebApiTrack.GetStreamInfo(t);
            String source = PlaybackHelp.source(PlaybackHelp.lastPlayer());
            // The gain is cast to int, which truncates toward zero, so a ReplayGain.g of 3.7 must
            // appear as "?gain=3" and -2.6 as "?gain=-2". The source string is also the failure
            // message, so a mismatch shows the address actually used.
            assertTrue(source, source.startsWith(info.Url + "?gain=" + (int) info.ReplayGain.g + "&fromPosition=0&"));
        } finally {
            PlaybackHelp.setting("StreamOnly", false);
        }
    }

    @Test
    public void exoPlayerChoicePlaysAndCompletesATrack() throws Throwable {
        AppDriver d = PlaybackHelp.signedIn("t13b_exo");
        PlaybackHelp.setting("ExoPlayer", true);
        try {
            TrackPlayer first = PlaybackHelp.shuffleAll(d);
            // The engine is checked on the inner player of the track that shuffleAll returned,
            // before any track change.
            assertTrue(first.innerPlayer().get_Player() instanceof MyExoPlayer);
            // The first track has 30000 to finish and hand over. The next line then checks that
            // the new current track also got the ExoPlayer engine, so the choice holds across a
            // track change and not just for the first track.
            assertTrue(PlaybackHelp.untilNextTrack(d, first, 30000));
            assertTrue(NowPlayingQueue.Current().get_CurrentTrack().innerPlayer().get_Player() instanceof MyExoPlayer);
        } finally {
            PlaybackHelp.setting("ExoPlayer", false);
        }
    }

    @Test
    public void exoPlayerStreamsLosslessUpTo192kHzAt96kHz() throws Throwable {
        AppDriver d = PlaybackHelp.signedIn("t13b_flac");
        // Original quality on either network, lossless "Up to 192 kHz", ExoPlayer, stream only
        DownloadUi.pref("WiFiQuality", "100");
        DownloadUi.pref("Quality", "100");
        DownloadUi.pref("FLAC_Support", "4");
        PlaybackHelp.setting("ExoPlayer", true);
        PlaybackHelp.setting("StreamOnly", true);
        try {
            TrackPlayer first = PlaybackHelp.shuffleAll(d);
            // Even though the lossless setting allows up to 192 kHz, the chosen quality is
            // HiRes96.
            assertEquals(QualityEnum.HiRes96, first.Quality);
            String source = PlaybackHelp.source(PlaybackHelp.lastPlayer());
            assertTrue("FLAC up to 96 kHz is asked for: " + source, source.contains("&quality=-5"));
        } finally {
            // The keys are removed rather than set back to a value, so later tests read the
            // preferences as unset, the same as before this test. commit writes them before the
            // next test starts.
            DownloadUi.prefs().edit().remove("WiFiQuality").remove("Quality").remove("FLAC_Support").commit();
            PlaybackHelp.setting("ExoPlayer", false);
            PlaybackHelp.setting("StreamOnly", false);
        }
    }
}
