/*
 * Shows three buttons, each of which logs its click through InteractionLogging, opens the matching
 * screen and then finishes this activity. Because of that, pressing back from the chosen screen
 * does not return here. show() only starts this activity, and the calling activity stays in the
 * back stack unless it finishes itself.
 */
package com.calrazo.homedj.ui.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.ui.LoginActivity;
import com.calrazo.homedj.ui.FriendRegisterActivity;
import com.calrazo.homedjlib.R;

/**
 * First screen for a user who is not signed in: sign in, try the demo account, or create an
 * account. The chosen screen replaces this one.
 */
public class ActivitySelectSignInMethod extends Activity {

    /**
     * Starts this activity from the caller with no extras; onCreate reads none.
     */
    public static void show(Activity fromActivity) {
        Intent intent = new Intent(fromActivity, ActivitySelectSignInMethod.class);
        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_select_sign_in_method);

        // All three listeners follow one pattern. Each view id must exist in
        // intro_select_sign_in_method, or findViewById returns null and setting the listener
        // throws.
        findViewById(R.id._intro_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionLogging.Action(ActivitySelectSignInMethod.this, "SignIn", "Click");
                LoginActivity.show(ActivitySelectSignInMethod.this, false);
                finish();
            }
        });
        findViewById(R.id._intro_demo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionLogging.Action(ActivitySelectSignInMethod.this, "Demo", "Click");
                LoginActivity.signInAsDemo(ActivitySelectSignInMethod.this);
                finish();
            }
        });
        findViewById(R.id._intro_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InteractionLogging.Action(ActivitySelectSignInMethod.this, "Register", "Click");
                // The literal "NEW" is handed over unchanged; what it means is up to
                // FriendRegisterActivity.
                FriendRegisterActivity.show(ActivitySelectSignInMethod.this, "NEW");
                finish();
            }
        });
    }
}
