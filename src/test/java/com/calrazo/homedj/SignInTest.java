/*
 * Runs each account flow from a fresh install: @Before makes a new AppDriver and resets it with
 * AccountUi.freshInstall, then each test launches the app and walks its screens with
 * d.runUntilScreen. Results are checked both on screen and in the stub server's Accounts store:
 * passwords, emails, invites, friend links, tokens and sent mail. intro() and loginScreen() are
 * the shared ways in, fillRegisterForm fills the registration form, and next() drives one wizard
 * page. Every test uses its own "t11…" user names in the stub.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.api.models.ScanStatus;
import com.calrazo.homedj.ui.ActivitySecurityQuestionSetup;
import com.calrazo.homedj.ui.FriendRegisterActivity;
import com.calrazo.homedj.ui.LoginActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.intro.ActivitySelectMediaSource;
import com.calrazo.homedj.ui.intro.ActivitySelectSignInMethod;
import com.calrazo.homedj.ui.wizards.forgot_password.EnterAnswerPart;
import com.calrazo.homedj.ui.wizards.forgot_password.EnterEmailPart;
import com.calrazo.homedj.ui.wizards.forgot_password.EnterUserNamePart;
import com.calrazo.homedj.ui.wizards.forgot_password.SentPasswordConfirmation;
import com.calrazo.homedj.ui.wizards.forgot_password.SentUserNameConfirmation;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Accounts;
import com.calrazo.stubs.server.ReplacementServer.Reply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Sign-in, demo, new accounts, invitations and the forgotten password, each from a fresh install's launch. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * A new driver is made before every test, so no screen or server state is carried from one
     * test to the next.
     */
    private AppDriver d;

    @Before
    public void freshInstall() throws Exception {
        d = new AppDriver();
        // The reset has to run before intro(), because a fresh install is what makes the app ask
        // how to sign in.
        AccountUi.freshInstall(d);
    }

    private ActivitySelectSignInMethod intro() {
        // launch starts the app, and the wait allows up to 20 s for the sign-in method screen.
        d.launch();
        ActivitySelectSignInMethod intro = d.runUntilScreen(ActivitySelectSignInMethod.class, 20000);
        assertNotNull("a fresh install asks how to sign in", intro);
        return intro;
    }

    private LoginActivity loginScreen() {
        // The login form is always reached through the intro's sign-in button, as a user would
        // reach it.
        intro().findViewById(R.id._intro_sign_in).performClick();
        LoginActivity login = d.runUntilScreen(LoginActivity.class, 20000);
        assertNotNull(login);
        return login;
    }

    @Test
    public void demoSignsInWithTheGuestAccountAndSkipsTheTerms() {
        intro().findViewById(R.id._intro_demo).performClick();
        assertNotNull(d.runUntilScreen(TheWallActivity.class, 60000));
        assertTrue(Settings.IsDemo);
        // The demo signs in under the demo user's name, which Preferences then holds as the
        // secured user name.
        assertEquals(Settings.GetDemoUser(), Preferences.Current().Secured().UserName());
        // settle gives a terms screen time to open, so the check below would catch it if it did.
        d.settle(1500, 10000);
        assertTrue("the demo shows no terms", d.current instanceof TheWallActivity);
    }

    @Test
    public void emptyUserNameAndShortPasswordAreRefusedOnTheForm() {
        // The request count is taken first, so that only requests made by this test are searched.
        int before = d.server.requests.size();
        LoginActivity login = d.signInThroughScreens("", "abc");
        // One step lets the form's field errors render before they are read.
        d.step();
        assertEquals(login.getString(R.string.error_field_required), AccountUi.error(login.getWindow().getDecorView(), R.id._username));
        assertEquals(login.getString(R.string.error_invalid_password), AccountUi.error(login.getWindow().getDecorView(), R.id._password));
        // Both fields are refused on the form itself, so no mobile-login request reaches the
        // server.
        assertFalse(d.server.requests.subList(before, d.server.requests.size()).contains("POST /api/security/mobile-login"));
        assertTrue(d.current instanceof LoginActivity);
    }

    private void fillRegisterForm(FriendRegisterActivity f, String user, String pwd, String email) {
        // The password and the email are each typed twice, into their confirm fields too, so the
        // form can match the pairs.
        android.view.View v = f.getWindow().getDecorView();
        AccountUi.type(v, R.id._username, user);
        AccountUi.type(v, R.id._password, pwd);
        AccountUi.type(v, R.id._confirm_password, pwd);
        AccountUi.type(v, R.id._email, email);
        AccountUi.type(v, R.id._confirm_email, email);
        f.findViewById(R.id._register).performClick();
    }

    @Test
    public void createAnAccountSignsInAndAsksForAMediaSource() throws Exception {
        intro().findViewById(R.id._intro_register).performClick();
        FriendRegisterActivity form = d.runUntilScreen(FriendRegisterActivity.class, 20000);
        assertNotNull(form);
        assertEquals(form.getString(R.string.str_new_user_register_title), AccountUi.text(form.getWindow().getDecorView(), R.id._register_title));
        fillRegisterForm(form, "t11new", "secret1", "t11new@example.com");

        // Registration and the sign-in after it may take a while; the "Warning" dialog shows a new
        // account has no media source yet.
        AlertDialog warning = AccountUi.dialog(d, "Warning", 60000);
        assertNotNull("a new account has no media source yet", warning);
        assertEquals("No Media Server is configured yet. Click Continue to configure.", AccountUi.message(warning));
        Accounts.Account a = d.server.accounts.get("t11new");
        assertNotNull(a);
        assertEquals("secret1", a.password);
        assertEquals("t11new@example.com", a.email);
        assertEquals("t11new", Preferences.Current().Secured().UserName());

        AccountUi.click(warning, DialogInterface.BUTTON_POSITIVE);
        ActivitySelectMediaSource source = d.runUntilScreen(ActivitySelectMediaSource.class, 20000);
        assertNotNull(source);

        // Link Dropbox opens the browser on the authorization page; once the user has signed in there, the screen lists the account
        source.findViewById(R.id._intro_dropbox).performClick();
        // outsideIntent returns the ACTION_VIEW intent sent to the browser; its data is the
        // authorization page.
        Intent browser = AccountUi.outsideIntent(d, Intent.ACTION_VIEW, 20000);
        assertNotNull("the browser opens", browser);
        // browse signs in on that page as the new user and returns the HTTP status, which must be
        // 200.
        assertEquals(200, AccountUi.browse(browser.getData(), "t11new", "secret1"));
        // Coming back from the other app is what makes the source screen reload its linked
        // accounts.
        AccountUi.backFromOtherApp(source);
        ListView accounts = (ListView) source.findViewById(R.id._intro_dropbox_accounts);
        assertTrue(d.runUntil(() -> accounts.getAdapter() != null && accounts.getAdapter().getCount() == 1, 20000));
        // Each linked account is listed as "name (email)".
        assertEquals("t11new (t11new@example.com)", accounts.getAdapter().getItem(0));
        // a tap on it, confirmed, unlinks it
        accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
        // The unlink takes effect only after its confirmation dialog is accepted.
        AccountUi.click(AccountUi.dialog(d, source.getString(R.string.c5_intro_dropbox_unlink_title), 10000), DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.runUntil(() -> accounts.getAdapter().getCount() == 0, 20000));
    }

    @Test
    public void aTakenUserNameIsRefusedWithTheServiceReason() {
        // The name is taken in the stub beforehand, so registering it again must fail.
        d.server.accounts.add("t11taken", "other1", "first@example.com");
        intro().findViewById(R.id._intro_register).performClick();
        FriendRegisterActivity form = d.runUntilScreen(FriendRegisterActivity.class, 20000);
        fillRegisterForm(form, "t11taken", "secret1", "second@example.com");

        AlertDialog error = AccountUi.dialog(d, "Error", 30000);
        assertNotNull(error);
        assertEquals("The user name t11taken is already taken.", AccountUi.message(error));
        // The refused registration leaves the first owner's password unchanged.
        assertEquals("other1", d.server.accounts.get("t11taken").password);
        // No one is signed in: the stored user name stays empty and the form stays open.
        assertEquals("", Preferences.Current().Secured().UserName());
        assertTrue(d.current instanceof FriendRegisterActivity);
    }

    @Test
    public void anInvitationCodeRegistersAFriendAccount() {
        d.server.accounts.add("t11host", "hostpw", "host@example.com");
        Accounts.Invite invite = new Accounts.Invite();
        invite.from = "t11host";
        invite.allowDownload = false;
        // The invite is stored under its code, which is what the user types in the password field.
        d.server.accounts.invites.put("T11CODE1", invite);

        LoginActivity login = loginScreen();
        login.findViewById(R.id._gotinvite).performClick();
        // The invite button puts "Invite" in the user name field, so the sign-in request carries a
        // code instead of a password.
        assertEquals("Invite", AccountUi.text(login.getWindow().getDecorView(), R.id._username));
        AccountUi.type(login.getWindow().getDecorView(), R.id._password, "T11CODE1");
        login.findViewById(R.id.sign_in_button).performClick();

        FriendRegisterActivity form = d.runUntilScreen(FriendRegisterActivity.class, 30000);
        assertNotNull(form);
        assertEquals("the invitation signs nobody in", "", Preferences.Current().Secured().UserName());
        fillRegisterForm(form, "t11friend", "friendpw", "friend@example.com");

        assertNotNull(d.runUntilScreen(TheWallActivity.class, 60000));
        Accounts.Account a = d.server.accounts.get("t11friend");
        assertNotNull(a);
        // The new account is linked to the host who sent the invite.
        assertEquals("t11host", a.friendOf);
        assertEquals("t11friend", Preferences.Current().Secured().UserName());
        // allowDownload on the invite reaches SecurityToken for the signed-in friend.
        assertFalse("the host did not allow downloads", SecurityToken.AllowDownload);
        // Using the invite removes it, so the code cannot register a second account.
        assertFalse(d.server.accounts.invites.containsKey("T11CODE1"));
    }

    @Test
    public void aFriendWhoseHostEndedTheFriendshipSendsNoFriendIdAfterTheTokenIsRenewed() {
        // First-run prompts are skipped so that sign-in leads straight to the wall.
        AccountUi.pastFirstRunPrompts();
        Accounts.Account friend = d.server.accounts.add("t11pal", "palpw1", "pal@example.com");
        friend.friendOf = "t11palhost";
        // The wall's library status check refuses an unknown token as before, and notes the token and the
        // FRIEND_ID headers of each request.
        List<String[]> checks = Collections.synchronizedList(new ArrayList<String[]>());
        // seg(0) is the token the request was sent with. A token the stub no longer knows gets
        // 401, which pushes the app to sign in again.
        d.server.route("/mobile/utility/GetScanStatus", r -> {
            // String.valueOf turns a missing header into "null"; a header that is present prints
            // as a list, such as "[t11palhost]".
            checks.add(new String[]{r.seg(0), String.valueOf(r.headers.get("FRIEND_ID"))});
            return d.server.accounts.userOf(r.seg(0)) == null ? Reply.status(401) : Reply.bare(new ScanStatus());
        });

        d.signInThroughScreens("t11pal", "palpw1");
        assertNotNull(d.runUntilScreen(TheWallActivity.class, 60000));
        String first = Preferences.Current().Secured().UserToken();
        assertTrue("the wall checks the library status", d.runUntil(() -> !checks.isEmpty(), 30000));

        // On the service the host ends the friendship and the friend's token expires; the app still holds it,
        // so its next check is refused, and it signs in again with the saved password and repeats the check.
        friend.friendOf = null;
        // Removing the token from the stub's private token map makes the app's saved token
        // unknown, so its next check gets 401.
        ReflectionHelpers.<Map<String, String>>getField(d.server.accounts, "_userTokens").remove(first);
        // The wait ends when any check carries a token other than the first one; renewed tests
        // exactly that.
        assertTrue("the app renews its token", d.runUntil(() -> renewed(checks, first), 30000));

        List<String> before = new ArrayList<>(), after = new ArrayList<>();
        synchronized (checks) {
            // Checks made with the first token go to before, and all others to after, so the
            // FRIEND_ID headers are compared across the renewal.
            for (String[] c : checks) (c[0].equals(first) ? before : after).add(c[1]);
        }
        assertEquals("the friend's requests carry the host's id", Collections.nCopies(before.size(), "[t11palhost]"), before);
        assertEquals("the requests after the renewal carry no FRIEND_ID", Collections.nCopies(after.size(), "null"), after);
    }

    /** Whether a check was made with a token other than the first one. */
    private static boolean renewed(List<String[]> checks, String first) {
        // The list is filled by the server's thread, and iterating a synchronizedList needs its
        // lock to avoid concurrent changes.
        synchronized (checks) {
            for (String[] c : checks) if (!c[0].equals(first)) return true;
        }
        return false;
    }

    /**
     * Waits for the wizard page, types value into its one text field unless value is null, then
     * presses Next.
     */
    private <T extends com.calrazo.homedj.ui.wizards.parts.WizardPartText1> T next(Class<T> step, String value) {
        T part = d.runUntilScreen(step, 20000);
        assertNotNull(step.getSimpleName(), part);
        if (value != null) AccountUi.type(part.getWindow().getDecorView(), R.id._wizard_part_text_1, value);
        part.findViewById(R.id._wizard_part_next).performClick();
        return part;
    }

    @Test
    public void forgottenPasswordIsMailedAfterTheSecurityAnswer() {
        Accounts.Account a = d.server.accounts.add("t11forgot", "oldpw1", "forgot@example.com");
        a.question = "First pet?";
        a.answer = "Rex";
        loginScreen().findViewById(R.id._forgotpassword).performClick();
        next(EnterUserNamePart.class, "t11forgot");
        next(EnterEmailPart.class, "forgot@example.com");
        EnterAnswerPart answer = d.runUntilScreen(EnterAnswerPart.class, 20000);
        assertNotNull(answer);
        assertEquals("First pet?", AccountUi.text(answer.getWindow().getDecorView(), R.id._wizard_part_caption));
        // The answer is typed as "rex" against the stored "Rex", so the test requires answers to
        // match regardless of case.
        next(EnterAnswerPart.class, "rex");

        SentPasswordConfirmation done = d.runUntilScreen(SentPasswordConfirmation.class, 20000);
        assertNotNull(done);
        assertEquals("Your password was sent to this email: forgot@example.com", AccountUi.text(done.getWindow().getDecorView(), R.id._wizard_part_caption));
        // A new password has replaced the old one on the server.
        assertFalse("oldpw1".equals(a.password));
        // The mail must contain the password now on the account.
        assertEquals("Your new password is " + a.password, AccountUi.lastMail(d, "forgot@example.com"));

        done.findViewById(R.id._wizard_part_next).performClick();
        assertNotNull("Sign In leads back to signing in", d.runUntilScreen(ActivitySelectSignInMethod.class, 20000));
    }

    @Test
    public void forgottenUserNameIsMailedToTheAddress() {
        d.server.accounts.add("t11who", "whopw1", "who@example.com");
        loginScreen().findViewById(R.id._forgotpassword).performClick();
        EnterUserNamePart first = d.runUntilScreen(EnterUserNamePart.class, 20000);
        // The link on the user-name page leads to the forgotten-user-name path, which asks only
        // for the email.
        first.findViewById(R.id._wizard_part_link).performClick();
        next(EnterEmailPart.class, "who@example.com");

        SentUserNameConfirmation done = d.runUntilScreen(SentUserNameConfirmation.class, 20000);
        assertNotNull(done);
        assertTrue(AccountUi.text(done.getWindow().getDecorView(), R.id._wizard_part_caption).contains("who@example.com"));
        assertEquals("Your user name is t11who", AccountUi.lastMail(d, "who@example.com"));
    }

    @Test
    public void recoveryFromSignInMailsANewPasswordAfterPinAndAnswer() {
        Accounts.Account a = d.server.accounts.add("t11pin", "oldpw1", "pin@example.com");
        a.question = "Favourite colour?";
        a.answer = "Green";
        // A user known on this device whose password is no longer stored, as after Sign Off.
        Preferences.Current().Secured().UserName("t11pin");
        // The PIN the recovery screen checks. Nothing in the code sets it; the test does, as the missing writer would.
        SecurityToken.SecPin = "4321";

        intro().findViewById(R.id._intro_sign_in).performClick();
        ActivitySecurityQuestionSetup q = d.runUntilScreen(ActivitySecurityQuestionSetup.class, 20000);
        assertNotNull("with a PIN, signing in opens the recovery", q);
        View v = q.getWindow().getDecorView();
        // Until the PIN is confirmed, the question is shown only as asterisks.
        assertTrue(d.runUntil(() -> "*****************".equals(AccountUi.text(v, R.id._ask)), 20000));

        AccountUi.type(v, R.id._question, "4321");
        View pin = q.findViewById(R.id._question);
        // Calling the focus listener with false acts like the user leaving the PIN field, which is
        // when the PIN is checked.
        pin.getOnFocusChangeListener().onFocusChange(pin, false);
        assertEquals("the right PIN shows the question", "Favourite colour?", AccountUi.text(v, R.id._ask));
        // Lower-case "green" against the stored "Green" also relies on answers matching regardless
        // of case.
        AccountUi.type(v, R.id._answer, "green");
        q.findViewById(R.id._save).performClick();

        // The save changes the password on the server, and the wait ends when it differs from
        // "oldpw1".
        assertTrue(d.runUntil(() -> !"oldpw1".equals(a.password), 20000));
        assertEquals("Your new password is " + a.password, AccountUi.lastMail(d, "pin@example.com"));
        assertTrue(d.runUntil(() -> "New Password sent to your email".equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void unknownUserNameIsReportedOnTheWizard() {
        loginScreen().findViewById(R.id._forgotpassword).performClick();
        EnterUserNamePart part = next(EnterUserNamePart.class, "t11nobody");
        // The error arrives after the server replies, so it is first waited for and then checked
        // for its text.
        assertTrue(d.runUntil(() -> AccountUi.error(part.getWindow().getDecorView(), R.id._wizard_part_text_1) != null, 20000));
        assertEquals("That User not found", AccountUi.error(part.getWindow().getDecorView(), R.id._wizard_part_text_1));
    }
}
