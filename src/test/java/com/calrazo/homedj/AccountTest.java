/*
 * Drives the app's first sign-ins against a stub server under Robolectric, each test starting from
 * the fresh install that freshInstall sets up. A test signs in, waits within a time limit for a
 * screen or dialog, and acts on it through AccountUi as a user would. It then checks both the
 * stored preferences and what the stub server recorded. Preferences written before startSignedIn
 * decide which first-run prompts appear.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.calrazo.homedj.ui.ActivitySecurityQuestionSetup;
import com.calrazo.homedj.ui.InviteActivity;
import com.calrazo.homedj.ui.SettingsActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.UserAgreementActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Accounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The first-run prompts on the wall (terms, release notes, security question) and inviting a friend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private AppDriver d;

    @Before
    public void freshInstall() throws Exception {
        // Each test gets a new driver; freshInstall clears the static state the previous test left
        // in this shared process.
        d = new AppDriver();
        AccountUi.freshInstall(d);
    }

    @Test
    public void termsAcceptedThenReleaseNotesShownOnce() {
        // A fresh install has not accepted the terms, so the agreement screen comes first.
        d.startSignedIn("t11terms", "termspw");
        UserAgreementActivity terms = d.runUntilScreen(UserAgreementActivity.class, 20000);
        assertNotNull("the first wall asks to accept the terms", terms);
        terms.findViewById(R.id._accept).performClick();
        // The acceptance is stored at once, before the wall opens.
        assertTrue(Preferences.Current().IsTermsAccepted());

        AlertDialog notes = AccountUi.dialog(d, "New & Fixed in this version", 20000);
        assertNotNull("then the release notes", notes);
        assertTrue(d.current instanceof TheWallActivity);
        assertTrue(AccountUi.message(notes).contains("Browse and play the music library of your home computer."));
        AccountUi.click(notes, DialogInterface.BUTTON_POSITIVE);
        // Running one step lets the click's handling finish before the preference is read.
        d.step();
        assertFalse("seen once, the notes are not shown again for this version", Preferences.Current().ShowWhatIsNew());
    }

    @Test
    public void wallReminderSetsUpTheSecurityQuestion() {
        // Terms and release notes are marked done in advance, so the security-question reminder is
        // the first prompt shown.
        Preferences.Current().TermsAccepted();
        Preferences.Current().UpdateShowWhatIsNew();
        d.startSignedIn("t11secq", "secqpw1");
        AlertDialog reminder = AccountUi.dialog(d, "Security Question reminder", 30000);
        assertNotNull("an account without a security question is reminded", reminder);
        AccountUi.click(reminder, DialogInterface.BUTTON_POSITIVE);

        ActivitySecurityQuestionSetup setup = d.runUntilScreen(ActivitySecurityQuestionSetup.class, 20000);
        assertNotNull(setup);
        View v = setup.getWindow().getDecorView();
        // Waits until the mode note shows the what-is-a-security-question text, so the screen is
        // in that mode before any field is filled.
        assertTrue(d.runUntil(() -> setup.getString(R.string.str_what_is_sec_q).equals(AccountUi.text(v, R.id._mode_note)), 20000));
        AccountUi.type(v, R.id._password, "secqpw1");
        AccountUi.type(v, R.id._question, "Best friend?");
        AccountUi.type(v, R.id._answer, "Maxwell");
        setup.findViewById(R.id._save).performClick();

        assertNotNull(d.runUntilScreen(TheWallActivity.class, 20000));
        // The stub server's account record shows that the question and answer reached the server.
        Accounts.Account a = d.server.accounts.get("t11secq");
        assertEquals("Best friend?", a.question);
        assertEquals("Maxwell", a.answer);
        assertEquals("Security question is saved", ShadowToast.getTextOfLatestToast());
        // Once the question is saved, the reminder is switched off.
        assertFalse(Preferences.Current().ShouldNotifyAboutSecurityQuestion());
    }

    @Test
    public void inviteAFriendSharesAnInvitationCode() {
        // All first-run prompts are marked done, so the wall opens without any dialog in the way.
        AccountUi.pastFirstRunPrompts();
        // The write-storage permission is granted to the app before sign-in.
        shadowOf(d.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TheWallActivity wall = d.startSignedIn("t11inviter", "invpw1");
        assertNotNull(wall);
        assertTrue(AccountUi.nav(wall, "Settings"));
        SettingsActivity settings = d.runUntilScreen(SettingsActivity.class, 20000);
        assertNotNull(settings);
        // The invite entry is found by its preference key, not by its title.
        assertTrue(AccountUi.clickPreference(settings, "Invite"));
        InviteActivity invite = d.runUntilScreen(InviteActivity.class, 20000);
        assertNotNull(invite);
        ((CheckBox) invite.findViewById(R.id._allowDownload)).setChecked(true);
        invite.findViewById(R.id._invite).performClick();

        // The share goes to another app, so it is caught as an outside chooser intent rather than
        // as a new screen.
        Intent chooser = AccountUi.outsideIntent(d, Intent.ACTION_CHOOSER, 20000);
        assertNotNull("the invitation goes to the share chooser", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        Map.Entry<String, Accounts.Invite> made = null;
        // The invite is found on the stub server by its sender; if several match, the last one in
        // iteration order is kept.
        for (Map.Entry<String, Accounts.Invite> e : d.server.accounts.invites.entrySet()) if ("t11inviter".equals(e.getValue().from)) made = e;
        assertNotNull(made);
        assertTrue(made.getValue().allowDownload);
        // The shared text must end with the code the server created, and the invite must keep the
        // download option that was ticked.
        assertTrue(text, text.endsWith("invitation code: " + made.getKey()));
    }
}
