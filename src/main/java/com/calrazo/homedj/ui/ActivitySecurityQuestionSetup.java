/*
 * Lets a signed-in user set a security question, answer it to recover a forgotten password, or
 * change the password, using one of three modes that show() stores in a static field before
 * launching. onCreate fills in the layout for the mode. For the two question modes it also starts
 * a background lookup that asks AuthService whether a question exists or fetches the encrypted
 * question text. save(), submit() or changePassword() validates the form, copies it into the
 * _password, _question and _answer fields, and runs a SaveTask that packs them into a
 * PasswordQuestion, turns it into JSON with Gson, encrypts it and sends it. SaveTask treats an
 * empty reply as success and navigates away, shows any other reply to the user, and uses _task so
 * that only one request runs at a time.
 */
package com.calrazo.homedj.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calrazo.Base64;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.Model.PasswordQuestion;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.wcf.AuthService;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

/**
 * Its overrides turn off navigation and long-press back, supply the layout id and clear the stored
 * PIN on back.
 */
public class ActivitySecurityQuestionSetup extends ServiceBoundFragmentActivity {
    /**
     * Mode values passed to show(); onCreate, the lookup task, the button handler and SaveTask all
     * switch on them.
     */
    public static final int CREATE_QUESTION = 0;
    public static final int ASK_QUESTION = 1;
    public static final int CHANGE_PWD = 2;
    /**
     * Static, so every instance shares it and show() must set it before the intent starts; an
     * instance the system recreates reads whatever mode was last passed to show().
     */
    private static int _mode;

    /**
     * Non-null while a SaveTask is running; save(), submit() and changePassword() return early
     * while it is set, and onPostExecute and onCancelled clear it.
     */
    private SaveTask _task;
    private TextView v_password;
    private TextView v_question;
    private TextView v_answer;
    private TextView v_ask;
    private Button v_save;
    private View v_status_form;
    private View v_entry_form;
    private TextView v_mode;
    private TextView v_new_password;
    private TextView v_new_password_confirm;
    private TextView v_title;
    /**
     * Trimmed form values captured at validation time for SaveTask to read. Their meaning depends
     * on the mode: in CHANGE_PWD _question holds the new password and _answer its confirmation,
     * and in ASK_QUESTION _password holds the entered PIN and _question the decrypted question
     * text.
     */
    private String _password;
    private String _question;
    private String _answer;

    /**
     * Starts the activity for a result with request code 0; FLAG_ACTIVITY_CLEAR_TOP removes any
     * activities stacked above an existing instance of this activity.
     */
    public static void show(Activity context, int mode) {
        _mode = mode;
        Intent intent = new Intent(context, ActivitySecurityQuestionSetup.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivityForResult(intent, 0);
    }

    @Override
    protected boolean supportNavigation() {
        return false;
    }

    @Override
    protected int getContentId() {
        return R.layout.activity_security_question_setup;
    }

    @Override
    protected boolean isLongBackSupported() {
        return false;
    }

    @Override
    protected boolean onBackClick() {
        // Drops the PIN held in SecurityToken.SecPin, which the ASK_QUESTION focus listener
        // compares the entered PIN against, then defers to the base back handling.
        SecurityToken.SecPin = null;
        return super.onBackClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            v_mode = (TextView) findViewById(R.id._mode_note);
            v_status_form = findViewById(R.id._status_form);
            v_entry_form = findViewById(R.id._entry_form);
            v_save = (Button) findViewById(R.id._save);
            v_title = (TextView) findViewById(R.id._register_title);
            // CHANGE_PWD shows the _c_p group with old, new and confirm fields, and every other
            // mode shows the _q_a group. v_question, v_answer and v_ask are bound only in the else
            // branch, so they stay null in CHANGE_PWD, and the code below checks the mode before
            // touching them.
            if (_mode == ActivitySecurityQuestionSetup.CHANGE_PWD) {
                findViewById(R.id._c_p).setVisibility(View.VISIBLE);
                findViewById(R.id._q_a).setVisibility(View.GONE);

                v_password = (TextView) findViewById(R.id._old_password);
                v_new_password = (TextView) findViewById(R.id._new_password);
                v_new_password_confirm = (TextView) findViewById(R.id._new_password_confirm);
            } else {
                findViewById(R.id._c_p).setVisibility(View.GONE);
                findViewById(R.id._q_a).setVisibility(View.VISIBLE);

                v_password = (TextView) findViewById(R.id._password);
                v_question = (TextView) findViewById(R.id._question);
                v_answer = (TextView) findViewById(R.id._answer);
                v_ask = (TextView) findViewById(R.id._ask);
            }
            InteractionLogging.ActivityCreate(this, "Mode: " + _mode);

            switch (_mode) {
                case CREATE_QUESTION: {
                    v_title.setText("SECURITY QUESTION SETUP");
                    v_password.setVisibility(View.VISIBLE);
                    v_question.setVisibility(View.VISIBLE);
                    v_ask.setVisibility(View.GONE);

                    v_save.setText("Save");

                    // Moves focus to the question field on Enter (IME_NULL), on Next, or on an
                    // action id equal to the _password view id; other actions fall through to the
                    // default handling.
                    v_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                            if (id == EditorInfo.IME_NULL || id == R.id._password || id == EditorInfo.IME_ACTION_NEXT) {
                                v_question.requestFocus();
                                return true;
                            }
                            return false;
                        }
                    });

                    v_question.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                            if (id == EditorInfo.IME_NULL || id == R.id._answer || id == EditorInfo.IME_ACTION_NEXT) {
                                v_answer.requestFocus();
                                return true;
                            }
                            return false;
                        }
                    });
                    break;
                }
                // The password field is hidden, and the question field is reused as a numeric PIN
                // entry. Submit stays disabled until the focus listener below accepts the PIN.
                case ASK_QUESTION: {
                    v_title.setText("FORGOT PASSWORD");
                    v_password.setVisibility(View.GONE);
                    v_question.setVisibility(View.VISIBLE);
                    v_question.setHint("Authorization PIN");
                    v_ask.setVisibility(View.VISIBLE);

                    // Gives the keyboard action the id R.id._save, which the answer-field listener
                    // below treats as a submit action.
                    v_answer.setImeActionLabel("Submit", R.id._save);

                    v_save.setText("Submit");
                    v_save.setEnabled(false);
                    v_question.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Runs when the PIN field gains or loses focus, but acts only on losing it,
                    // and only after the lookup task has filled _question. An empty PIN, or one
                    // not equal to SecurityToken.SecPin, sets an error and disables Submit. A
                    // matching PIN reveals the question in v_ask, locks the PIN field and enables
                    // Submit. Once the field is disabled, both checks fail, so later focus changes
                    // take the else branch again.
                    v_question.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            if (TextUtils.isEmpty(_question))
                                return;
                            if (!b) {
                                v_question.setError(null);
                                String pin = v_question.getText().toString().trim();
                                if (v_question.isEnabled() && TextUtils.isEmpty(pin)) {
                                    v_question.setError(getString(R.string.error_field_required));
                                    v_save.setEnabled(false);
                                    InteractionLogging.Action(ActivitySecurityQuestionSetup.this, "Question", "FocusChanged", "Field Required");
                                } else if (v_question.isEnabled() && !pin.equals(SecurityToken.SecPin)) {
                                    v_question.setError("Invalid PIN");
                                    v_save.setEnabled(false);
                                    InteractionLogging.Action(ActivitySecurityQuestionSetup.this, "Question", "FocusChanged", "Invalid PIN");
                                } else {
                                    v_ask.setText(_question);
                                    v_question.setEnabled(false);
                                    v_save.setEnabled(true);
                                    InteractionLogging.Action(ActivitySecurityQuestionSetup.this, "Question", "FocusChanged", _question);
                                }
                            }
                        }
                    });
                    break;
                }
                case CHANGE_PWD: {
                    // Keyboard actions chain old password to new password to confirmation, and the
                    // confirmation's action submits through changePassword().
                    v_title.setText("CHANGE PASSWORD");
                    v_save.setText("Change");
                    v_mode.setText(R.string.str_change_password_hint);

                    v_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                            if (id == EditorInfo.IME_NULL || id == R.id._new_password || id == EditorInfo.IME_ACTION_NEXT) {
                                v_new_password.requestFocus();
                                InteractionLogging.Action(ActivitySecurityQuestionSetup.this, "Password", "EditorAction");
                                return true;
                            }
                            return false;
                        }
                    });

                    v_new_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                            if (id == EditorInfo.IME_NULL || id == R.id._new_password_confirm || id == EditorInfo.IME_ACTION_NEXT) {
                                v_new_password_confirm.requestFocus();
                                InteractionLogging.Action(ActivitySecurityQuestionSetup.this, "NewPassword", "EditorAction");
                                return true;
                            }
                            return false;
                        }
                    });

                    v_new_password_confirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                            // Accepts Enter, Next or the _save id, so pressing Next on the last
                            // field submits the form instead of moving focus.
                            if (id == EditorInfo.IME_NULL || id == R.id._save || id == EditorInfo.IME_ACTION_NEXT) {
                                changePassword();
                                InteractionLogging.Action(ActivitySecurityQuestionSetup.this, "NewPasswordConfirm", "EditorAction");
                                return true;
                            }
                            return false;
                        }
                    });
                    break;
                }
                default: {
                    break;
                }
            }

            // The answer field exists only in the question modes. Its action runs save() or
            // submit() for the matching mode, and returns true for the accepted action ids even
            // when the mode matches neither case.
            if (_mode != CHANGE_PWD) {
                v_answer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                        InteractionLogging.Action(ActivitySecurityQuestionSetup.this, "Answer", "EditorAction", "Mode: " + _mode);
                        if (id == EditorInfo.IME_NULL || id == R.id._save || id == EditorInfo.IME_ACTION_NEXT) {
                            switch (_mode) {
                                case CREATE_QUESTION:
                                    save();
                                    break;
                                case ASK_QUESTION:
                                    submit();
                                    break;
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
            // The single button dispatches on the mode, so the same view means Save, Submit or
            // Change.
            v_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InteractionLogging.Action(ActivitySecurityQuestionSetup.this, "Save", "Click", "Mode: " + _mode);
                    switch (_mode) {
                        case CREATE_QUESTION:
                            save();
                            break;
                        case ASK_QUESTION:
                            submit();
                            break;
                        case CHANGE_PWD:
                            changePassword();
                            break;
                    }
                }
            });

            // One-off lookup run at creation for the question modes. For CREATE_QUESTION, DoWork
            // returns "exists" or "not" from HasQuestion for the stored user name. For
            // ASK_QUESTION it returns the server's question string. Any exception is logged and
            // becomes "failed", and the client is disposed in finally whether or not the call
            // succeeded.
            final LongTask<String, String, String> task = new LongTask<String, String, String>("") {
                @Override
                protected String DoWork(String... strings) throws Throwable {
                    AuthService client = null;
                    try {
                        client = new AuthService(15000);
                        switch (_mode) {
                            case CREATE_QUESTION:
                                String username = Preferences.Current().Secured().UserName();
                                if (client.HasQuestion(username))
                                    return "exists";
                                return "not";
                            case ASK_QUESTION:
                                username = Preferences.Current().Secured().UserName();
                                // The user name is UTF-8 encoded and passed through
                                // Enc.strong().encryptAsBase64 before it is sent, unlike the plain
                                // name given to HasQuestion.
                                String u = Enc.strong().encryptAsBase64(username.getBytes("UTF-8"));
                                return client.GetQuestion(u);
                        }
                        // Reached for any mode without a case above, including CHANGE_PWD,
                        // although the task is not started in that mode.
                        return "failed";
                    } catch (Throwable e) {
                        Logger.Error.Write(e);
                        return "failed";
                    } finally {
                        if (client != null)
                            client.dispose();
                    }
                }

                @Override
                protected void Completed(String result) {
                    InteractionLogging.Action(ActivitySecurityQuestionSetup.this, "SaveTask", "Completed", "Mode: " + _mode, "Result: " + result);
                    try {
                        switch (_mode) {
                            case CREATE_QUESTION:
                                // Without the security status the form cannot say whether a
                                // question will be replaced, so the activity closes; otherwise the
                                // hint tells the user whether a question already exists.
                                if (result.equals("failed")) {
                                    PopText.show(ActivitySecurityQuestionSetup.this, "Failed to get security status", Toast.LENGTH_LONG);
                                    finish();
                                } else {
                                    if (result.equals("exists"))
                                        v_mode.setText(R.string.str_seq_q_exists);
                                    else
                                        v_mode.setText(R.string.str_what_is_sec_q);
                                }
                                break;
                            case ASK_QUESTION:
                                if (result.equals("failed")) {
                                    PopText.show(ActivitySecurityQuestionSetup.this, "Failed to get question", Toast.LENGTH_LONG);
                                    finish();
                                } else {
                                    // An empty reply means the server returned no question for
                                    // this user.
                                    if (result.length() == 0) {
                                        PopText.show(ActivitySecurityQuestionSetup.this, "Question not found", Toast.LENGTH_LONG);
                                        finish();
                                    }
                                }
                                // The reply is Base64-decoded and decrypted with Enc.light() into
                                // _question, while v_ask shows only a mask. The PIN focus listener
                                // copies the real text into v_ask once the PIN matches.
                                _question = new String(Enc.light().decrypt(Base64.decode(result.getBytes())));
                                v_ask.setText("*****************");
                                v_mode.setText(R.string.str_seq_q_reset_hint);
                                break;
                        }
                    } catch (Throwable e) {
                        InteractionLogging.Action(ActivitySecurityQuestionSetup.this, "SaveTask", "Failed", e.getMessage());
                        PopText.show(ActivitySecurityQuestionSetup.this, e.getMessage(), Toast.LENGTH_LONG);
                        finish();
                    }
                    showProgress(false);
                }
            };
            // CHANGE_PWD needs no server state before input, so the overlay and lookup are skipped
            // and the form is ready at once.
            if (_mode != CHANGE_PWD) {
                showProgress(true);
                task.Start();
            }
        } catch (Throwable e) {
            // Any failure while binding views or listeners is logged and closes the activity,
            // because later handlers assume those fields are set.
            Logger.Error.Write(e);
            finish();
        }
    }

    public void changePassword() {
        // Only one request may run at a time; taps while a SaveTask is pending are ignored.
        if (_task != null) {
            return;
        }

        // Reset errors.
        v_password.setError(null);
        v_new_password.setError(null);
        v_new_password_confirm.setError(null);

        _password = v_password.getText().toString().trim();
        // _question and _answer are reused here for the new password and its confirmation, and
        // SaveTask reads them with that meaning in CHANGE_PWD.
        _question = v_new_password.getText().toString().trim();
        _answer = v_new_password_confirm.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Checks stop at the first failure, in this order: old password required, new password
        // required, new password at least 6 characters, confirmation equal to the new password.
        // For example, a new password of "abc12" (5 characters) sets error_invalid_password on the
        // new field and focuses it without contacting the server.
        if (TextUtils.isEmpty(_password)) {
            v_password.setError(getString(R.string.error_field_required));
            focusView = v_password;
            cancel = true;
        } else if (TextUtils.isEmpty(_question)) {
            v_new_password.setError(getString(R.string.error_field_required));
            focusView = v_new_password;
            cancel = true;
        } else if (_question.length() < 6) {
            v_new_password.setError(getString(R.string.error_invalid_password));
            focusView = v_new_password;
            cancel = true;
        } else if (!_question.equals(_answer)) {
            v_new_password_confirm.setError(getString(R.string.error_password_mismatch));
            focusView = v_new_password_confirm;
            cancel = true;
        }

        // focusView is set in every branch that sets cancel, so it is non-null here.
        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            _task = new SaveTask();
            _task.execute((Void) null);
        }
    }

    public void submit() {
        // Runs only when no task is pending and Submit is enabled, which happens only after the
        // PIN focus listener has accepted the PIN.
        if (_task != null) {
            return;
        }
        // This check also guards the keyboard path, because the answer field's action calls
        // submit() whether or not the PIN has been accepted.
        if (!v_save.isEnabled())
            return;

        // Reset errors.
        v_answer.setError(null);
        v_question.setError(null);

        // Store values at the time of the question attempt.
        _answer = v_answer.getText().toString().trim();
        // The PIN is kept in _password. SaveTask sends it as field e, without the separate
        // encryption that CREATE_QUESTION applies to the password.
        _password = v_question.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Only the answer is checked here; the PIN was checked by the focus listener, and
        // _question already holds the decrypted question from the lookup.
        if (TextUtils.isEmpty(_answer)) {
            v_answer.setError(getString(R.string.error_field_required));
            focusView = v_answer;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            _task = new SaveTask();
            _task.execute((Void) null);
        }
    }

    public void save() {
        if (_task != null) {
            return;
        }

        // Reset errors.
        v_password.setError(null);
        v_question.setError(null);
        v_answer.setError(null);

        // Store values at the time of the question attempt.
        _password = v_password.getText().toString().trim();
        _question = v_question.getText().toString().trim();
        _answer = v_answer.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Checks stop at the first failure: password required, question required and at least 4
        // characters, answer required and at least 4 characters. For example, the question "Pet"
        // (3 characters) shows the too-short message, and focus moves to the question field.
        if (TextUtils.isEmpty(_password)) {
            v_password.setError(getString(R.string.error_field_required));
            focusView = v_password;
            cancel = true;
        } else if (TextUtils.isEmpty(_question)) {
            v_question.setError(getString(R.string.error_field_required));
            focusView = v_question;
            cancel = true;
        } else if (_question.length() < 4) {
            v_question.setError("Question is too short. At least 4 characters");
            focusView = v_question;
            cancel = true;
        } else if (TextUtils.isEmpty(_answer)) {
            v_answer.setError(getString(R.string.error_field_required));
            focusView = v_answer;
            cancel = true;
        } else if (_answer.length() < 4) {
            v_answer.setError("Answer is too short. At least 4 characters");
            focusView = v_answer;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            _task = new SaveTask();
            _task.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the entry form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Cross-fades the status overlay and the entry form over the platform's
        // config_shortAnimTime. Any failure is logged and closes the activity.
        try {
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                // Both views are made visible before fading so the fade can be seen. Each end
                // listener then sets the final state: with show true the status form ends VISIBLE
                // and the entry form GONE, and with show false the reverse.
                v_status_form.setVisibility(View.VISIBLE);
                v_status_form.animate()
                        .setDuration(shortAnimTime)
                        .alpha(show ? 1 : 0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                v_status_form.setVisibility(show ? View.VISIBLE
                                        : View.GONE);
                            }
                        });

                v_entry_form.setVisibility(View.VISIBLE);
                v_entry_form.animate()
                        .setDuration(shortAnimTime)
                        .alpha(show ? 0 : 1)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                v_entry_form.setVisibility(show ? View.GONE
                                        : View.VISIBLE);
                            }
                        });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                v_status_form.setVisibility(show ? View.VISIBLE : View.GONE);
                v_entry_form.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch (Throwable e) {
            Logger.Error.Write(e);
            finish();
        }
    }

    /**
     * Sends the security question, password recovery or password change
     * request to the auth service, depending on the current mode.
     */
    public class SaveTask extends AsyncTask<Void, Void, String> {

        /**
         * Builds a PasswordQuestion for the stored user name. In CHANGE_PWD, q is the old password
         * and a the new one. Otherwise a is the answer, q the question and e the password or PIN,
         * and only the CREATE_QUESTION password is separately encrypted. The object is turned into
         * JSON with Gson, passed through Enc.strong().encryptAsBase64 and sent to the mode's
         * AuthService call, and the reply string is returned as is.
         */
        @Override
        protected String doInBackground(Void... params) {
            AuthService client = null;
            try {
                client = new AuthService(15000);
                PasswordQuestion o = new PasswordQuestion();
                o.u = Preferences.Current().Secured().UserName();
                if (_mode == CHANGE_PWD) {
                    o.q = _password;
                    o.a = _question;
                } else {
                    o.a = _answer;
                    o.q = _question;
                    o.e = _password;
                    if (_mode == CREATE_QUESTION)
                        o.e = Enc.strong().encryptAsBase64(_password.getBytes("UTF-8"));
                }
                String jsonString = new Gson().toJson(o);
                String str = Enc.strong().encryptAsBase64(jsonString.getBytes("UTF-8"));
                String result;
                switch (_mode) {
                    case CREATE_QUESTION:
                        result = client.SetQuestion(str);
                        return result;
                    case ASK_QUESTION:
                        result = client.RecoverPassword(str);
                        return result;
                    case CHANGE_PWD:
                        result = client.ChangePassword(str);
                        return result;
                }
                // Reached only for a mode outside the three constants; onPostExecute then shows
                // this text as an error.
                return "Invalid mode";
            } catch (SecurityException e) {
                return "DENIED";
            } catch (Throwable e) {
                Logger.Error.Write(e);
                return "FAILED";
            } finally {
                // The client is disposed whether the call succeeded, failed or returned early.
                if (client != null)
                    client.dispose();
            }
        }

        /**
         * Clears _task first so a new attempt can start. An empty or null reply means success:
         * CREATE_QUESTION opens TheWallActivity, and ASK_QUESTION returns to the main activity as
         * a new task with the stack cleared. Any other reply is shown as a toast.
         */
        @Override
        protected void onPostExecute(String success) {
            _task = null;
            try {

                InteractionLogging.Action(ActivitySecurityQuestionSetup.this, "SaveTask", "onPostExecute", "Mode: " + _mode, "Success: " + success);
                boolean animate = true;
                if (TextUtils.isEmpty(success)) {
                    try {
                        switch (_mode) {
                            case CREATE_QUESTION:
                                PopText.show(ActivitySecurityQuestionSetup.this, "Security question is saved", Toast.LENGTH_LONG);
                                TheWallActivity.Open(ActivitySecurityQuestionSetup.this, "CREATE_QUESTION");
                                break;
                            case ASK_QUESTION:
                                PopText.show(ActivitySecurityQuestionSetup.this, "New Password sent to your email", Toast.LENGTH_LONG);
                                Intent myIntent = MyApp.GetMainActivity(ActivitySecurityQuestionSetup.this, "Question Setup");
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(myIntent);
                                break;
                            case CHANGE_PWD:
                                // Clears the stored user name, password and auth token so the user
                                // must sign in with the new password. It then sends a pause
                                // through EventBus.MediaButtonEvents() and returns to the main
                                // activity with the stack cleared.
                                Preferences.Current().Secured().UserName("");
                                Preferences.Current().Secured().Password("");
                                Preferences.Current().Secured().setAuthToken(null);

                                EventBus.MediaButtonEvents().pause("ChangePwd", true);

                                PopText.show(ActivitySecurityQuestionSetup.this, "Password was changed. Please sign in with new password", Toast.LENGTH_LONG);
                                myIntent = MyApp.GetMainActivity(ActivitySecurityQuestionSetup.this, "Password Change");
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(myIntent);
                                break;
                        }
                        // animate is cleared so the overlay is not faded back in on a finishing
                        // activity. If navigation throws, the stack trace is printed, finish() is
                        // skipped and the overlay is faded out, so the form can be used again.
                        animate = false;
                        finish();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    if (success.equals("DENIED"))
                        PopText.show(ActivitySecurityQuestionSetup.this, "Access is denied", Toast.LENGTH_LONG);
                    else if (success.equals("FAILED")) {
                        PopText.show(ActivitySecurityQuestionSetup.this, "Operation failed. Please try again.", Toast.LENGTH_LONG);
                    } else {
                        // In ASK_QUESTION the server's message is also set as an error on the
                        // answer field, so it stays visible after the toast.
                        if (_mode == ASK_QUESTION) {
                            v_answer.setError(success);
                        }
                        PopText.show(ActivitySecurityQuestionSetup.this, success, Toast.LENGTH_LONG);
                    }
                }
                if (animate)
                    showProgress(false);
            } catch (Throwable e) {
                // Any failure while handling the result is logged, and the form is restored
                // instead of closing the activity.
                Logger.Error.Write(e);
                showProgress(false);
            }
        }

        /**
         * Clears _task and restores the form so another attempt can be made after a cancelled
         * request.
         */
        @Override
        protected void onCancelled() {
            InteractionLogging.Action(ActivitySecurityQuestionSetup.this, "SaveTask", "Canceled");
            _task = null;
            showProgress(false);
        }
    }
}
