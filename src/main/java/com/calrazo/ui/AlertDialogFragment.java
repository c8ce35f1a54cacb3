/*
 * Dialog fragment whose onCreateDialog returns the DialogFragment dialog unchanged, so it behaves
 * like a plain DialogFragment.
 */
package com.calrazo.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}
