/*
 * First page of the forgot-password wizard: it asks for a user name and checks it with
 * WebApiSecurity.CheckUser. On OK the name is saved in ForgotPasswordModel and the email page
 * opens; NOTFOUND and FAILED show errors. The link clears the saved user name and goes straight to
 * the email page. Back returns to the main activity's login screen.
 */
package com.calrazo.homedj.ui.wizards.forgot_password;

import android.content.Intent;

import com.calrazo.Logger;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.api.WebApiSecurity;
import com.calrazo.homedj.ui.wizards.parts.WizardPartText1;

public class EnterUserNamePart extends WizardPartText1 {

    @Override
    protected boolean onBackClick() {
        // Uses the clear-top flag, so activities above an existing main activity in the task are
        // closed. The restart extra matches the one the password-sent page sets for Sign In.
        Intent myIntent = MyApp.GetMainActivity(this, "Login");
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtra("restart", true);
        this.startActivity(myIntent);
        return false;
    }

    @Override
    protected String onNextExecute() {
        String result = "";
        try {
            // Any exception, including a network failure, becomes FAILED instead of propagating.
            result = WebApiSecurity.CheckUser(this.Value) ? "OK" : "NOTFOUND";
        } catch (Throwable e) {
            Logger.Error.Write(e);
            result = "FAILED";
        }
        return result;
    }

    @Override
    protected void onNextCanceled() {

    }

    @Override
    protected void onNextComplete(String s) {
        // onNextExecute returns only OK, NOTFOUND or FAILED, so these three branches cover every
        // result.
        if ("OK".equals(s)) {
            ForgotPasswordModel.Current().UserName = this.Value;
            Intent myIntent = new Intent(this, EnterEmailPart.class);
            this.startActivity(myIntent);
        } else if ("NOTFOUND".equals(s)) {
            setError("That User not found");
        } else if ("FAILED".equals(s)) {
            setError("Error checking User Name.");
        }
    }

    @Override
    protected String onGetTitleText() {
        return "Forgot Password Wizard";
    }

    @Override
    protected String onGetButtonText() {
        return "Next";
    }

    @Override
    protected String onGetLinkText() {
        return "I do not remember";
    }

    @Override
    protected void onLinkClicked() {
        // An empty name marks the user name as unknown. The email page's OK result then opens the
        // user-name confirmation instead of staying put.
        ForgotPasswordModel.Current().UserName = "";
        Intent myIntent = new Intent(this, EnterEmailPart.class);
        this.startActivity(myIntent);
    }

    @Override
    protected String onGetText1Caption() {
        return "Muzecast UserName";
    }

    @Override
    protected String onGetCaption() {
        return "Enter UserName you want to recover password for";
    }

}
