/*
 * Lets an account pick where its music comes from. The home computer button shows help text, and
 * the Dropbox button fetches an authorization URL from the server and opens it with a VIEW intent.
 * Every resume reloads the linked Dropbox accounts into the list. Tapping a listed account asks
 * whether to unlink it and then reloads the list, so the screen follows the server's accounts.
 * Continue restarts the main activity with a restart extra, and Back leaves the app.
 */
package com.calrazo.homedj.ui.intro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calrazo.LongTask;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.api.WebApiAuthDropbox;
import com.calrazo.homedj.api.WebApiDropbox;
import com.calrazo.homedj.api.WebApiSettings;
import com.calrazo.homedj.api.models.DropboxRegistration;
import com.calrazo.homedj.ui.dialogs.HelpDialog;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;
import com.calrazo.ui.PopText;

/**
 * Shown when the account has no media source yet: music can come from the home computer, with the
 * streaming server installed there, or from a linked Dropbox account. Continue starts the app
 * again, which checks the sources once more.
 */
public class ActivitySelectMediaSource extends Activity {

    private ListView _accounts;
    /**
     * Starts empty so item lookups have an array before the first load returns; its order matches
     * the names shown in the list.
     */
    private DropboxRegistration[] _registrations = new DropboxRegistration[0];

    public static void show(Activity fromActivity) {
        Intent intent = new Intent(fromActivity, ActivitySelectMediaSource.class);
        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_select_media_source);

        _accounts = (ListView) findViewById(R.id._intro_dropbox_accounts);
        _accounts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes _registrations because the list's names were built from it in
                // the same order.
                confirmUnlink(_registrations[position]);
            }
        });

        findViewById(R.id._intro_home_computer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionLogging.Action(ActivitySelectMediaSource.this, "HomeComputer", "Click");
                HelpDialog.show(ActivitySelectMediaSource.this, getString(R.string.c5_intro_home_computer));
            }
        });
        findViewById(R.id._intro_dropbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionLogging.Action(ActivitySelectMediaSource.this, "Dropbox", "Click");
                openDropboxAuthorization();
            }
        });
        findViewById(R.id._intro_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionLogging.Action(ActivitySelectMediaSource.this, "Continue", "Click");
                Intent intent = MyApp.GetMainActivity(ActivitySelectMediaSource.this, "SelectMediaSource");
                // CLEAR_TOP brings an existing main activity back by closing those above it, and
                // finish also removes this screen so Back cannot return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("restart", true);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the browser may have linked an account.
        loadAccounts();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The splash screen is gone, so back leaves the app, as Later does on the splash warning.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the default Back handling does not also run.
            MyApp.Exit(this, "SelectMediaSource", false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void openDropboxAuthorization() {
        new LongTask<String, String, String>(this, getString(R.string.str_loading_please_wait)) {
            @Override
            protected String DoWork(String... params) throws Throwable {
                return WebApiSettings.GetDropboxAuthorizationUrl();
            }

            @Override
            protected void Completed(String url) {
                // For a null or empty URL a toast is shown instead of opening anything.
                if (TextUtils.isEmpty(url)) {
                    PopText.show(ActivitySelectMediaSource.this, R.string.c5_intro_dropbox_unavailable, Toast.LENGTH_LONG).show();
                } else {
                    // Opens the URL with ACTION_VIEW; when the user returns, onResume reloads the
                    // accounts.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        }.Start();
    }

    private void loadAccounts() {
        new LongTask<String, String, DropboxRegistration[]>(this, getString(R.string.str_loading_please_wait)) {
            @Override
            protected DropboxRegistration[] DoWork(String... params) throws Throwable {
                // Any error while listing becomes null, which Completed treats as no accounts.
                try {
                    return WebApiDropbox.GetAccountList();
                } catch (Throwable t) {
                    return null;
                }
            }

            @Override
            protected void Completed(DropboxRegistration[] result) {
                // A null result becomes an empty array, which leaves the list empty and hides its
                // title.
                _registrations = result != null ? result : new DropboxRegistration[0];
                String[] names = new String[_registrations.length];
                for (int i = 0; i < names.length; i++) {
                    DropboxRegistration r = _registrations[i];
                    // A registration with an empty e shows n alone; otherwise e is added in
                    // brackets, so n "Music" and e "work" show as "Music (work)".
                    names[i] = TextUtils.isEmpty(r.e) ? r.n : r.n + " (" + r.e + ")";
                }
                _accounts.setAdapter(new ArrayAdapter<String>(ActivitySelectMediaSource.this,
                        android.R.layout.simple_list_item_1, names));
                // The title is shown only when at least one account is listed.
                findViewById(R.id._intro_dropbox_accounts_title).setVisibility(names.length > 0 ? View.VISIBLE : View.GONE);
            }
        }.Start();
    }

    private void confirmUnlink(final DropboxRegistration registration) {
        DialogUtility.getDialogBuilder(this)
                .setTitle(R.string.c5_intro_dropbox_unlink_title)
                .setMessage(registration.n)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InteractionLogging.Action(ActivitySelectMediaSource.this, "DropboxUnlink", "Click");
                        new LongTask<String, String, Boolean>(ActivitySelectMediaSource.this, getString(R.string.str_loading_please_wait)) {
                            @Override
                            protected Boolean DoWork(String... params) throws Throwable {
                                // params[0] is the registration id passed to Start below.
                                return WebApiAuthDropbox.revoke(params[0]);
                            }

                            @Override
                            protected void Completed(Boolean result) {
                                if (!result)
                                    PopText.show(ActivitySelectMediaSource.this, R.string.c5_intro_dropbox_unlink_failed, Toast.LENGTH_LONG).show();
                                // The list is reloaded whether or not the revoke succeeded, so it
                                // matches the server either way.
                                loadAccounts();
                            }
                        }.Start(registration.id);
                    }
                })
                .setNegativeButton(R.string.str_no, null)
                .show();
    }
}
