/*
 * A dialog preference that shows the alert_prompt_box layout and fetches the current Preferences
 * in its constructor. It defines no bind or close handling of its own.
 */
package com.calrazo.homedj.ui.dialogs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.calrazo.homedj.Preferences;
import com.calrazo.homedjlib.R;

public class CustomIPPreference extends DialogPreference {

    private Preferences settings;

    public CustomIPPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.alert_prompt_box);
        settings = Preferences.Current();
    }
}
