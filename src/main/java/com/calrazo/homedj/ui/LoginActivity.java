/*
 * Shows a user-name/password form, checks it locally, runs the sign-in on a background AsyncTask,
 * and then opens either the friend-registration screen (for the user name "invite") or the main
 * activity. The static entry points set static flags before launching. The demo flag makes
 * onCreate fill in demo credentials and log in at once instead of wiring the buttons. mAuthTask is
 * non-null while a login runs and blocks a second one. The task reports back through one string:
 * empty means success, a leading "!" carries a SecurityException message shown on a field, and
 * anything else is shown as a toast.
 */
package com.calrazo.homedj.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrazo.Logger;
import com.calrazo.homedj.Model.AuthToken;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.ui.wizards.forgot_password.EnterUserNamePart;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

/**
 * A login screen that offers login via user name/password.
 */
public class LoginActivity extends ServiceBoundFragmentActivity {

    /**
     * Read by onBackClick; set only by show(), so signInAsDemo keeps whatever value the previous
     * launch left for the life of the process.
     */
    private static boolean _exitOnBack = true;

    /**
     * Resets the demo flag so an earlier signInAsDemo does not make this launch log in
     * automatically; CLEAR_TOP removes any activities above an existing LoginActivity in the task.
     */
    public static void show(Activity context, boolean exitOnBack) {
        _singInDemo = false;
        _exitOnBack = exitOnBack;
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivityForResult(intent, 0);
    }

    private static boolean _singInDemo = false;
    /**
     * Leaves _exitOnBack unchanged, unlike show().
     */
    public static void signInAsDemo(Activity context) {
        _singInDemo = true;
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivityForResult(intent, 0);
    }

    @Override
    protected boolean supportNavigation() {
        return false;
    }

    @Override
    protected boolean isLongBackSupported() {
        return false;
    }

    @Override
    protected boolean onBackClick() {
        // With _exitOnBack the whole app exits through MyApp.Exit and true is returned; otherwise
        // only this screen finishes and false is returned.
        InteractionLogging.Action(this, "OnBack", "Click");
        if (_exitOnBack) {
            MyApp.Exit(this, "Login", false);
            return true;
        } else {
            finish();
            return false;
        }
    }

    @Override
    protected int getContentId() {
        return R.layout.login_activity;
    }

    /**
     * Set when a login starts and cleared in onPostExecute and onCancelled; attemptLogin returns
     * early while it is non-null.
     */
    private UserLoginTask mAuthTask = null;

    // UI references.
    private EditText _usernameView;
    private EditText _passwordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When both a security PIN and a stored user name exist, the user is sent to
        // security-question setup and this activity finishes before any view lookups.
        if (!TextUtils.isEmpty(SecurityToken.SecPin) && !TextUtils.isEmpty(Preferences.Current().Secured().UserName())) {
            ActivitySecurityQuestionSetup.show(this, 1);
            finish();
            return;
        }
        // Set up the login form.
        _usernameView = (EditText) findViewById(R.id._username);
        // If the layout has no user-name field, the activity closes instead of failing on the
        // lookups below.
        if (_usernameView == null) {
            finish();
            return;
        }
        // mUserName is assigned only in attemptLogin, so here it still holds its initial value.
        _usernameView.setText(mUserName);
        ImageView bImage = (ImageView) findViewById(R.id._back_image_blured);
        bImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loginback));

        _passwordView = (EditText) findViewById(R.id._password);
        _passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Covers the keyboard Done action, the sign-in button's id as an action id, and
                // IME_NULL (a plain Enter key); returning true consumes the event.
                if (id == EditorInfo.IME_ACTION_DONE || id == R.id.sign_in_button || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        _usernameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Next or Enter on the user-name field only moves focus to the password field; it
                // never starts a login.
                if (id == EditorInfo.IME_ACTION_NEXT || id == R.id._password || id == EditorInfo.IME_NULL) {
                    _passwordView.requestFocus();
                    return true;
                }
                return false;
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

        // In demo mode the stored demo credentials are filled in and the login starts immediately.
        // The sign-in, invite and forgot-password controls get no click listeners in this branch.
        if (_singInDemo) {
            TextView userName = (TextView)findViewById(R.id._username);
            TextView password = (TextView)findViewById(R.id._password);
            userName.setText(Settings.GetDemoUser());
            password.setText(Settings.GetDemoPassword());
            attemptLogin();
        } else {
            findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            });

            // Puts "Invite" into the user-name field. The background task and onPostExecute
            // compare the name with "invite" case-insensitively and treat the password as an
            // invitation code.
            findViewById(R.id._gotinvite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InteractionLogging.Action(LoginActivity.this, "GotInvite", "Click");
                    findViewById(R.id._gotinvite).setVisibility(View.GONE);
                    findViewById(R.id._invitenote).setVisibility(View.VISIBLE);
                    _usernameView.setText("Invite");
                    _passwordView.setHint("Invitation Code");
                    _passwordView.requestFocus();
                }
            });

            findViewById(R.id._forgotpassword).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InteractionLogging.Action(LoginActivity.this, "ForgotPassword", "Click");
                    Intent intent = new Intent(LoginActivity.this, EnterUserNamePart.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * A snapshot of the form taken in attemptLogin, read later by the background thread and by
     * onPostExecute.
     */
    private String mUserName;
    private String mPassword;

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (password too short, missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        _usernameView.setError(null);
        _passwordView.setError(null);

        // Store values at the time of the login attempt.
        mUserName = _usernameView.getText().toString();
        mPassword = _passwordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Password rules: empty gives "required", and fewer than 4 characters gives "invalid". For
        // example, "abc" has length 3 and fails. The user name is checked afterwards, so when both
        // fields fail, focusView ends on the user-name field.
        if (TextUtils.isEmpty(mPassword)) {
            _passwordView.setError(getString(R.string.error_field_required));
            focusView = _passwordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            _passwordView.setError(getString(R.string.error_invalid_password));
            focusView = _passwordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(mUserName)) {
            _usernameView.setError(getString(R.string.error_field_required));
            focusView = _usernameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            // The status text is set before the progress view fades in, so the old message is
            // never shown.
            showProgress(true);

            // A new task is created for each attempt, because an AsyncTask instance can run only
            // once.
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before animating so the fade is seen. Their final
            // visibility is set only when each animation ends.
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // At the end of a fade-out the view becomes GONE, so the hidden view no longer
                    // takes layout space.
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {

        /**
         * Holds the UserToken from the login result when the user name is "invite". onPostExecute
         * passes it to the friend-registration screen.
         */
        private String _inviteId;

        @Override
        protected String doInBackground(Void... params) {
            // An empty result means success, and onPostExecute checks only for emptiness.
            String success = "";
            try {
                // The password is encoded with EncPassword before it is sent. If SecuredLogin
                // throws, the lines after it are skipped, so the queue is cleared only after a
                // login without an exception.
                AuthToken authToken = SecurityToken.SecuredLogin("LoginActivity", mUserName, SecurityToken.EncPassword(mPassword));
                if (mUserName.equalsIgnoreCase("invite"))
                    _inviteId = authToken.UserToken;
                if (NowPlayingQueue.Current() != null)
                    NowPlayingQueue.Current().clear();
            } catch (SecurityException exc) {
                // The "!" prefix tells onPostExecute to show the message as a field error rather
                // than a toast.
                success = "!" + exc.getMessage();
            } catch (Throwable t) {
                Logger.Error.Write(t);
                // A Throwable with an empty message falls back to its description, so it is never
                // treated as success in onPostExecute.
                success = TextUtils.isEmpty(t.getMessage()) ? t.toString() : t.getMessage();
            }
            return success;
        }

        @Override
        protected void onPostExecute(final String success) {
            // Cleared first so that the user can try again after any outcome.
            mAuthTask = null;

            // Stays true unless the next screen was started. If starting it throws, the stack
            // trace is printed and the form is shown again.
            boolean failed = true;

            if (TextUtils.isEmpty(success)) {
                try {
                    if (mUserName.equalsIgnoreCase("invite")) {
                        FriendRegisterActivity.show(LoginActivity.this, _inviteId);
                    } else {

                        // The main activity is started with CLEAR_TOP and a "restart" extra set to
                        // true, and then this screen finishes.
                        Intent intent = MyApp.GetMainActivity(LoginActivity.this, "Login");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("restart", true);
                        if (Logger.I.IsEnabled)
                            Logger.I.Write(this, "Handler", "Starting splansh screen.");
                        startActivity(intent);
                    }
                    failed = false;
                    finish();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else if (success.startsWith("!")) {
                if (mUserName.equalsIgnoreCase("invite")) {
                    _passwordView.setError(success.substring(1, success.length()));
                    _passwordView.requestFocus();
                } else {
                    _usernameView.setError(success.substring(1, success.length()));
                    _usernameView.requestFocus();
                }
            } else {
                // Errors other than security errors, such as a Throwable's description, appear as
                // a long toast.
                PopText.show(LoginActivity.this, success, Toast.LENGTH_LONG).show();
            }
            if (failed) {
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task also frees the guard and restores the form.
            mAuthTask = null;
            showProgress(false);
        }
    }
}
