/*
 * Checks a refused sign-in. The server holds bob's account under another password, and signing in
 * through the screens must put the server's message on the user name field. It must also keep the
 * wall closed and leave the stored user name empty.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.widget.EditText;

import com.calrazo.homedj.ui.LoginActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInRefusedTest {

    @Test
    public void wrongPasswordKeepsTheUserOnSignIn() throws Exception {
        AppDriver d = new AppDriver();
        d.server.accounts.add("bob", "right", "bob@example.com");
        LoginActivity login = d.signInThroughScreens("bob", "wrong");
        EditText name = (EditText) login.findViewById(R.id._username);
        // The wait's result is not asserted. If no error arrives, getError stays null and the next
        // line fails against the text "null".
        d.runUntil(() -> name.getError() != null, 20000);
        assertEquals("Invalid User Name or Password", String.valueOf(name.getError()));
        assertFalse(d.current instanceof TheWallActivity);
        assertTrue(TextUtils.isEmpty(Preferences.Current().Secured().UserName()));
    }
}
