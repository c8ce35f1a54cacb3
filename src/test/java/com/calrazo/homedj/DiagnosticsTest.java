/*
 * Drives three diagnostic paths for one returning user. A song whose file the stub server reports
 * missing raises the error notification, and tapping it opens an error log that can be cleared
 * down to an empty errors table. With status LEDs enabled, the player's LED drawer opens the
 * thread list. The navigation drawer shows CONNECTED with the green LED. Playback runs on
 * Robolectric's ShadowMediaPlayer, and each test builds its own AppDriver and J16Ui.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.calrazo.homedj.Exceptions.TrackNotFoundException;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.ui.ErrorListActivity;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.ThreadListActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Job 47: the error log (from the error notification), the thread list (from the player's LEDs) and the connection LED. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /** The app keeps its session between the tests of a class (one process), so they share one user. */
    static final String USER = "j16diag";
    /**
     * Drawer item id that the LED test waits for at the drawer's second row before picking the
     * player.
     */
    static final int NAV_PLAYER = 2;

    @Test
    public void theErrorNotificationOpensTheErrorLogWhichCanBeCleared() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        // Gives every media source a 20,000 ms duration and no preparation delay, so playback can
        // start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        TracksActivity songs = ui.openSongs(ui.startReturningUser(USER));
        // openRowMenu returns the row's item, here the Track whose file is made unreadable next.
        Track song = (Track) ui.openRowMenu(songs, 1);
        // the home computer can no longer read the song's file
        d.server.library.missingFiles.add(song.id);
        NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The try/finally restores the file even if the wait times out, because the other tests of
        // this class share the same user and library.
        try {
            assertTrue(ui.clickPopupItem(1));
            // Clicking the popup item at position 1 plays the song, and its failure must post
            // notification 1967 within 20 seconds.
            assertTrue("the failed song raises the error notification", ui.runUntil(() -> shadowOf(nm).getNotification(1967) != null, 20000));
        } finally {
            d.server.library.missingFiles.remove(song.id);
        }
        ui.settle(1500, 10000);
        // Playback is stopped through the now-playing queue before the log is opened.
        com.calrazo.homedj.domain.NowPlayingQueue.Current().StopImpl();

        // Sending the notification's content intent does what a tap would do, which here launches
        // ErrorListActivity.
        shadowOf(nm).getNotification(1967).contentIntent.send();
        ErrorListActivity log = ui.runUntilScreen(ErrorListActivity.class, 10000);
        assertNotNull("tapping it opens the error log", log);
        assertTrue("which lists the errors", ui.runUntil(() -> !errorTexts(log).isEmpty(), 10000));
        // The log lists the exception by its fully qualified class name, so the rows are compared
        // with TrackNotFoundException's getName().
        assertTrue(errorTexts(log).toString(), errorTexts(log).contains(TrackNotFoundException.class.getName()));

        // Title-menu item 9999 is the action whose result the next checks prove: the log finishes
        // and the errors table holds 0 rows.
        assertTrue(ui.pickFromTitleMenu(log, 9999));
        assertTrue("clearing it closes the log", ui.runUntil(log::isFinishing, 10000));
        assertEquals(0, errorRows());
    }

    @Test
    public void thePlayersLedDrawerListsTheAppsThreads() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        TheWallActivity wall = ui.startReturningUser(USER);
        // the user shows the player's status LEDs (its "Configure this screen" panel)
        Preferences.Current().PlayerScreen_ShowLED(true, true);
        TracksActivity songs = ui.openSongs(wall);
        ui.openRowMenu(songs, 1);
        assertTrue(ui.clickPopupItem(1));
        ui.openDrawer(songs);
        // Waits until the drawer's second row carries NAV_PLAYER, which comes after the song
        // started just before.
        ui.runUntil(() -> ((android.widget.ListView) songs.findViewById(R.id.left_drawer)).getAdapter().getItemId(1) == NAV_PLAYER, 10000);
        ui.pickDrawerItem(songs, NAV_PLAYER);
        PlayerActivityNew player = ui.runUntilScreen(PlayerActivityNew.class, 10000);
        assertNotNull(player);

        SlidingDrawer leds = (SlidingDrawer) player.findViewById(R.id._player_led_drawer);
        assertTrue(ui.runUntil(() -> leds.isShown(), 10000));
        leds.open();
        View count = player.findViewById(R.id._drawer_thread_count);
        // Waits for the thread count text before clicking, so the click lands on the filled view
        // that opens ThreadListActivity.
        assertTrue(ui.runUntil(() -> ((TextView) count).getText().toString().startsWith("Thread Count"), 10000));
        count.performClick();
        ThreadListActivity threads = ui.runUntilScreen(ThreadListActivity.class, 10000);
        assertNotNull(threads);
        List<String> names = new ArrayList<>();
        // Clears names on every poll so that a partly rendered list is not mixed with an earlier
        // read; polling stops once any text is visible.
        ui.runUntil(() -> { names.clear(); AppDriver.visibleTexts(threads.findViewById(R.id._base_listview), names); return !names.isEmpty(); }, 5000);
        assertTrue("the artwork fetchers are among them: " + names, names.contains("Fetch Artwork"));
    }

    @Test
    public void theDrawersLedShowsTheConnectionToTheHomeComputer() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        TheWallActivity wall = ui.startReturningUser(USER);
        TextView title = (TextView) wall.findViewById(R.id._nav_title_line_1);
        ImageView led = (ImageView) wall.findViewById(R.id._connection_status_img);

        ui.openDrawer(wall);
        assertTrue(ui.runUntil(() -> "CONNECTED".equals(title.getText().toString()), 10000));
        // Robolectric's drawable shadow records the resource it was created from, so the test can
        // compare it with led_green_img.
        assertEquals(R.drawable.led_green_img, shadowOf(led.getDrawable()).getCreatedFromResId());
    }

    /**
     * Collects every visible text in the log's list view, in the order that visibleTexts walks it.
     */
    static List<String> errorTexts(ErrorListActivity log) {
        List<String> out = new ArrayList<>();
        AppDriver.visibleTexts(log.findViewById(R.id._base_listview), out);
        return out;
    }

    /**
     * Counts the rows of the errors table directly through DB.Execute. An empty cursor yields 0,
     * and try-with-resources closes the cursor before the count is returned.
     */
    static int errorRows() {
        return DB.Execute("test", db -> {
            try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + DB.TABLE_ERRORS, null)) {
                return c.moveToFirst() ? c.getInt(0) : 0;
            }
        });
    }
}
