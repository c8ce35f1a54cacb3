/*
 * Builds the settings screen from the preferences XML and watches the shared preferences only
 * while the screen is resumed. Any change sets _changed, and onPause then sends the preferences to
 * the server once and clears the flag.
 */
package com.calrazo.homedj.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.analytics.GA;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedjlib.R;

/**
 * The settings screen over the default shared preferences. Preferences copies WiFiOnly and
 * SendUsage into static flags only when it loads, so a change of those two is copied here; any
 * change is sent to the server once the screen is left.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private boolean _changed;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // These keys must exist in R.xml.preferences, since findPreference returns null for an
        // unknown key and the call would then fail.
        findPreference("Invite").setIntent(new Intent(this, InviteActivity.class));
        findPreference("SecurityQuestion").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivitySecurityQuestionSetup.show(SettingsActivity.this, 0);
                return true;
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so only changes made while this screen is
        // in front mark it changed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (_changed) {
            // Cleared before saving, so a later pause with no new change sends nothing.
            _changed = false;
            Preferences.Current().SaveToServer();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        _changed = true;
        if ("WiFiOnly".equals(key)) {
            WCFClient.WiFiOnly = Preferences.Current().IsWiFiStreamingOnly();
        } else if ("SendUsage".equals(key)) {
            // Inverted: SendUsage true sets GA.Disabled to false.
            GA.Disabled = !Preferences.Current().SendUsage();
        }
    }
}
