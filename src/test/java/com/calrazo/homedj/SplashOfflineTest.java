/*
 * Launches a returning user whose credentials are stored and whose account exists on the stub
 * server. It taps the splash's Offline button before the start sequence has run, checks that the
 * client is offline right after the click, and checks that the wall then opens with its offline
 * title.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.ui.SplashActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The splash's Offline button, tapped as soon as the splash shows (a class of its own: the switch leaves the process offline). */
@RunWith(RobolectricTestRunner.class)
public class SplashOfflineTest {

    @Test
    public void splashOfflineButtonStartsOffline() throws Exception {
        AppDriver d = new AppDriver();
        AccountUi.freshInstall(d);
        AccountUi.pastFirstRunPrompts();
        d.server.accounts.add("t11splash", "splpw1", "t11splash@example.com");
        Preferences.Current().Secured().UserName("t11splash");
        // The password is kept in its encoded form, as an earlier sign-in would leave it, and it
        // matches the plain password of the server account.
        Preferences.Current().Secured().Password(com.calrazo.homedj.Security.SecurityToken.EncPassword("splpw1"));
        SplashActivity splash = (SplashActivity) d.launch();
        splash.findViewById(R.id._splash_offline).performClick();
        // This is checked straight after the click and before the driver runs anything else, so
        // the click itself switches the client offline.
        assertTrue(WCFClient.IsOffline());
        TheWallActivity wall = d.runUntilScreen(TheWallActivity.class, 60000);
        assertNotNull(wall);
        assertEquals("MUZECAST (offline)", OfflineModeTest.wallTitle(wall));
    }
}
