/*
 * Dialog fragment that returns its dialog with an unchecked cast to T.
 */
package com.calrazo.ui;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class MyDialogFragment<T> extends DialogFragment {

    public T getInnerDialog() {
        return (T)getDialog();
    }

    public void show(Context ctx, String tag) {
        // ctx must be a FragmentActivity; the fragment's tag is always "ProgressDialog".
        show(((FragmentActivity)ctx).getSupportFragmentManager(), "ProgressDialog");
    }
}
