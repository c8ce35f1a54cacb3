package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.widget.EditText;

import com.calrazo.homedj.ui.LoginActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.intro.ActivitySelectSignInMethod;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static LoginActivity signIn(AppDriver d, String user, String password) {
        d.launch();
        ActivitySelectSignInMethod intro = d.runUntilScreen(ActivitySelectSignInMethod.class, 20000);
        assertNotNull("a fresh install asks how to sign in", intro);
        intro.findViewById(R.id._intro_sign_in).performClick();
        LoginActivity login = d.runUntilScreen(LoginActivity.class, 20000);
        assertNotNull(login);
        ((EditText) login.findViewById(R.id._username)).setText(user);
        ((EditText) login.findViewById(R.id._password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    @Test
    public void freshInstallSignsInAndReachesTheWall() throws Exception {
        AppDriver d = new AppDriver();
        d.server.accounts.add("alice", "secret", "alice@example.com");
        signIn(d, "alice", "secret");
        TheWallActivity wall = d.runUntilScreen(TheWallActivity.class, 60000);
        assertNotNull("signed in, the app settles on the wall", wall);
        assertEquals("alice", Preferences.Current().Secured().UserName());
        assertTrue(d.server.requests.contains("GET /home/Service.svc/ValidateToken"));
    }
}
