/*
 * Starts Shuffle All for a signed-in user and follows the first track through PlayerService. The
 * checks cover the foreground notification and its buttons, the media session's metadata and
 * state, playback from the local HTTP streamer while the file is cached from the server, the
 * replay gain in the cached file's name, pausing and resuming from the notification, and the move
 * to the next track. PlaybackHelp supplies the sign-in, the shuffle and the inspection helpers.
 * AppDriver steps the app while each asynchronous effect is awaited.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import com.calrazo.homedj.HttpServer.HttpStreamerNew;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.api.WebApiTrack;
import com.calrazo.homedj.domain.MyMediaSession;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.PlayerService;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedjlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

/** Background playback (PlayerService and the player chain under it). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekingReceiver.class)
public class BackgroundPlaybackTest {

    @Before
    public void setUp() throws Exception {
        PlaybackHelp.mediaInfo(20000);
    }

    @Test
    public void shuffleAllPlaysInTheBackgroundCachingTheSongAsItStreams() throws Throwable {
        AppDriver d = PlaybackHelp.signedIn("t13b_bg");
        TrackPlayer first = PlaybackHelp.shuffleAll(d);
        Track t = first.get_Item().Track;
        Context app = d.app;

        // the player service runs in the foreground with the song and its controls
        PlayerService service = d.service(PlayerService.class);
        // The service must be in the foreground under the notification id that PlayerService
        // defines.
        assertEquals(PlayerService.NOTIFICATION, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(d.runUntil(() -> PlaybackHelp.notificationTexts(app).contains(t.n), 5000));
        assertTrue(PlaybackHelp.notificationTexts(app).contains(t.ArtistName()));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PlayerService.NOTIFICATION);
        // The RemoteViews are inflated into real views so that button visibility can be read and
        // the buttons clicked.
        View bar = n.contentView.apply(app, null);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.pausebutton).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.playbutton).getVisibility());
        // the media session tells other apps what plays
        MediaMetadataCompat m = PlaybackHelp.sessionMetadata(app);
        assertEquals(t.n, m.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(t.ArtistName(), m.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, MyMediaSession.getInstance(app).getController().getPlaybackState().getState());

        // the player plays from the local streamer while the song is cached from the server
        String local = HttpStreamerNew.Current().BaseUrl() + t.id;
        assertEquals(DataSource.toDataSource(local), shadowOf(PlaybackHelp.lastPlayer()).getDataSource());
        byte[] audio = d.server.library.audio(d.server.library.track(t.id));
        File cached = t.get_LocalPath();
        // Caching runs in the background; a matching length shows that the write has finished
        // before the bytes are compared. The streamer must serve the same bytes.
        assertTrue(d.runUntil(() -> cached.length() == audio.length, 10000));
        assertArrayEquals(audio, PlaybackHelp.readAll(new FileInputStream(cached)));
        assertArrayEquals(audio, PlaybackHelp.readAll(new URL(local).openStream()));
        // cached at the replay gain the server gives the song
        int gain = (int) WebApiTrack.GetStreamInfo(t).ReplayGain.g;
        assertTrue(cached.getName(), cached.getName().contains(" ~" + gain + "~"));
        assertEquals(gain, first.getCurrentReplayGainValue());

        // the notification's pause button pauses
        bar.findViewById(R.id.pausebutton).performClick();
        assertTrue(d.runUntil(() -> !NowPlayingQueue.Current().IsPlaying(), 5000));
        // The notification is read again after the pause, because the views inflated earlier show
        // the old state.
        View paused = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PlayerService.NOTIFICATION).contentView.apply(app, null);
        assertEquals(View.VISIBLE, paused.findViewById(R.id.playbutton).getVisibility());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, MyMediaSession.getInstance(app).getController().getPlaybackState().getState());

        // played on, the song ends and the next one follows
        paused.findViewById(R.id.playbutton).performClick();
        assertTrue(d.runUntil(PlaybackHelp::playing, 5000));
        // Allows up to 30 s for the first track to end and for the queue to move on.
        assertTrue(PlaybackHelp.untilNextTrack(d, first, 30000));
        Track next = NowPlayingQueue.Current().get_CurrentTrack().get_Item().Track;
        assertNotEquals(t.id, next.id);
        assertTrue(d.runUntil(() -> PlaybackHelp.notificationTexts(app).contains(next.n), 5000));
    }
}
