/*
 * Shown when the email step succeeds without a user name. The caption names the email in
 * ForgotPasswordModel, and Continue opens the user-name page again.
 */
package com.calrazo.homedj.ui.wizards.forgot_password;

import android.content.Intent;

import com.calrazo.homedj.ui.wizards.parts.WizardPartText1;

public class SentUserNameConfirmation extends WizardPartText1 {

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
    protected boolean onNextClick() {
        // A plain intent without flags, so the wizard pages already open stay on the back stack
        // below the new user-name page.
        Intent intent = new Intent(this, EnterUserNamePart.class);
        this.startActivity(intent);
        return false;
    }

    @Override
    protected String onGetTitleText() {
        return "Forgot Password Wizard";
    }

    @Override
    protected String onGetButtonText() {
        return "Continue";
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
        return "Your User Name was sent to this email: " + ForgotPasswordModel
                .Current().EMail;
    }
}
