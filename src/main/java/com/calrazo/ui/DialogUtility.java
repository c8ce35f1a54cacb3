/*
 * Helpers that build dialogs in the platform device-default dialog theme and show a message with a
 * single button. Both builders wrap the caller's context in a ContextThemeWrapper, so the dialog
 * takes that theme whatever the activity theme is. showSimpleMessageWithOK uses the builder, adds
 * an Ok button and can report the dismissal to a listener.
 */
package com.calrazo.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

public class DialogUtility {

    /**
     * Return an AlertDialog.Builder whose context uses the device default dialog theme.
     * @param context Android Context
     * @return AlertDialog.Builder instance using the device default dialog theme.
     */
    @SuppressLint("InlinedApi")
    public static AlertDialog.Builder getDialogBuilder(Context context) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog);
        return new AlertDialog.Builder( ctw );
    }

    /**
     * Applies the same theming as getDialogBuilder to a ProgressDialog; AppFragmentActivity builds
     * its shared progress dialog here.
     */
    @SuppressLint("InlinedApi")
    public static ProgressDialog getProgressDialog(Context context) {
      ContextThemeWrapper ctw = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog);
      return new ProgressDialog(ctw);
  }

    public static void showSimpleMessageWithOK(Context context, String title, String msg) {
        // Passes a null listener, so Ok only dismisses the dialog.
        showSimpleMessageWithOK(context, title, msg, null);
    }
    public static void showSimpleMessageWithOK(Context context, String title, String msg, final DialogInterface.OnDismissListener onDismiss) {
        AlertDialog.Builder alert = getDialogBuilder(context);
        alert.setTitle(title);
        alert.setMessage(msg);
        // The listener runs only from the Ok click, after dismiss. Closing the dialog with back or
        // an outside tap does not call it, because it is never registered as the dialog's own
        // dismiss listener.
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onDismiss != null) {
                    onDismiss.onDismiss(dialog);
                }
            }
        });
        alert.show();
    }
}
