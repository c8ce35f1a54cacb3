/*
 * The shared returning user signs in through J16Ui. The tests then check what reaches the stub
 * server's telemetry lists (interactions and errors), what the analytics tracker records as screen
 * views, what lands in the local error table, and what the ad area shows. Preferences persist
 * across the tests of the class, so each test turns on a switch only when it is off, and the test
 * that turns usage reporting off restores it in a finally block. Every server-side check starts
 * from a count taken before the action, so entries from earlier steps or tests never satisfy it.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.ViewGroup;

import com.calrazo.analytics.AnalyticsApplication;
import com.calrazo.homedj.ads.PlainAdProvider;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.ui.SettingsActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.LastFm;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Job 48: what the app reports in the background (interaction log, error reports, analytics) and its ads. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    /** The app keeps its session between the tests of a class (one process), so they share one user. */
    static final String USER = "j16telemetry";

    /**
     * Each test starts with media sources reporting 20000 ms and no preparation delay, so a chosen
     * song can play in the simulated player.
     */
    @Before
    public void mediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    @Test
    public void withInteractionLoggingOnTheServiceLearnsWhatTheUserDoes() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        TheWallActivity wall = ui.startReturningUser(USER);
        SettingsActivity settings = ui.openSettings(wall);
        // Clicking a preference toggles it, so the switch is clicked only when it is off; a click
        // on a switch that is already on would turn logging off.
        if (!Preferences.Current().EnableInteractionLogging()) J16Ui.clickPreference(settings, "EnableInteractionLogging");
        ui.back(wall);

        // The log's sender stops a moment after the queue runs dry; an entry made in that moment waits for
        // the next one (see the report), so the tap comes once the sender has stopped.
        ui.runUntil(() -> ReflectionHelpers.getStaticField(InteractionLogging.class, "_thread") == null, 10000);
        // Entries already on the server are skipped by starting the search at this count.
        int from = d.server.telemetry.interactions.size();
        wall.findViewById(R.id._header_left_button).performClick();
        String device = MyApp.GetDeviceId();
        // The match needs the screen, the operation and this device's id, so only the tap on the
        // left header button satisfies the wait.
        assertTrue("the tap on the menu button is logged", ui.runUntil(() -> logged(d, from, "TheWallActivity", "LeftButton_Click", device), 10000));
    }

    @Test
    public void withUsageStatisticsOffNothingIsLoggedOrCounted() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        TheWallActivity wall = ui.startReturningUser(USER);
        SettingsActivity settings = ui.openSettings(wall);
        if (!Preferences.Current().EnableInteractionLogging()) J16Ui.clickPreference(settings, "EnableInteractionLogging");
        // One click turns SendUsage off, because the finally block of this test leaves it on; the
        // next line asserts that it is off.
        J16Ui.clickPreference(settings, "SendUsage");
        assertTrue(!Preferences.Current().SendUsage());
        try {
            ui.back(wall);
            ui.runUntil(() -> ReflectionHelpers.getStaticField(InteractionLogging.class, "_thread") == null, 10000);
            int from = d.server.telemetry.interactions.size();
            List<String> views = screenViews(d);
            int viewsFrom = views.size();
            TracksActivity songs = ui.openSongs(wall);
            ui.openRowMenu(songs, 1);
            ui.clickPopupItem(1);
            ui.openDrawer(songs);
            // A hundred frames give any sender time to deliver whatever the song menu, the play
            // action and the drawer might have produced before the counts are compared.
            for (int i = 0; i < 100; i++) ui.frame();
            assertEquals("no interaction is logged", from, d.server.telemetry.interactions.size());
            assertEquals("no screen view is counted", viewsFrom, views.size());
        } finally {
            // Both the stored preference and GA.Disabled are reset, so tests that run later in
            // this process start with usage reporting on.
            android.preference.PreferenceManager.getDefaultSharedPreferences(d.app).edit().putBoolean("SendUsage", true).commit();
            com.calrazo.analytics.GA.Disabled = false;
        }
    }

    @Test
    public void anErrorInTheAppIsReportedAndKeptInTheErrorLog() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        SettingsActivity settings = ui.openSettings(ui.startReturningUser(USER));
        // Clicking toggles the preference, so scrobbling is clicked only when it is off.
        if (!Preferences.Current().EnableLastFmScrobbling()) J16Ui.clickPreference(settings, "EnableLastFmScrobbling");
        int from = d.server.telemetry.errors.size();
        J16Ui.clickPreference(settings, "LastFmCredentials");
        ((android.widget.EditText) J16Ui.latestDialog().findViewById(R.id.username)).setText(LastFm.USER);
        ((android.widget.EditText) J16Ui.latestDialog().findViewById(R.id.password)).setText("not-the-password");
        ui.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

        // The refused sign-in must show up under this exception type both in the server's error
        // reports and in the local error table.
        String type = "com.calrazo.ServiceModel.ForbiddenException";
        assertTrue("the refused sign-in is reported", ui.runUntil(() -> {
            // Only the reports added since from are copied before the loop, so the loop never
            // iterates the live list while it may still grow.
            for (JsonObject e : new ArrayList<>(d.server.telemetry.errors.subList(from, d.server.telemetry.errors.size())))
                if (type.equals(e.get("Type").getAsString()) && MyApp.GetDeviceId().equals(e.get("DeviceId").getAsString())) return true;
            return false;
        }, 15000));
        assertTrue("and kept in the error log", ui.runUntil(() -> errorLogHas(type), 5000));
    }

    @Test
    public void playingASongIsCountedInAnalytics() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        TracksActivity songs = ui.openSongs(ui.startReturningUser(USER));
        List<String> views = screenViews(d);
        ui.openRowMenu(songs, 1);
        assertTrue(ui.clickPopupItem(1));
        // The expected screen name is the action, then the package name with the [Free] edition
        // tag in parentheses.
        String view = "PlayTrack (" + d.app.getPackageName() + " [Free])";
        assertTrue(ui.runUntil(() -> views.contains(view), 10000));
    }

    @Test
    public void theFreeEditionShowsAnAdThatMovesOnWithTheMusic() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        TracksActivity songs = ui.openSongs(ui.startReturningUser(USER));
        ViewGroup area = (ViewGroup) songs.findViewById(R.id._ad_area);
        List<String> texts = new ArrayList<>();
        AppDriver.visibleTexts(area, texts);
        assertEquals("[Ad]", texts.toString());

        // The activity's private _ad field is read by reflection, so getNextCount can be compared
        // before and after a new song.
        PlainAdProvider ad = ReflectionHelpers.getField(songs, "_ad");
        assertNotNull(ad);
        int shown = ad.getNextCount();
        ui.openRowMenu(songs, 1);
        assertTrue(ui.clickPopupItem(1));
        assertTrue("a new song brings the next ad", ui.runUntil(() -> ad.getNextCount() > shown, 10000));
    }

    /**
     * The list is held by the tracker and grows as screens are recorded, so a test can keep it and
     * wait for a new entry.
     */
    static List<String> screenViews(AppDriver d) {
        return ((AnalyticsApplication) d.app).getDefaultTracker().getScreenViews();
    }

    /**
     * Copies the server list, then searches from index from, clamped with Math.min so a start past
     * the end gives an empty range instead of an exception; from 5 on a list of 3 entries searches
     * nothing.
     */
    static boolean logged(AppDriver d, int from, String context, String ops, String device) {
        List<JsonObject> all = new ArrayList<>(d.server.telemetry.interactions);
        for (JsonObject e : all.subList(Math.min(from, all.size()), all.size())) {
            if (context.equals(e.get("ContextName").getAsString()) && ops.equals(e.get("Ops").getAsString())
                && device.equals(e.get("DeviceId").getAsString())) return true;
        }
        return false;
    }

    /**
     * Counts the error table's rows of the given type through DB.Execute and returns true when
     * there is at least one.
     */
    static boolean errorLogHas(String type) {
        return DB.Execute("test", db -> {
            // The type is bound as a parameter instead of being put into the SQL, and
            // try-with-resources closes the cursor on every path.
            try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + DB.TABLE_ERRORS + " WHERE type_s = ?", new String[]{type})) {
                return c.moveToFirst() && c.getInt(0) > 0;
            }
        });
    }
}
