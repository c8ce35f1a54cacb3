/*
 * Wizard page that asks for the answer to the security question found by the email step, and shows
 * that question as its caption. onNextExecute stores the typed value in the shared
 * ForgotPasswordModel. It then calls WebApiSecurity.CheckAnswer with the user name, email,
 * question and answer, and maps the result to OK, NOTFOUND or FAILED. onNextComplete opens the
 * password-sent confirmation on OK and shows an error otherwise.
 */
package com.calrazo.homedj.ui.wizards.forgot_password;

import android.content.Intent;

import com.calrazo.Logger;
import com.calrazo.homedj.api.WebApiSecurity;
import com.calrazo.homedj.ui.wizards.parts.WizardPartText1;

public class EnterAnswerPart extends WizardPartText1 {

    @Override
    protected String onNextExecute() {
        String result = "";
        try {
            // Stored before the check, so the model holds the answer even when the call throws.
            ForgotPasswordModel.Current().Answer = Value;
            result = WebApiSecurity.CheckAnswer(ForgotPasswordModel.Current().UserName,
                    ForgotPasswordModel.Current().EMail,
                    ForgotPasswordModel.Current().Question,
                    ForgotPasswordModel.Current().Answer) ? "OK" : "NOTFOUND";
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
        if ("OK".equals(s)) {
            Intent myIntent = new Intent(this, SentPasswordConfirmation.class);
            startActivity(myIntent);
        } else if ("FAILED".equals(s)) {
            // FAILED comes only from an exception in onNextExecute; NOTFOUND gets the generic
            // message below.
            setError("Server error");
        } else {
            setError("Cannot validate answer");
        }
    }

    @Override
    protected String onGetTitleText() {
        return "Forgot Password Wizard";
    }

    @Override
    protected String onGetButtonText() {
        return "Get Password";
    }

    @Override
    protected String onGetLinkText() {
        return "I do not remember";
    }

    @Override
    protected void onLinkClicked() {
        Intent i = new Intent(this, ContactSupport.class);
        this.startActivity(i);
    }

    @Override
    protected String onGetText1Caption() {
        return "Answer";
    }

    @Override
    protected String onGetCaption() {
        return ForgotPasswordModel.Current().Question;
    }

}
