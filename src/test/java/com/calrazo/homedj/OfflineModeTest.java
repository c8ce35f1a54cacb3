/*
 * Tests the drawer's Go Offline and Go Online switch, starting from a fresh install past the
 * first-run prompts, with a new driver for each test. The test waits for the wall's song count to
 * equal the library size, then plays a random mix until its current track is downloaded. It
 * switches offline and checks that the count falls to at least one and fewer than all songs. It
 * then switches back online and checks the wall's title.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedjlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Going offline and online: the drawer's switch on the wall (the splash's Offline button: SplashOfflineTest). */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest {
    private AppDriver d;

    @Before
    public void newProcess() throws Exception {
        d = new AppDriver();
        AccountUi.freshInstall(d);
        AccountUi.pastFirstRunPrompts();
    }

    static String wallTitle(Activity wall) {
        return AccountUi.text(wall.getWindow().getDecorView(), R.id._wall_title);
    }

    private static String songCount(Activity wall) {
        return AccountUi.text(wall.findViewById(R.id._songs), R.id._count);
    }

    @Test
    public void drawerSwitchGoesOfflineWithOnlyCachedSongsAndBackOnline() {
        // Every source the media player is given reports a length of 60000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TheWallActivity wall = d.startSignedIn("t11offline", "offpw1");
        assertNotNull(wall);
        String all = String.valueOf(d.server.library.tracks.size());
        // The count is compared as text, so the wait also covers the time before the wall fills in
        // its counts.
        assertTrue(d.runUntil(() -> all.equals(songCount(wall)), 20000));
        // Playing a song caches it.
        wall.findViewById(R.id._create_random_mix).findViewById(R.id._main).performClick();
        // The current track must exist before its download flag is read; until then the condition
        // is false and polling continues.
        assertTrue(d.runUntil(() -> NowPlayingQueue.Current().get_CurrentTrack() != null
            && NowPlayingQueue.Current().get_CurrentTrack().get_Item().Track.get_IsDownloaded(), 30000));
        // Shuffle All shows the player; its drawer has the switch too.
        Activity online = d.current;

        assertTrue(AccountUi.nav(online, "Go Offline"));
        AlertDialog ask = AccountUi.dialog(d, MyApp.Name + " is ONLINE", 10000);
        assertNotNull(ask);
        AccountUi.click(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.runUntil(() -> d.current instanceof TheWallActivity && d.current != online && !d.current.isFinishing(), 30000));
        Activity offline = d.current;
        assertTrue(WCFClient.IsOffline());
        assertEquals("MUZECAST (offline)", wallTitle(offline));
        // Polling until the text is all digits keeps parseInt below from failing on a count that
        // is not shown yet.
        assertTrue(d.runUntil(() -> songCount(offline).matches("\\d+"), 20000));
        int cached = Integer.parseInt(songCount(offline));
        // The upper bound shows that songs never played are left out, and the lower bound requires
        // the played song to remain.
        assertTrue("offline, the wall offers only the cached songs: " + cached, cached >= 1 && cached < d.server.library.tracks.size());

        assertTrue(AccountUi.nav(offline, "Go Online"));
        ask = AccountUi.dialog(d, MyApp.Name + " is OFFLINE", 10000);
        assertNotNull(ask);
        AccountUi.click(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.runUntil(() -> d.current instanceof TheWallActivity && d.current != offline && !d.current.isFinishing(), 30000));
        assertFalse(WCFClient.IsOffline());
        assertEquals("MUZECAST", wallTitle(d.current));
    }
}
