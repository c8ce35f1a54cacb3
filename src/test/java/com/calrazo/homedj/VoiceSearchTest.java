/*
 * Signs in a user through PlaybackHelp, then asks for music in two ways. The first is a
 * play-from-search intent sent to SearchActivity; the second calls PlayFromSearch on the media
 * session. After each request the test waits until the playing track's album or artist matches the
 * query.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.provider.MediaStore;

import com.calrazo.homedj.ui.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Voice search: "play …" from the Google app (SearchActivity) or said to a car or watch (the media session). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekingReceiver.class)
public class VoiceSearchTest {
    @Before
    public void setUp() throws Exception {
        // Sets the simulated media info before each test, so the tracks that are found can play.
        PlaybackHelp.mediaInfo(60000);
    }

    @Test
    public void voiceSearchPlaysWhatWasAskedFor() throws Exception {
        AppDriver d = PlaybackHelp.signedIn("t13b_voice");
        // "play signals" from the Google app
        d.open(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).setClass(d.app, SearchActivity.class).putExtra(SearchManager.QUERY, "signals"));
        // The query is lower case but the expected album name starts with a capital, so the lookup
        // must match regardless of case.
        assertTrue(d.runUntil(() -> PlaybackHelp.playing() && "Signals".equals(PlaybackHelp.currentTrack().AlbumName()), 30000));
        // "play Nova Pulse" said to a car or a watch, through the media session
        PlaybackHelp.sessionCall(d.app, "PlayFromSearch", "Nova Pulse", null);
        // The second request must replace what is playing, since the check now expects the track's
        // artist to be the one that was asked for.
        assertTrue(d.runUntil(() -> PlaybackHelp.playing() && "Nova Pulse".equals(PlaybackHelp.currentTrack().ArtistName()), 30000));
    }
}
