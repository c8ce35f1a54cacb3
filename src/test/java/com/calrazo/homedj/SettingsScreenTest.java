/*
 * Opens the settings screen from the wall through J16Ui as a returning user and checks what its
 * preferences do. A toggled setting is kept and is uploaded as device prefs when Settings is left.
 * Clearing ReplayGain empties the local table and calls the server. Removing the home computer's
 * songs depends on whether the account's computer is connected. A Last.fm sign-in stores a session
 * key, and the CustomIP prompt stores nothing. The stub server's telemetry, accounts and Last.fm
 * state are set or read directly to arrange and verify each case.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.Preference;
import android.widget.EditText;

import com.calrazo.homedj.Model.ReplayGain;
import com.calrazo.homedj.ui.SettingsActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Accounts;
import com.calrazo.stubs.server.LastFm;
import com.calrazo.stubs.server.Telemetry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 44: the settings screen, from the navigation drawer, and what its preferences do. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /** The app keeps its session between the tests of a class (one process), so they share one user. */
    static final String USER = "j16settings";

    @Test
    public void aChangedSettingIsKeptAndUploadedWhenSettingsIsLeft() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        TheWallActivity wall = ui.startReturningUser(USER);

        SettingsActivity settings = ui.openSettings(wall);
        assertNotNull(settings);

        // The test flips whatever value is current, so it does not depend on the value left by
        // earlier tests in the shared session.
        boolean before = Preferences.Current().PauseOnScreenOff();
        J16Ui.clickPreference(settings, "PauseOnScreenOff");
        assertEquals("the new value is kept", !before, Preferences.Current().PauseOnScreenOff());
        ui.back(wall);
        String device = MyApp.GetDeviceId();
        // The upload happens asynchronously; the wait passes once this device's prefs reach the
        // stub telemetry with the flipped value.
        assertTrue("leaving Settings uploads the settings", ui.runUntil(() -> {
            Telemetry.DevicePrefs p = d.server.telemetry.devicePrefs.get(device);
            return p != null && p.prefs.has("PauseOnScreenOff") && p.prefs.get("PauseOnScreenOff").getAsBoolean() == !before;
        }, 10000));
        // The upload is filed under the signed-in user.
        assertEquals(USER, d.server.telemetry.devicePrefs.get(device).user);
    }

    @Test
    public void clearingReplayGainRemovesItHereAndOnTheServer() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        TheWallActivity wall = ui.startReturningUser(USER);
        // the gain of a song played before, as the device keeps it
        com.calrazo.homedj.Model.Track played = new com.calrazo.homedj.Model.Track();
        // Takes the first library track's id, so the library must hold at least one track.
        played.id = d.server.library.tracks.get(0).id;
        ReplayGain gain = new ReplayGain();
        gain.c = true; gain.g = -6.5f; gain.m = 0.8f;
        played.setReplayGain(gain);
        // setReplayGain has written one row to the local table, which assumes the table was empty
        // before.
        assertEquals(1, replayGainRows());

        SettingsActivity settings = ui.openSettings(wall);
        J16Ui.clickPreference(settings, "ClearReplayGain");
        // Confirming must do three things, checked below: show the toast, leave 0 local rows and
        // send a ClearReplayGain request.
        ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ui.runUntil(() -> ShadowToast.showedToast("ReplayGain data removed."), 10000));
        assertEquals(0, replayGainRows());
        assertTrue(d.server.requests.stream().anyMatch(r -> r.startsWith("GET /mobile/track/ClearReplayGain/")));
    }

    @Test
    public void homeComputerSongsAreRemovedOnlyOnceTheComputerIsGone() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        SettingsActivity settings = ui.openSettings(ui.startReturningUser(USER));
        Accounts.Account account = d.server.accounts.get(USER);
        // Set before the click; the finally restores true so later tests in the process see a
        // connected computer.
        account.homeServerConnected = true;
        try {
            J16Ui.clickPreference(settings, "UnregisterHomeComputer");
            ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            // While the computer is connected, removal is refused.
            assertTrue(ui.runUntil(() -> ShadowToast.showedToast("Cannot remove. Active computer detected"), 10000));

            account.homeServerConnected = false;
            J16Ui.clickPreference(settings, "UnregisterHomeComputer");
            ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            // Once the computer is disconnected, the first removal is accepted.
            assertTrue(ui.runUntil(() -> ShadowToast.showedToast("Songs will be removed in a few moments"), 10000));

            // A second removal reports that the songs are already removed.
            J16Ui.clickPreference(settings, "UnregisterHomeComputer");
            ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertTrue(ui.runUntil(() -> ShadowToast.showedToast("Already removed"), 10000));
        } finally {
            account.homeServerConnected = true;
        }
    }

    @Test
    public void theLastFmAccountSignsInAndKeepsItsSession() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        SettingsActivity settings = ui.openSettings(ui.startReturningUser(USER));
        // Clicks only when scrobbling is off, so scrobbling ends up on whatever state was left
        // before.
        if (!Preferences.Current().EnableLastFmScrobbling()) J16Ui.clickPreference(settings, "EnableLastFmScrobbling");

        Preference account = signInToLastFm(ui, settings, LastFm.USER, "wrong");
        // A wrong password shows an error in the account summary and leaves the session key empty.
        assertTrue(ui.runUntil(() -> "Invalid User Name or Password.".equals(String.valueOf(account.getSummary())), 10000));
        assertEquals("", Preferences.Current().LastFmSessionKey());

        signInToLastFm(ui, settings, LastFm.USER, LastFm.PASSWORD);
        assertTrue(ui.runUntil(() -> ("Logged in as " + LastFm.USER).equals(String.valueOf(account.getSummary())), 10000));
        String key = Preferences.Current().LastFmSessionKey();
        // The stored key must map to the user in the stub Last.fm sessions, which ties it to the
        // server's sign-in.
        assertEquals(LastFm.USER, d.server.lastFm.sessions.get(key));
        assertEquals(LastFm.USER, Preferences.Current().LastFmUserName());
    }

    @Test
    public void theHomeComputerAddressIsOnlyAPromptThatKeepsNothing() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        SettingsActivity settings = ui.openSettings(ui.startReturningUser(USER));
        J16Ui.clickPreference(settings, "CustomIP");
        android.app.Dialog dialog = J16Ui.latestDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id._alert_prompt_text)).setText("192.168.1.20");
        ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After confirming, the dialog is closed and the preferences hold no CustomIP key.
        assertTrue(!dialog.isShowing());
        assertTrue(!Preferences.Current().getAll().containsKey("CustomIP"));
    }

    private static Preference signInToLastFm(J16Ui ui, SettingsActivity settings, String user, String password) {
        // clickPreference returns the clicked preference, whose summary later shows the sign-in
        // result; the dialog it opens is fetched as the latest dialog.
        Preference account = J16Ui.clickPreference(settings, "LastFmCredentials");
        android.app.Dialog dialog = J16Ui.latestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ui.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        return account;
    }

    static int replayGainRows() {
        return DB.Execute("test", db -> {
            // Counts the rows of the ReplayGain table, giving 0 if the cursor has no first row;
            // try-with-resources closes the cursor.
            try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + DB.TABLE_REPLAYGAIN, null)) {
                return c.moveToFirst() ? c.getInt(0) : 0;
            }
        });
    }
}
