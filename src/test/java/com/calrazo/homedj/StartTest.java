/*
 * Runs a fresh install through the sign-in screens with an account created on the stub server. It
 * checks that the app settles on the wall, that the user name is kept in secured preferences, and
 * that the home service was asked to validate the token.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calrazo.homedj.ui.TheWallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallSignsInAndReachesTheWall() throws Exception {
        AppDriver d = new AppDriver();
        d.server.accounts.add("alice", "secret", "alice@example.com");
        // No preparation step runs before this call, so the sign-in screens are reached from a
        // first start of the app.
        d.signInThroughScreens("alice", "secret");
        TheWallActivity wall = d.runUntilScreen(TheWallActivity.class, 60000);
        assertNotNull("signed in, the app settles on the wall", wall);
        assertEquals("alice", Preferences.Current().Secured().UserName());
        assertTrue(d.server.requests.contains("GET /home/Service.svc/ValidateToken"));
    }
}
