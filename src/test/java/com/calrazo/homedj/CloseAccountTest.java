/*
 * Closing an account from Settings is tested in one pass: the confirmation dialog, the server
 * removing the account, the stored password being cleared, and the app trying to exit. The screen
 * that ends the process is held back by the helper, so the test can wait for its intent without
 * the process ending.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.calrazo.homedj.ui.ExitActivity;
import com.calrazo.homedj.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 44, closing the account from Settings. Alone in its class: the account is gone afterwards and the app
 * exits (ExitActivity, which ends the process, is held back and not opened).
 */
@RunWith(RobolectricTestRunner.class)
public class CloseAccountTest {

    @Test
    public void closingTheAccountRemovesItForgetsThePasswordAndExits() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        SettingsActivity settings = ui.openSettings(ui.startReturningUser("j16close"));
        // The account's home server is marked as not connected before the close starts.
        d.server.accounts.get("j16close").homeServerConnected = false;

        // The exit screen has to be held before the close starts, because its launch follows the
        // final dialog.
        ui.holdScreen(ExitActivity.class);
        J16Ui.clickPreference(settings, "CloseAccount");
        // The first positive press confirms the close; the second one, further down, dismisses the
        // "Account is closed" message and starts the exit.
        ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue("the app says the account is closed", ui.runUntil(() -> J16Ui.latestDialog() != null
            && "Account is closed".equals(shadowOf(J16Ui.latestDialog()).getTitle().toString()), 10000));
        assertNull("the service no longer has the account", d.server.accounts.get("j16close"));
        // After the close, the stored password is empty rather than keeping the old value.
        assertEquals("", Preferences.Current().Secured().Password());

        ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent exit = ui.waitForHeld(ExitActivity.class, 5000);
        assertNotNull("dismissing the message exits the app", exit);
    }

}
