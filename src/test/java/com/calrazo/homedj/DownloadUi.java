/*
 * Helpers the download tests call to act on the app as a user and a device would, and to read back
 * the app's state. A test usually begins with start, which sets the network and the first-run
 * settings before signing in. Screen steps then go from nav or open to row, openRowMenu and
 * choose; each finds views by the list and popup ids and runs the main looper so the screen
 * settles between steps. services must be called to bring ActivityManager's list of running
 * services in step with the driver's service map before the app looks at it. The checks read the
 * app's database (queue, pinnedBytes, pinned) and the stub server's library and request log
 * (track, assertHasServerBytes, requestsSince).
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Library;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the download tests (j15) do on the device: the user's gestures on the app's screens (row and title
 * menus, the drawer, Back), the network and services as Android has them, and looks at the app's state.
 */
final class DownloadUi {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private DownloadUi() { }

    /**
     * Starts the app as a returning user of this device on Wi-Fi or mobile data: signed in before, terms accepted, this
     * version's notes seen and the security question set; runs it to the wall.
     */
    static com.calrazo.homedj.ui.TheWallActivity start(AppDriver d, String user, boolean wifi) {
        // The network is set before sign-in, so its type is in place from the app's first step.
        network(d.app, wifi);
        // All three settings must be stored through Preferences.Current() before startSignedIn
        // runs, so that the first-run screens are skipped.
        Preferences.Current().TermsAccepted();
        Preferences.Current().UpdateShowWhatIsNew();
        Preferences.Current().ShouldNotifyAboutSecurityQuestion(false);
        // Every user started through this helper signs in with the same password.
        com.calrazo.homedj.ui.TheWallActivity w = d.startSignedIn(user, "pw");
        // a later start in the same process may still open the wall again after it first shows
        d.settle(2000, 20000);
        return w;
    }

    /**
     * Keeps Android's view of the app's services in step with the driver, as a device would: a service
     * the app stopped (stopService) is destroyed, and ActivityManager's running services are those started
     * and not stopped. Call before the app looks (getRunningServices) and after it may have stopped one.
     */
    static void services(AppDriver d) {
        // Drains Robolectric's queue of stopped-service intents one at a time, until it returns
        // null.
        Intent stopped;
        while ((stopped = shadowOf(d.app).getNextStoppedService()) != null) {
            // Iterates over a copy of the keys because the loop removes entries, and removing
            // through the live key set would throw ConcurrentModificationException.
            for (Class<?> c : new ArrayList<>(d.services.keySet())) {
                // The map is keyed by Class and the intent carries a ComponentName, so the two are
                // matched by their fully qualified class name.
                if (c.getName().equals(stopped.getComponent().getClassName())) {
                    // remove returns the controller, so destroy runs onDestroy on the service that
                    // was just dropped; a stopped intent whose class is not in the map is ignored.
                    d.services.remove(c).destroy();
                }
            }
        }
        // The list is built from scratch on each call and replaces whatever an earlier call
        // stored.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : d.services.entrySet()) {
            // A service that called stopSelf stays in the map but is left out of the list; it is
            // not destroyed here.
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) continue;
            ActivityManager.RunningServiceInfo i = new ActivityManager.RunningServiceInfo();
            i.service = new ComponentName(d.app, e.getKey());
            running.add(i);
        }
        // After this, getRunningServices on the app's ActivityManager returns exactly these
        // entries.
        shadowOf((ActivityManager) d.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * The settings store the app reads (Preferences keeps the one of the process's first start; under
     * Robolectric each test has its own Application, so the default store of a later test is another one).
     */
    static SharedPreferences prefs() {
        // Reflection reads the private _self field of the current Preferences. If that field is
        // renamed, the first call throws a RuntimeException.
        try {
            java.lang.reflect.Field f = Preferences.class.getDeclaredField("_self");
            f.setAccessible(true);
            return (SharedPreferences) f.get(Preferences.Current());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Makes Wi-Fi (or mobile data) the device's active, connected network. */
    static void network(Context app, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the type differs between the two choices; subtype 0, available and CONNECTED are
        // the same for both.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(ni);
    }

    /** The row of the screen's list that shows the text (scrolled into view), or null. */
    static View row(Activity a, String text) {
        // Returns null while the screen has no list or no adapter yet, so callers can poll this
        // with runUntil.
        AbsListView list = (AbsListView) a.findViewById(R.id._base_listview);
        if (list == null || list.getAdapter() == null) return null;
        // A row already laid out is returned without scrolling the list.
        View r = attachedRow(list, text);
        if (r != null) return r;
        Adapter ad = list.getAdapter();
        // Otherwise each adapter position is rendered off screen to find the one that holds the
        // text. The first match wins, so when two rows have the same text the lower position is
        // used.
        for (int i = 0; i < ad.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            AppDriver.visibleTexts(ad.getView(i, null, list), texts);
            if (texts.contains(text)) {
                // setSelection scrolls to the row, and 100 ms of looper time lets layout attach
                // it. The search among the children is then repeated, and it can still return
                // null.
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return attachedRow(list, text);
            }
        }
        return null;
    }

    /**
     * Looks only at the children currently laid out, in child order; the first match wins.
     */
    private static View attachedRow(AbsListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            AppDriver.visibleTexts(r, texts);
            if (texts.contains(text)) return r;
        }
        return null;
    }

    /** The texts of the popup menu that is showing. */
    static List<String> popupTexts(Activity a) {
        List<String> out = new ArrayList<>();
        // Expects the popup list to be in the layout. Every adapter item is cast to PopupMenuItem.
        ListView popup = (ListView) a.findViewById(R.id._popupmenuitems);
        Adapter ad = popup.getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            Object item = ad.getItem(i);
            String t = ((com.calrazo.homedj.views.PopupMenuView.PopupMenuItem) item).Text;
            // Items with null or empty Text are left out, so the result can be shorter than the
            // adapter's count.
            if (t != null && !t.isEmpty()) out.add(t);
        }
        return out;
    }

    /** Taps the row (not its menu button). */
    static void clickRow(Activity a, View row) {
        AbsListView list = (AbsListView) a.findViewById(R.id._base_listview);
        // The position is taken from the view, so the row must be attached to the list, as row
        // returns it.
        int pos = list.getPositionForView(row);
        // performItemClick runs the list's item-click listener as a tap would, with the adapter's
        // id for that position.
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
    }

    /** The texts of the rows of the screen's list, in order (all rows, not only those on screen). */
    static List<List<String>> rows(Activity a) {
        List<List<String>> out = new ArrayList<>();
        AbsListView list = (AbsListView) a.findViewById(R.id._base_listview);
        Adapter ad = list == null ? null : list.getAdapter();
        // Each row is rendered fresh from the adapter, so rows off screen are included. The result
        // is empty when there is no list or no adapter.
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            AppDriver.visibleTexts(ad.getView(i, null, list), texts);
            out.add(texts);
        }
        return out;
    }

    /** The texts a view of the activity shows. */
    static List<String> texts(Activity a, int id) {
        List<String> out = new ArrayList<>();
        View v = a.findViewById(id);
        if (v != null) AppDriver.visibleTexts(v, out);
        return out;
    }

    /** Opens the row's menu (its "more" button); returns the menu's texts. */
    static List<String> openRowMenu(Activity a, View row) {
        // The popup is read from the activity's layout, so the menu must have opened in the same
        // activity.
        row.findViewById(R.id._line_item_more).performClick();
        // the menu slides in before the user taps it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return popupTexts(a);
    }

    /** Clicks the item of the showing popup menu that has the text; false when there is none. */
    static boolean choose(Activity a, String text) {
        // Text is matched exactly and with case, and the first matching item is clicked.
        ListView popup = (ListView) a.findViewById(R.id._popupmenuitems);
        Adapter ad = popup.getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            com.calrazo.homedj.views.PopupMenuView.PopupMenuItem item = (com.calrazo.homedj.views.PopupMenuView.PopupMenuItem) ad.getItem(i);
            if (text.equals(item.Text)) {
                // The item's view is made from the adapter rather than taken from the popup's
                // children.
                View v = ad.getView(i, null, popup);
                popup.performItemClick(v, i, ad.getItemId(i));
                return true;
            }
        }
        return false;
    }

    /** Opens the row's menu and clicks the item with the text. */
    static boolean rowMenu(Activity a, String rowText, String item) {
        // When the row is not found, this returns false without opening any menu. It returns true
        // only when the item was clicked.
        View r = row(a, rowText);
        if (r == null) return false;
        openRowMenu(a, r);
        return choose(a, item);
    }

    /** Opens the screen's title menu (the icon beside the title); returns its texts. */
    static List<String> openTitleMenu(Activity a) {
        a.findViewById(R.id._title_popup).performClick();
        // This waits for the same second as openRowMenu, so the popup is showing before its texts
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return popupTexts(a);
    }

    /** The texts of the navigation drawer's items. */
    static List<String> navTexts(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.left_drawer);
        List<String> out = new ArrayList<>();
        Adapter ad = list.getAdapter();
        // The texts of all items go into one flat list, so the result does not show where one item
        // ends and the next begins.
        for (int i = 0; i < ad.getCount(); i++) AppDriver.visibleTexts(ad.getView(i, null, list), out);
        return out;
    }

    /** Opens the navigation drawer, clicks the item with the text and lets the drawer close. */
    static boolean nav(Activity a, String text) {
        // Expects a DrawerLayout somewhere in the window.
        DrawerLayout drawer = findDrawer(a.getWindow().getDecorView());
        ListView list = (ListView) a.findViewById(R.id.left_drawer);
        // Opens the drawer without animation, then idles so it is open before an item is clicked.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        Adapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            View v = ad.getView(i, null, list);
            List<String> texts = new ArrayList<>();
            AppDriver.visibleTexts(v, texts);
            if (texts.contains(text)) {
                // Items are rendered fresh from the adapter and matched by any text they show.
                list.performItemClick(v, i, ad.getItemId(i));
                // the drawer's closing slide is drawn frame by frame on a device; here it ends at once
                drawer.closeDrawer(GravityCompat.START, false);
                // Idling after both the click and the close runs what they posted to the main
                // looper before this returns.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the views depth first, in child order, and returns the first DrawerLayout it finds,
     * or null.
     */
    private static DrawerLayout findDrawer(View v) {
        if (v instanceof DrawerLayout) return (DrawerLayout) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                DrawerLayout d = findDrawer(g.getChildAt(i));
                if (d != null) return d;
            }
        }
        return null;
    }

    /** Presses the device's Back key on the screen. */
    static void back(Activity a) {
        // Sends a down event then an up event, as a real key press does, then idles so the screen
        // handles Back before the next step.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a TextView of the activity, or null. */
    static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // Returns null when the view is missing or is not a TextView.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** The server's song of that title. */
    static Library.Track track(AppDriver d, String title) {
        // Returns the first track whose n equals the title. When none does, it throws an
        // AssertionError naming the title, so a wrong title fails the test at once.
        for (Library.Track t : d.server.library.tracks) if (t.n.equals(title)) return t;
        throw new AssertionError(title);
    }

    /** The song is downloaded for offline use (pinned). */
    static boolean pinned(AppDriver d, String title) {
        // Any Throwable, including the AssertionError from track, counts as not pinned.
        try { return Track.Get(track(d, title).id).get_IsPinned(); } catch (Throwable e) { return false; }
    }

    /** The downloaded file holds exactly what the computer serves for the song. */
    static void assertHasServerBytes(AppDriver d, String title) throws Throwable {
        File f = Track.Get(track(d, title).id).get_LocalPath();
        // The null check comes first, so a missing file fails with the song's title rather than a
        // NullPointerException.
        assertNotNull(title + " has a local file", f);
        assertArrayEquals(title, d.server.library.audio(track(d, title)), Files.readAllBytes(f.toPath()));
    }

    /** The download queue's rows: song and status (the status is the error when a download failed). */
    static List<String> queue() {
        List<String> out = new ArrayList<>();
        // Reads columns 1 and 5 by index: a row whose column 1 is "Lantern" yields "Lantern:"
        // followed by column 5, and a null status becomes the text "null".
        Cursor c = TrackService.dbGetDownloadListCursor();
        try {
            while (c.moveToNext()) out.add(c.getString(1) + ":" + c.getString(5));
        } finally {
            // Closing in finally releases the cursor even when reading throws.
            c.close();
        }
        return out;
    }

    /** Bytes of the songs downloaded for offline use (pinned), as the download service sums them against its limit. */
    static long pinnedBytes() {
        return DB.Execute("j15 pinned bytes", db -> {
            // Sums downloaded_v over the tracks with is_pinned = 1. The result is 0 only when the
            // cursor has no first row.
            Cursor c = db.rawQuery("SELECT SUM(downloaded_v) FROM " + DB.TABLE_TRACKS + " WHERE is_pinned = 1", null);
            try { return c.moveToFirst() ? c.getLong(0) : 0L; } finally { c.close(); }
        });
    }

    /** Sets one of the app's settings (as the Settings screen would store it). */
    static void pref(String key, String value) {
        // commit writes synchronously, so the value is stored before the next step reads it. Every
        // value is stored as a String.
        prefs().edit().putString(key, value).commit();
    }

    /** The song's row on the Songs screen shows the green "cached" light. */
    static boolean showsCached(AppDriver d, String title) {
        // Reads the row on d.current, so the Songs screen must be showing. The result is false
        // when the row is not found or the light is invisible or gone.
        View r = row(d.current, title);
        return r != null && r.findViewById(R.id._line_item_led).getVisibility() == View.VISIBLE;
    }

    /** Opens the Songs screen from the drawer. */
    static void songs(AppDriver d) {
        assertTrue(nav(d.current, "Songs"));
        assertNotNull(d.runUntilScreen(TracksActivity.class, 20000));
    }

    /** On the Songs screen: the song's menu → Download. */
    static void downloadSong(AppDriver d, String title) {
        // Polls for up to 20 s, so a list that is still filling does not fail the lookup.
        assertTrue(d.runUntil(() -> row(d.current, title) != null, 20000));
        assertTrue(rowMenu(d.current, title, "Download"));
    }

    /** A screen of the drawer and a row it lists: the library's lists whose rows have a Download item. */
    static final String[][] MENU_ROWS = {{"Songs", "Lantern"}, {"Albums", "Harbour"}, {"Artists", "Amber Lanes"},
        {"Folders", "Circuit Garden"}, {"Playlists", "Night Drive"}};

    /** Opens the drawer's screen, the row's menu, returns the menu's texts and closes it (Back). */
    static List<String> rowMenuOn(AppDriver d, String screen, String rowText) {
        // The screen is opened and the row is waited for first, so row does not return null in the
        // next line.
        open(d, screen, rowText);
        List<String> menu = openRowMenu(d.current, row(d.current, rowText));
        // Back closes the popup, so the next step starts from the screen itself.
        back(d.current);
        return menu;
    }

    /**
     * Opens the drawer's screen and runs until it lists the row. On Playlists the user taps Sync (the app
     * syncs the cloud's playlists by itself only at start and at most every 15 minutes), waits for the sync
     * and opens the screen again.
     */
    static void open(AppDriver d, String screen, String rowText) { open(d, screen, rowText, false); }

    /**
     * The synced flag limits each call to one sync: the second pass skips the Sync branch and only
     * waits the full 20 s for the row.
     */
    private static void open(AppDriver d, String screen, String rowText, boolean synced) {
        assertTrue(screen, nav(d.current, screen));
        // The current screen is remembered so the wait can tell when a new screen comes up, and
        // one that is finishing does not count.
        final Activity from = d.current;
        assertTrue(screen, d.runUntil(() -> d.current != from && !d.current.isFinishing(), 20000));
        // A short 2 s wait comes first, and Sync is tapped only when the row has not appeared by
        // then.
        if (screen.equals("Playlists") && !synced && !d.runUntil(() -> row(d.current, rowText) != null, 2000)) {
            // The size of the request log before the tap marks where the requests caused by the
            // tap begin.
            final int asked = d.server.requests.size();
            d.current.findViewById(R.id._sync_playlists).performClick();
            assertTrue(d.runUntil(() -> {
                // A null controller means the sync service has not started yet, so the wait keeps
                // going.
                ServiceController<? extends Service> sync = d.services.get(com.calrazo.homedj.domain.PlaylistSyncService.class);
                return requestsSince(d, asked).contains("GET /HomeDJ/PlaylistSyncService.svc/LoadPlaylist")
                    && sync != null && shadowOf(sync.get()).isStoppedBySelf();
            }, 20000));
            // Opens the screen again to show the synced playlists; passing true prevents a second
            // sync.
            open(d, screen, rowText, true);
            return;
        }
        assertTrue(screen, d.runUntil(() -> row(d.current, rowText) != null, 20000));
    }

    /** The requests the server got after the first 'from'. */
    static List<String> requestsSince(AppDriver d, int from) {
        // Copies the sublist while holding the list's lock. For example, with 5 requests and from
        // = 3, it returns the last two. A from larger than the size throws.
        synchronized (d.server.requests) {
            return new ArrayList<>(d.server.requests.subList(from, d.server.requests.size()));
        }
    }

    /** A playlist the user made on another device ("Night Drive": Square One, Low Pass), synced at start. */
    static void seedPlaylist(AppDriver d, String user) {
        com.calrazo.stubs.server.Playlists.Stored night = new com.calrazo.stubs.server.Playlists.Stored();
        night.rec.PlaylistID = "0e5b1c52-5d1a-4c1e-9a0a-000000000015";
        night.rec.Name = "Night Drive";
        night.rec.Items = new String[]{track(d, "Square One").id + ",0", track(d, "Low Pass").id + ",0"};
        // Both change dates and the creation time are set to the same current moment.
        night.rec.HeaderChangedDate = night.rec.ContentChangedDate = night.created = System.currentTimeMillis();
        night.sid = 1500;
        // putIfAbsent keeps the playlist already stored for that user and id, so seeding twice
        // does not replace it.
        d.server.playlists.of(user).putIfAbsent(night.rec.PlaylistID, night);
    }
}
