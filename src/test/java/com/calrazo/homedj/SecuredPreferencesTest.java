/*
 * Checks that the secured user name and password in Preferences survive a reload, are not written
 * as plain text to the default shared-preferences XML, and read back empty when Preferences is
 * loaded with another device id. setUp saves the Preferences singleton and tearDown restores it.
 * This lets restart() drop and reload the singleton inside a test without leaving a changed one
 * for later tests.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.calrazo.homedj.Security.SecurityToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SecuredPreferencesTest {
    private Application app;
    private String deviceId;
    private Preferences before;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device id the app reports; passing it, or an altered copy, to Preferences.load
        // decides whether the stored values can be read back.
        deviceId = SecurityToken.GetDeviceInfo().DeviceID;
        before = Preferences._this;
    }

    @After
    public void tearDown() {
        Preferences._this = before;
    }

    /** A new process: Preferences is loaded again, as MuzecastApplication.onCreate does. */
    private Preferences restart(String device) {
        // With the singleton nulled, Current() can only return what this load sets up.
        Preferences._this = null;
        Preferences.load(app, device);
        return Preferences.Current();
    }

    @Test
    public void signInIsKeptAcrossRestartsAndNotStoredAsPlainText() throws Exception {
        restart(deviceId).Secured().UserName("alice.walker");
        Preferences.Current().Secured().Password("Tr0ub4dor&3");

        Preferences again = restart(deviceId);
        assertEquals("alice.walker", again.Secured().UserName());
        assertEquals("Tr0ub4dor&3", again.Secured().Password());

        // The default shared preferences live in the app data directory under shared_prefs, as
        // <name>.xml.
        File xml = new File(app.getDataDir(), "shared_prefs/" + PreferenceManager.getDefaultSharedPreferencesName(app) + ".xml");
        String stored = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // The file must hold string entries, so the values were written, just not in plain form.
        // The password is checked with &amp; because XML escapes the ampersand.
        assertTrue(stored, stored.contains("<string name="));
        assertFalse(stored, stored.contains("alice.walker"));
        assertFalse(stored, stored.contains("Tr0ub4dor&amp;3"));
        // The plain key names "user" and "password" must not appear either.
        assertFalse(stored, stored.contains("\"user\"") || stored.contains("\"password\""));
    }

    @Test
    public void anotherDeviceCannotReadTheStoredSignIn() {
        restart(deviceId).Secured().UserName("alice.walker");
        Preferences.Current().Secured().Password("Tr0ub4dor&3");

        // Loading with another device id yields empty strings for both values rather than an
        // error.
        Preferences other = restart(deviceId + "-copied");
        assertEquals("", other.Secured().UserName());
        assertEquals("", other.Secured().Password());
    }
}
