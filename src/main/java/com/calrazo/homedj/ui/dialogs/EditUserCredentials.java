/*
 * A preference dialog for last.fm credentials. When the view is bound, it fills in the stored user
 * name and shows a logged-in summary if a session key is also stored. On OK, a LongTask
 * authenticates with the entered user name and password. The result is then sorted into three
 * cases: a generic failure, denied credentials, or a session key. The key is stored or cleared,
 * the summary is updated, and the change listener is notified in every case.
 */
package com.calrazo.homedj.ui.dialogs;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.calrazo.LongTask;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.lastfm.WebApiLastFmService;
import com.calrazo.homedjlib.R;

public class EditUserCredentials extends DialogPreference {

    private EditText mUsername;
    private EditText mPassword;

    /**
     * Copies of the entered text, taken on the UI thread, so the background task does not touch
     * the EditText views.
     */
    private String _userName;
    private String _pwd;

    private Preferences settings;

    public EditUserCredentials(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.edit_user_credentials);
        settings = Preferences.Current();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mUsername = (EditText) view.findViewById(R.id.username);
        mPassword = (EditText) view.findViewById(R.id.password);

        String userName = settings.LastFmUserName();
        String sessionKey = settings.LastFmSessionKey();

        mUsername.setText(userName);

        // The logged-in summary needs both a name and a session key; a name alone leaves the
        // summary unchanged.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(sessionKey)) {
            setSummary(String.format(getContext().getResources().getString(R.string.logged_in_as), userName));
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            _userName = mUsername.getText().toString();
            _pwd = mPassword.getText().toString();

            LongTask<String, String, String> task = new LongTask<String, String, String>(getContext(), "Authenticating to last.fm") {
                @Override
                protected String DoWork(String... params) throws Throwable {
                    WebApiLastFmService service = null;

                    // The service is disposed in finally, so it is released even when Authenticate
                    // throws.
                    try {
                        service = new WebApiLastFmService();
                        return service.Authenticate(_userName, _pwd);
                    } finally {
                        if (service != null) {
                            service.dispose();
                        }
                    }
                }

                @Override
                protected void Completed(String result) {
                    // A null result or "ERROR" counts as a generic failure. The session key is
                    // cleared, and the listener still receives the result, which may be null.
                    if ((result == null) || result.equals("ERROR")) {
                        setSummary("Failed to authenticate. Please try again.");
                        settings.LastFmSessionKey(null);
                        callChangeListener(result);
                        return;
                    }

                    // "DENIED" means bad credentials; as in the generic failure case, the stored
                    // key is cleared.
                    if (result.equals("DENIED")) {
                        setSummary("Invalid User Name or Password.");
                        settings.LastFmSessionKey(null);
                        callChangeListener(result);
                        return;
                    }

                    // Any other value is taken as the session key. The user name is saved only
                    // here, so a failed attempt keeps the previous name.
                    settings.LastFmSessionKey(result);
                    settings.LastFmUserName(_userName);
                    setSummary(String.format(EditUserCredentials.this.getContext().getResources().getString(R.string.logged_in_as), _userName));
                    callChangeListener(result);
                }
            };
            task.Start();
        }
    }

}
