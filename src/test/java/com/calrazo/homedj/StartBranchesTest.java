/*
 * Every test starts from a fresh install past the first-run prompts and stores credentials for an
 * account made on the stub server. It then changes one account flag (home connection, TCP port,
 * sign-in outage, server version) or one device setting, and launches the splash. The resulting
 * dialog is found by its title, a button is pressed, and the driver runs until the expected screen
 * appears. The account object stays live, so a flag flipped between the warning and the button
 * press changes what the second start attempt sees.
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
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.SplashActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.intro.ActivitySelectMediaSource;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Accounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A returning user's start: the splash runs the start sequence against the sign-in service and the home
 * computer and ends on the wall or the player, or on a warning whose buttons decide how to go on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBranchesTest {
    /**
     * A new driver is made before every test, so no driver state carries from one test to the
     * next.
     */
    private AppDriver d;

    /**
     * Runs before each test: a new driver, a wiped install, and the first-run prompts already
     * answered, so each test begins at a returning user's launch.
     */
    @Before
    public void newProcess() throws Exception {
        d = new AppDriver();
        AccountUi.freshInstall(d);
        AccountUi.pastFirstRunPrompts();
    }

    /** Credentials stored by an earlier sign-in on this device; the account is made on the server. */
    private Accounts.Account launchSignedIn(String user) {
        // The password is always "pw-" followed by the user name (t11home gets pw-t11home), and
        // the encoded password stored two lines below must match it.
        Accounts.Account a = d.server.accounts.add(user, "pw-" + user, user + "@example.com");
        Preferences.Current().Secured().UserName(user);
        Preferences.Current().Secured().Password(SecurityToken.EncPassword("pw-" + user));
        return a;
    }

    /**
     * The title is looked up from the window's decor view, so the search covers the whole layout
     * of the wall.
     */
    private static String wallTitle(Activity wall) {
        return AccountUi.text(wall.getWindow().getDecorView(), R.id._wall_title);
    }

    @Test
    public void homeComputerNotFoundThenRetryWhenItIsBack() {
        Accounts.Account a = launchSignedIn("t11home");
        // With the home computer disconnected, the start ends on the connection warning while the
        // splash stays on screen.
        a.homeServerConnected = false;
        d.launch();
        AlertDialog warning = AccountUi.dialog(d, "Failed to connect", 60000);
        assertNotNull("the home computer is not connected", warning);
        assertTrue(d.current instanceof SplashActivity);

        // The flag is flipped before Retry, so the second start attempt finds the home computer
        // and must reach the wall online.
        a.homeServerConnected = true;
        AccountUi.click(warning, DialogInterface.BUTTON_NEUTRAL);
        TheWallActivity wall = d.runUntilScreen(TheWallActivity.class, 60000);
        assertNotNull("Retry starts again and reaches the wall", wall);
        assertFalse(WCFClient.IsOffline());
        assertEquals("MUZECAST", wallTitle(wall));
        // The token validation request on the home service shows that the retried start went
        // through the home computer.
        assertTrue(d.server.requests.contains("GET /home/Service.svc/ValidateToken"));
    }

    @Test
    public void noMediaSourceThenContinueReachesTheWallOnceASourceIsThere() {
        Accounts.Account a = launchSignedIn("t19source");
        // With port 0 and no connection, the splash raises the configure warning instead of the
        // connection failure seen in the previous test.
        a.serverTcpPort = 0;
        a.homeServerConnected = false;
        d.launch();
        AlertDialog warning = AccountUi.dialog(d, "Warning", 60000);
        assertNotNull(warning);
        assertEquals("No Media Server is configured yet. Click Continue to configure.", AccountUi.message(warning));
        AccountUi.click(warning, DialogInterface.BUTTON_POSITIVE);
        ActivitySelectMediaSource select = d.runUntilScreen(ActivitySelectMediaSource.class, 20000);
        assertNotNull("Continue asks for a media source", select);

        // A real port and a live connection are set before Continue on the selection screen, so
        // the restarted sequence can end on the wall.
        a.serverTcpPort = 80;
        a.homeServerConnected = true;
        select.findViewById(R.id._intro_continue).performClick();
        assertNotNull("Continue starts again and reaches the wall", d.runUntilScreen(TheWallActivity.class, 60000));
    }

    @Test
    public void signInServiceDownContinuesOffline() {
        // signInDown makes the sign-in fail for this account, and the client is already offline
        // when the warning shows, before any button is pressed.
        launchSignedIn("t11down").signInDown = true;
        d.launch();
        AlertDialog warning = AccountUi.dialog(d, "Warning", 60000);
        assertNotNull(warning);
        assertTrue(AccountUi.message(warning).startsWith("Unable to sign in."));
        assertTrue(WCFClient.IsOffline());

        // The negative button does not retry here: it continues and opens the wall with the
        // offline title.
        AccountUi.click(warning, DialogInterface.BUTTON_NEGATIVE);
        TheWallActivity wall = d.runUntilScreen(TheWallActivity.class, 60000);
        assertNotNull("Continue opens the wall offline", wall);
        assertEquals("MUZECAST (offline)", wallTitle(wall));
    }

    @Test
    public void wifiOnlyWithoutWifiAllowsMobileData() {
        launchSignedIn("t11wifi");
        // Streaming mode 1 together with network(…, false) makes the splash stop on the WiFi-only
        // warning instead of signing in.
        Preferences.Current().SetStreamingMode(1);
        AccountUi.network(d.app, false);
        // The request count is taken before launch, so only the requests of this start are
        // searched for the mobile sign-in call.
        int before = d.server.requests.size();
        d.launch();
        AlertDialog warning = AccountUi.dialog(d, "WiFi Only Mode Detected", 60000);
        assertNotNull(warning);
        assertFalse("nothing is asked over mobile data", d.server.requests.subList(before, d.server.requests.size()).contains("POST /api/security/mobile-login"));

        // Allow changes the stored mode from 1 to 2 and clears WCFClient.WiFiOnly, then the start
        // runs again and reaches the wall online.
        AccountUi.click(warning, DialogInterface.BUTTON_POSITIVE);
        TheWallActivity wall = d.runUntilScreen(TheWallActivity.class, 60000);
        assertNotNull("Allow starts again over mobile data", wall);
        assertEquals(2, Preferences.Current().GetStreamingMode());
        assertFalse(WCFClient.WiFiOnly);
        assertEquals("MUZECAST", wallTitle(wall));
    }

    @Test
    public void newerServerVersionIsOfferedOnce() {
        // The version value has three fields split by '|'. The offer's title names the second one
        // (1.2), and its body shows the third, the release note.
        launchSignedIn("t11ver").serverVersion = "1.0|1.2|Faster library scans.";
        d.launch();
        AlertDialog offer = AccountUi.dialog(d, "Server Version 1.2 is available.", 60000);
        assertNotNull(offer);
        assertTrue(String.join("\n", AccountUi.texts(offer.getWindow().getDecorView())).contains("Faster library scans."));

        // Got It, the neutral button, stores 1.2 as the version not to remind about and lets the
        // start go on to the wall.
        AccountUi.click(offer, DialogInterface.BUTTON_NEUTRAL);
        assertNotNull(d.runUntilScreen(TheWallActivity.class, 20000));
        assertEquals("Got It is remembered", "1.2", Settings.Current().DoNotRemindAboutServerVersion());
    }

    @Test
    public void startingWhileMusicPlaysOpensThePlayer() {
        // Every media source reports a 60000 ms duration and no preparation delay, so the random
        // mix can start playing in the simulated player.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        TheWallActivity wall = d.startSignedIn("t11play", "pw-t11play");
        assertNotNull(wall);
        wall.findViewById(R.id._create_random_mix).findViewById(R.id._main).performClick();
        assertTrue(d.runUntil(() -> NowPlayingQueue.Current().IsPlaying(), 30000));
        // Playback is left to settle before the launcher is used a second time.
        d.settle(1000, 10000);

        // A second launch while the queue plays goes through the splash, which opens the player
        // and finishes itself.
        Activity splash = d.launch();
        PlayerActivityNew player = d.runUntilScreen(PlayerActivityNew.class, 20000);
        assertNotNull("the launcher opens the player while music plays", player);
        assertTrue(splash.isFinishing());
    }
}
