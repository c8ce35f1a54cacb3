/*
 * Checks how the app reacts to screen-off and screen-on broadcasts and to a change of network. A
 * 2x4 player widget is created through Robolectric's widget manager shadow. Playback is then
 * paused while the screen is off, and the widget's icon must change only once the screen is on
 * again. After that an active Wi-Fi network is set and broadcast, which must lead to a
 * playlist-sync request to the stub server. ShadowPeekingReceiver is installed for the whole
 * class.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.ui.PlayerWidget_2x4;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Playlists;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The screen turning off and on (ScreenReceiver) and the network changing (PlayerService). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekingReceiver.class)
public class ScreenAndNetworkTest {

    private static void pause(AppDriver d) throws Exception {
        // Pauses through a media-session call and waits up to 5 s for the queue to report that it
        // is not playing.
        PlaybackHelp.sessionCall(d.app, "Pause");
        assertTrue(d.runUntil(() -> !NowPlayingQueue.Current().IsPlaying(), 5000));
    }

    private static int playIcon(AppWidgetManager awm, int id) {
        // Returns the resource id that the widget's play button drawable was created from, so the
        // icon shown can be compared with R.drawable constants.
        return shadowOf(((ImageView) shadowOf(awm).getViewFor(id).findViewById(R.id._widget_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetsWaitForTheScreenAndWiFiStartsThePlaylistSync() throws Exception {
        PlaybackHelp.mediaInfo(60000);
        AppDriver d = PlaybackHelp.signedIn("t13b_screen");
        TrackPlayer first = PlaybackHelp.shuffleAll(d);
        AppWidgetManager awm = AppWidgetManager.getInstance(d.app);
        int id = shadowOf(awm).createWidget(PlayerWidget_2x4.class, R.layout.widget_2x4);

        // While the song plays, the widget shows the pause icon.
        assertEquals(R.drawable.menu_pause, playIcon(awm, id));

        // with the screen off the player plays on, and the widgets are left alone until it is on again
        d.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        PlaybackHelp.wait(d, 2000);
        assertTrue(PlaybackHelp.playing());
        pause(d);
        d.settle(500, 2000);
        // After the pause with the screen off, the widget still shows pause: its update is held
        // back.
        assertEquals(R.drawable.menu_pause, playIcon(awm, id));
        d.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen-on brings the widget up to date with the play icon and with the title of the song
        // that first played.
        assertTrue(d.runUntil(() -> playIcon(awm, id) == R.drawable.menu_play, 5000));
        assertEquals(first.get_Item().Track.n, PlaybackHelp.text(shadowOf(awm).getViewFor(id), R.id._widget_song_title));

        // on mobile data the playlists are not synced; once Wi-Fi connects they are
        assertFalse(PlaybackHelp.requested(d, "GET " + Playlists.SYNC));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The active network is set before the broadcast, so code that queries ConnectivityManager
        // while handling it sees Wi-Fi, in agreement with the extra.
        shadowOf((ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        d.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        assertTrue(d.runUntil(() -> PlaybackHelp.requested(d, "GET " + Playlists.SYNC), 10000));
    }
}
