package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.cast.CastManager;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.players.CastPlayer;
import com.calrazo.homedj.players.MyMediaPlayer;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Streaming;
import com.calrazo.ui.MusicVolumeBar;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.images.WebImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Chromecast: the player screen's cast button moves playback to the (stand-in) cast device and back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekingReceiver.class)
public class CastTest {

    @Test
    public void theCastButtonMovesPlaybackToTheDeviceAndBack() throws Exception {
        PlaybackHelp.mediaInfo(120000);
        AppDriver d = PlaybackHelp.signedIn("t13b_cast");
        TrackPlayer first = PlaybackHelp.shuffleAll(d);
        Track t = first.get_Item().Track;
        MediaPlayer phone = PlaybackHelp.lastPlayer();
        PlayerActivityNew player = d.runUntilScreen(PlayerActivityNew.class, 10000);

        int asked = Streaming.streamed.size();
        player.findViewById(R.id.media_route_button).performClick();
        assertTrue(d.runUntil(() -> CastManager.Current().isActive() && CastManager.Current().isPlaying(), 20000));
        // the device plays the same song, streamed from the server; the phone's player has stopped
        RemoteMediaPlayer device = (RemoteMediaPlayer) PlaybackHelp.field(CastManager.Current().getClass(), "mRemoteMediaPlayer").get(CastManager.Current());
        String source = device.getMediaInfo().getContentId();
        assertTrue(source, source.startsWith(com.calrazo.stubs.server.LibraryService.WEB_API + Streaming.STREAM + "/"));
        assertTrue(source, source.contains("/" + t.id + "?"));
        // the URL has no query of its own: the song is asked for from the position and at the quality the app appends
        Uri url = Uri.parse(source);
        assertEquals(source, Arrays.asList("gain", "fromPosition", "quality"), new ArrayList<>(url.getQueryParameterNames()));
        List<String> all = new ArrayList<>(Streaming.streamed), since = all.subList(asked, all.size());
        assertTrue(since.toString(), since.contains(t.id + " from " + url.getQueryParameter("fromPosition") + " at quality " + url.getQueryParameter("quality")));
        assertEquals(t.id, device.getMediaInfo().getCustomData().getLong(CastPlayer.CUSTOM_DATA_TRACK_ID));
        // with the song's album artwork
        Object meta = PlaybackHelp.field(MediaInfo.class, "_metadata").get(device.getMediaInfo());
        albumArtwork(d, ((WebImage) ((List<?>) PlaybackHelp.field(MediaMetadata.class, "_images").get(meta)).get(0)).getUrl().toString(), t);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(phone).getState());
        assertTrue(NowPlayingQueue.Current().get_CurrentTrack().innerPlayer().get_Player() instanceof CastPlayer);
        assertTrue(NowPlayingQueue.Current().IsPlaying());

        // pause, play and seek from the lock screen reach the device
        PlaybackHelp.sessionCall(d.app, "Pause");
        assertTrue(d.runUntil(() -> !CastManager.Current().isPlaying(), 5000));
        PlaybackHelp.sessionCall(d.app, "Play");
        assertTrue(d.runUntil(() -> CastManager.Current().isPlaying(), 5000));
        long half = t.Duration() / 2 * 1000L;
        assertTrue(CastManager.Current().getCurrentPosition() < half);
        PlaybackHelp.sessionCall(d.app, "SeekTo", half);
        assertTrue(d.runUntil(() -> CastManager.Current().getCurrentPosition() >= half, 5000));
        // the player screen's volume ring sets the device's volume
        ((MusicVolumeBar) player.findViewById(R.id._volume)).setProgress(4);
        assertEquals(0.4, CastManager.Current().getVolume(), 0.001);

        // the cast button again ends the session; play then plays on the phone
        player.findViewById(R.id.media_route_button).performClick();
        assertTrue(d.runUntil(() -> !CastManager.Current().isActive() && !NowPlayingQueue.Current().IsPlaying(), 5000));
        PlaybackHelp.sessionCall(d.app, "Play");
        assertTrue(d.runUntil(PlaybackHelp::playing, 10000));
        assertTrue(NowPlayingQueue.Current().get_CurrentTrack().innerPlayer().get_Player() instanceof MyMediaPlayer);
        assertFalse(CastManager.Current().isPlaying());
    }

    @Test
    public void castingWhileASongPlaysLeavesTheScreenFree() throws Exception {
        PlaybackHelp.mediaInfo(120000);
        AppDriver d = PlaybackHelp.signedIn("t13b_cast_free");
        TrackPlayer first = PlaybackHelp.shuffleAll(d);
        PlayerActivityNew player = d.runUntilScreen(PlayerActivityNew.class, 10000);

        // the tap connects to the device, whose launch result comes back on the main thread
        d.step();
        player.findViewById(R.id.media_route_button).performClick();
        long start = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idle();
        long held = (System.nanoTime() - start) / 1000000;
        assertTrue("the device has launched the app", CastManager.Current().isActive());
        // as time passes, the same song goes on playing on the device
        assertTrue(d.runUntil(() -> CastManager.Current().isActive() && CastManager.Current().isPlaying(), 20000));
        assertEquals(first, NowPlayingQueue.Current().get_CurrentTrack());
        assertTrue(first.innerPlayer().get_Player() instanceof CastPlayer);
        // the cast button again ends the session
        player.findViewById(R.id.media_route_button).performClick();
        assertTrue(d.runUntil(() -> !CastManager.Current().isActive(), 5000));

        // the main thread took the launch result without waiting there for the phone's player to wind down
        // (a second or more, in which the screen would freeze)
        assertTrue("the main thread was held " + held + " ms", held < 1000);
    }

    /** The artwork URL names the song's album by name and hash, and the server answers it with the album's image. */
    static void albumArtwork(AppDriver d, String url, Track t) throws Exception {
        Uri u = Uri.parse(url);
        assertEquals(url, t.AlbumName(), u.getQueryParameter("album"));
        assertEquals(url, String.valueOf(t.AlbumHash()), u.getQueryParameter("hash"));
        byte[] png = PlaybackHelp.readAll(new URL(url).openStream());
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(PlaybackHelp.artworkColour(d, t.id), b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF);
    }
}
