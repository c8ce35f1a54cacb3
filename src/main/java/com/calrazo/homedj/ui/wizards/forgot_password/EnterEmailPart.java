/*
 * Wizard page for the registration email. onNextExecute sends the typed email, together with the
 * user name already in ForgotPasswordModel, to WebApiSecurity.CheckUserEmail. It returns that
 * call's string, or FAILED on any exception. onNextComplete reads the string as a status. OK
 * records the email; NOTFOUND, FAILED and an empty value show errors. Any other value is taken as
 * the security question and leads to the answer page.
 */
package com.calrazo.homedj.ui.wizards.forgot_password;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.homedj.api.WebApiSecurity;
import com.calrazo.homedj.ui.wizards.parts.WizardPartText1;

public class EnterEmailPart extends WizardPartText1 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Switches the field to email input. If this throws, the page finishes instead of
            // showing the field.
            this._editView1.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } catch (Throwable e) {
            finish();
        }

    }

    @Override
    protected String onNextExecute() {
        String result = "";
        // Read before the call; it is empty when the user skipped the user-name step through its
        // link.
        String userName = ForgotPasswordModel.Current().UserName;
        try {
            result = WebApiSecurity.CheckUserEmail(userName, this.Value);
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
            ForgotPasswordModel.Current().EMail = this.Value;
            // Example: OK with an empty user name opens the user-name confirmation. With a known
            // user name, OK opens nothing and the page stays.
            if (TextUtils.isEmpty(ForgotPasswordModel.Current().UserName)) {
                Intent myIntent = new Intent(this, SentUserNameConfirmation.class);
                this.startActivity(myIntent);
            }
        } else if ("NOTFOUND".equals(s)) {
            setError("That EMail not found");
        } else if ("FAILED".equals(s)) {
            setError("Server Error.");
        } else {
            if (TextUtils.isEmpty(s)) {
                setError("Invalid User Name and/or EMail");
            } else {
                // Example: a returned question such as any non-empty text that is not a status is
                // saved as Question, and the answer page then shows it as its caption.
                ForgotPasswordModel.Current().EMail = this.Value;
                ForgotPasswordModel.Current().Question = s;
                Intent myIntent = new Intent(this, EnterAnswerPart.class);
                this.startActivity(myIntent);
            }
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
        // The same support page is reached from the user-name and answer pages.
        Intent i = new Intent(this, ContactSupport.class);
        this.startActivity(i);
    }

    @Override
    protected String onGetText1Caption() {
        return "Registration email";
    }

    @Override
    protected String onGetCaption() {
        return "Enter email you used to register with Muzecast";
    }

}
