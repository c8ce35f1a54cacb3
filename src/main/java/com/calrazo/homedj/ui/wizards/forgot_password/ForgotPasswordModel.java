/*
 * Holds the values gathered across the wizard pages in one static instance that every page reads
 * and writes through Current.
 */
package com.calrazo.homedj.ui.wizards.forgot_password;

public class ForgotPasswordModel {
    private static ForgotPasswordModel _self = new ForgotPasswordModel();

    public static ForgotPasswordModel Current() {
        return _self;
    }

    public String UserName;
    public String EMail;
    public String Question;
    public String Answer;
}
