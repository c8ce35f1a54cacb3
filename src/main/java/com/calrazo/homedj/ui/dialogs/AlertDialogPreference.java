/*
 * A dialog preference that adds nothing to its base class; confirm-style preferences such as
 * ClearReplayGainDialog extend it.
 */
package com.calrazo.homedj.ui.dialogs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class AlertDialogPreference extends DialogPreference {

    public AlertDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
