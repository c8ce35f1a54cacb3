/*
 * Shown as the last page of the forgot-password wizard when the user cannot supply the recovery
 * details. It displays a fixed message pointing to support and an Exit button. The execute hook
 * returns null, and the completion and link hooks are empty.
 */
package com.calrazo.homedj.ui.wizards.forgot_password;

import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.ui.wizards.parts.WizardPartText1;

public class ContactSupport extends WizardPartText1 {
    @Override
    protected boolean onNextClick() {
        // Leaves the wizard through MyApp.Exit. It returns false, as the two confirmation pages
        // also do from onNextClick.
        MyApp.Exit(this, "ExitWizard", false);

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
        return "Exit";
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
        return null;
    }

    @Override
    protected String onGetCaption() {
        // The caption carries the whole message; no text-field caption or link text is given.
        return "Correct email and correct answer to a question are required to recover your " +
                "password. If you do not remember this information, please contact Muzecast " +
                "Support at: support@mailhost.example";
    }
}
