/*
 * Opens the main activity after the device boots, tagged with a boot start reason, when the
 * auto-play-on-boot preference is enabled.
 */
package com.calrazo.homedj.domain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            // With the preference off, the broadcast is ignored entirely.
            if(!Preferences.Current().AutoPlayOnBoot()) return;
            MyApp.OpenMainActivity("Boot Completed", ctx, true, "com.calrazo.muzecast.start_reason.boot");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
