/*
 * Confirmation page shown after a correct answer. Its caption names the email stored in
 * ForgotPasswordModel. Its Sign In button returns to the main activity's login screen, and its
 * execute and link hooks do nothing.
 */
package com.calrazo.homedj.ui.wizards.forgot_password;

import android.content.Intent;

import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.ui.wizards.parts.WizardPartText1;

public class SentPasswordConfirmation extends WizardPartText1 {

    @Override
    protected boolean onNextClick() {
        // Same intent as Back on the user-name page: the clear-top flag closes activities above an
        // existing main activity, and the restart extra is set.
        Intent myIntent = MyApp.GetMainActivity(this, "Login");
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtra("restart", true);
        this.startActivity(myIntent);
        return false;
    }

    @Override
    protected String onNextExecute() {
        return null;
    }

    @Override
    protected void onNextCanceled() {

    }

    @Override
    protected void onNextComplete(String s) {

    }

    @Override
    protected String onGetTitleText() {
        return "Forgot Password Wizard";
    }

    @Override
    protected String onGetButtonText() {
        return "Sign In";
    }

    @Override
    protected String onGetLinkText() {
        return null;
    }

    @Override
    protected void onLinkClicked() {

    }

    @Override
    protected String onGetText1Caption() {
        return "";
    }

    @Override
    protected String onGetCaption() {
        // The email was saved by the email step before this page could open.
        return "Your password was sent to this email: " + ForgotPasswordModel.Current().EMail;
    }

}
