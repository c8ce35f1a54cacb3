/*
 * Wraps an AppDriver so a test moves the app forward one simulated frame at a time. frame()
 * advances the main looper by 16 ms, moves the drawer, then either lets the driver step or opens
 * the started screens itself while some are held, and it keeps intents that name no component.
 * Every wait (runUntil, runUntilScreen, settle, waitForHeld, waitForOutside) repeats frame() with
 * 10 ms sleeps until its check passes or time runs out, and gives back false or null instead of
 * failing. back and returnWithResult set d.current themselves and run the leaving screen's
 * lifecycle by reflection. shareSettingsStore runs before sign-in, so Preferences and the settings
 * screen read one store.
 */
package com.calrazo.homedj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrazo.homedj.ui.IListItemHolder;
import com.calrazo.homedj.ui.SettingsActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helpers for group 16 (share, tags, settings, artwork, diagnostics, telemetry): lets time pass on the
 * main looper as frames would (so animations such as the navigation drawer's finish), picks drawer, popup-menu,
 * list, preference and dialog items as a user would, hands results back to the screen that asked for them,
 * and keeps the intents the app starts for other apps (which the driver's step() would otherwise drop).
 */
class J16Ui {
    /**
     * The check waitForOutside applies to each kept intent.
     */
    interface IntentCheck { boolean ok(Intent i); }

    /**
     * The driver whose app, current screen and step every helper uses. back, returnWithResult and
     * frame change its current screen.
     */
    final AppDriver d;
    /** Intents the app started that no screen of this app handles (e.g. the ACTION_SEND chooser). */
    final List<Intent> outside = new ArrayList<>();

    /** Screens of this app that are not to be opened (e.g. ExitActivity, which ends the process), and the requests to open them. */
    private final List<String> _hold = new ArrayList<>();
    /**
     * Intents for held screens, in the order they were started. Nothing clears them, so
     * waitForHeld can also find one from an earlier frame.
     */
    final List<Intent> held = new ArrayList<>();

    J16Ui(AppDriver d) { this.d = d; }

    /**
     * Once any screen is held, frame stops calling d.step and opens the other screens itself.
     */
    void holdScreen(Class<? extends Activity> cls) { _hold.add(cls.getName()); }

    /**
     * Gives the first held intent for the class, or null after ms. held only receives intents that
     * have a component, so getComponent is never null here.
     */
    Intent waitForHeld(Class<? extends Activity> cls, long ms) {
        final Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent i : held) if (i.getComponent().getClassName().equals(cls.getName())) { found[0] = i; return true; }
            return false;
        }, ms);
        return found[0];
    }

    /** One frame: 16 ms pass, the drawer's scroller runs, then the driver's step; intents for other apps are kept. */
    void frame() {
        // idleFor runs the main-looper tasks that fall due within the next 16 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        if (d.current != null) {
            View dl = d.current.findViewById(R.id.drawer_layout);
            // computeScroll moves the drawer's open or close animation forward, which would
            // otherwise not move because no frame is drawn.
            if (dl instanceof DrawerLayout) dl.computeScroll();
        }
        if (_hold.isEmpty()) {
            d.step();
        } else {
            // While screens are held the driver's step is left out (it would open them): only screens
            // that are not held are opened.
            Intent a;
            while ((a = shadowOf(d.app).getNextStartedActivity()) != null) {
                // Intents with no component are for other apps. They are skipped here and
                // collected from the for-result list below.
                if (a.getComponent() == null) continue;
                if (_hold.contains(a.getComponent().getClassName())) held.add(a);
                else d.open(a);
            }
        }
        // Every start is also logged as "for result", a list the driver doesn't consume.
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(d.app).getNextStartedActivityForResult()) != null) {
            // Each intent goes to the front, so waitForOutside sees the newest first.
            if (r.intent.getComponent() == null) outside.add(0, r.intent);
        }
    }

    /**
     * A returning user of this device, signed in before: terms accepted, this version's release notes seen
     * and the security-question reminder answered; nothing playing. Starts the app and runs it to the wall.
     */
    TheWallActivity startReturningUser(String user) { return startReturningUser(user, "pw-" + user); }

    TheWallActivity startReturningUser(String user, String password) {
        // The stores are joined first, so the flags set below land in the store that the settings
        // screen reads too.
        shareSettingsStore();
        // a queue an earlier test of the class left playing would open the app on the player
        com.calrazo.homedj.domain.NowPlayingQueue q = com.calrazo.homedj.domain.NowPlayingQueue.Current();
        // Stopping any leftover playback keeps the app from opening on the player instead of the
        // wall.
        if (q != null && q.IsPlaying()) q.StopImpl();
        Preferences p = Preferences.Current();
        p.TermsAccepted();
        p.UpdateShowWhatIsNew();
        p.ShouldNotifyAboutSecurityQuestion(false);
        d.startSignedIn(user, password);
        // Waits until no new screen has come for 1.5 s, within 10 s. The result is null if the
        // wall is not current by then.
        settle(1500, 10000);
        return d.current instanceof TheWallActivity ? (TheWallActivity) d.current : null;
    }

    /** Taps the wall's Songs button and waits for the list of songs. */
    TracksActivity openSongs(TheWallActivity wall) {
        wall.findViewById(R.id._songs).findViewById(R.id._main).performClick();
        TracksActivity songs = runUntilScreen(TracksActivity.class, 10000);
        AbsListView list = (AbsListView) songs.findViewById(R.id._base_listview);
        // More than one child must be laid out before the list counts as loaded.
        runUntil(() -> list.getChildCount() > 1, 10000);
        return songs;
    }

    /** Waits for the album screen to show its album (a tap on the artwork before that does nothing) and taps the artwork. */
    void tapAlbumArtwork(Activity details) {
        TextView title = (TextView) details.findViewById(R.id._grid_drilldown_header_title);
        runUntil(() -> title.length() > 0, 10000);
        details.findViewById(R.id._grid_drilldown_header_artwork).performClick();
    }

    /** Opens the "more" menu of the list's row at the given position and returns the row's item. */
    Object openRowMenu(Activity screen, int position) {
        AbsListView list = (AbsListView) screen.findViewById(R.id._base_listview);
        // The position is turned into a child index, so it must be on screen. A scrolled-away row
        // gives a null row and fails.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        row.findViewById(R.id._line_item_more).performClick();
        frame();
        return ((IListItemHolder) row.getTag()).Item();
    }

    /** Opens the navigation drawer with the header's menu button and waits until it is open. */
    DrawerLayout openDrawer(Activity screen) {
        DrawerLayout dl = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        screen.findViewById(R.id._header_left_button).performClick();
        // The result of the wait is ignored, so a drawer that never opens is only noticed by the
        // steps that follow.
        runUntil(() -> dl.isDrawerOpen(Gravity.LEFT), 5000);
        return dl;
    }

    /** Picks a drawer item (a NAV_ id) and waits for the drawer to close, when the item is acted on. */
    void pickDrawerItem(Activity screen, long navId) {
        DrawerLayout dl = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        // navId is matched against the adapter's item ids, not its positions.
        clickItemWithId((ListView) screen.findViewById(R.id.left_drawer), navId);
        runUntil(() -> !dl.isDrawerOpen(Gravity.LEFT), 5000);
        frame();
    }

    /**
     * Item id of the Settings entry in the drawer list.
     */
    static final int NAV_SETTINGS = 11;

    /**
     * Opens Settings from the drawer. The first time the app asks for the storage permission instead; the
     * user grants it and picks Settings again.
     */
    SettingsActivity openSettings(Activity screen) {
        openDrawer(screen);
        pickDrawerItem(screen, NAV_SETTINGS);
        // When Settings did not open and a permission was asked for, the storage permission is
        // granted and Settings is picked again.
        if (!(d.current instanceof SettingsActivity) && shadowOf(screen).getLastRequestedPermission() != null) {
            shadowOf(d.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            openDrawer(screen);
            pickDrawerItem(screen, NAV_SETTINGS);
        }
        // Null if Settings is still not current after 5 s.
        return runUntilScreen(SettingsActivity.class, 5000);
    }

    /** Taps the preference with the given key on the settings screen. */
    @SuppressWarnings("deprecation")
    static Preference clickPreference(SettingsActivity s, String key) {
        PreferenceScreen screen = s.getPreferenceScreen();
        ListAdapter a = screen.getRootAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // onItemClick counts the list's header views in its position, so they are added to
                // the adapter index. No row view is passed.
                screen.onItemClick(s.getListView(), null, i + s.getListView().getHeaderViewsCount(), a.getItemId(i));
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The dialog showing now (a preference's, the app's or a dialog fragment's), or null. */
    static android.app.Dialog latestDialog() {
        android.app.Dialog dl = ShadowDialog.getLatestDialog();
        // A latest dialog that has already been dismissed counts as none.
        return dl != null && dl.isShowing() ? dl : null;
    }

    /** Presses a button (DialogInterface.BUTTON_…) of the dialog showing now. */
    void pressDialogButton(int which) {
        android.app.Dialog dl = latestDialog();
        // Both framework and support alert dialogs are handled. Anything else showing, or nothing,
        // fails the test.
        if (dl instanceof android.app.AlertDialog) ((android.app.AlertDialog) dl).getButton(which).performClick();
        else if (dl instanceof android.support.v7.app.AlertDialog) ((android.support.v7.app.AlertDialog) dl).getButton(which).performClick();
        else throw new AssertionError("no alert dialog showing: " + dl);
        frame();
    }

    /** Taps the wall button (R.id._artists, _albums, _songs, _genres) and waits for its screen and first rows. */
    <T extends Activity> T openFromWall(TheWallActivity wall, int button, Class<T> screen) {
        wall.findViewById(button).findViewById(R.id._main).performClick();
        T s = runUntilScreen(screen, 10000);
        AbsListView list = (AbsListView) s.findViewById(R.id._base_listview);
        // Also waits for a row whose item is not null, so the list has bound real data and not
        // just laid out views.
        runUntil(() -> list.getChildCount() > 0 && rowWith(s, o -> o != null) != null, 10000);
        return s;
    }

    interface ItemCheck { boolean ok(Object item); }

    /** The shown row of the screen's list whose item passes the check. */
    static View rowWith(Activity screen, ItemCheck check) {
        AbsListView list = (AbsListView) screen.findViewById(R.id._base_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without an IListItemHolder tag are skipped.
            if (row.getTag() instanceof IListItemHolder && check.ok(((IListItemHolder) row.getTag()).Item())) return row;
        }
        return null;
    }

    /** Scrolls the screen's list to the row whose item passes the check, taps it and returns it. */
    View tapRow(Activity screen, ItemCheck check) {
        AbsListView list = (AbsListView) screen.findViewById(R.id._base_listview);
        if (rowWith(screen, check) == null) {
            // The first adapter position whose item passes is selected, so the list scrolls to it.
            // If no item passes, nothing scrolls, the wait runs its full 5 s and the assertion
            // below fails.
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                if (check.ok(list.getAdapter().getItem(p))) {
                    list.setSelection(p);
                    break;
                }
            }
            runUntil(() -> rowWith(screen, check) != null, 5000);
        }
        View row = rowWith(screen, check);
        if (row == null) throw new AssertionError("no such row");
        // The position and id are taken from the list itself, so they fit the row that was found
        // even after scrolling.
        int p = list.getPositionForView(row);
        list.performItemClick(row, p, list.getItemIdAtPosition(p));
        return row;
    }

    /** The colour in the middle of the image an image view shows, or 0 when it shows no bitmap. */
    static int centreColour(android.widget.ImageView v) {
        android.graphics.drawable.Drawable dr = v.getDrawable();
        if (!(dr instanceof android.graphics.drawable.BitmapDrawable)) return 0;
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) dr).getBitmap();
        // Masking with 0xFFFFFF drops alpha, so colours compare as RGB. A black centre gives 0
        // too, the same as no bitmap.
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF;
    }

    /** Once the current screen has finished itself, hands its result to the given screen (as Android does) and returns there. */
    void returnWithResult(Activity to) {
        Activity a = d.current;
        // The wait returns after 10 s even if the screen never finishes, and the result is handed
        // over anyway.
        runUntil(a::isFinishing, 10000);
        // The request intent is the finished screen's own intent. The result intent may be null
        // when the screen set none.
        shadowOf(to).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        leave(a);
        d.current = to;
        frame();
    }

    /** Leaves the current screen with Back (its pause, stop and destroy run) and returns to the given one. */
    void back(Activity to) {
        Activity a = d.current;
        a.onBackPressed();
        // This frame lets the back press finish the screen before its lifecycle is run.
        frame();
        leave(a);
        d.current = to;
        frame();
    }

    /** Runs the screen's pause, stop and destroy, as Android does once a finished screen goes. */
    static void leave(Activity a) {
        for (String m : new String[]{"performPause", "performStop", "performDestroy"}) {
            try {
                // performStop is called with a boolean and a String, the hidden signature that
                // ReflectionHelpers needs here. Any failing step is printed rather than thrown, so
                // the later steps still run.
                if (m.equals("performStop")) ReflectionHelpers.callInstanceMethod(Activity.class, a, m, ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "test"));
                else ReflectionHelpers.callInstanceMethod(Activity.class, a, m);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Runs until no new screen has come for quietMs (at most maxMs). */
    void settle(long quietMs, long maxMs) {
        // last moves forward each time a new screen appears. For example, with 1500 and 10000 and
        // a screen change at 3 s, the loop runs until at least 4.5 s.
        long end = System.currentTimeMillis() + maxMs, last = System.currentTimeMillis();
        Activity seen = d.current;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - last < quietMs) {
            frame();
            if (d.current != seen) { seen = d.current; last = System.currentTimeMillis(); }
            AppDriver.sleep(10);
        }
    }

    /**
     * Robolectric gives each test a new application with its own settings store, while Preferences (static)
     * keeps the store of the JVM's first application; the settings screen writes the new one. As in one
     * process, the two are made one: the new store gets what the old one holds and Preferences reads it.
     */
    void shareSettingsStore() {
        android.content.SharedPreferences now = android.preference.PreferenceManager.getDefaultSharedPreferences(d.app);
        android.content.SharedPreferences old = ReflectionHelpers.getField(Preferences.Current(), "_self");
        // If Preferences already reads the new store, there is nothing to copy.
        if (old == now) return;
        android.content.SharedPreferences.Editor e = now.edit();
        for (java.util.Map.Entry<String, ?> kv : old.getAll().entrySet()) {
            Object v = kv.getValue();
            // Values are copied by their stored type, and any other type is left out.
            if (v instanceof Boolean) e.putBoolean(kv.getKey(), (Boolean) v);
            else if (v instanceof Integer) e.putInt(kv.getKey(), (Integer) v);
            else if (v instanceof Long) e.putLong(kv.getKey(), (Long) v);
            else if (v instanceof Float) e.putFloat(kv.getKey(), (Float) v);
            else if (v instanceof String) e.putString(kv.getKey(), (String) v);
            else if (v instanceof java.util.Set) e.putStringSet(kv.getKey(), (java.util.Set<String>) v);
        }
        // commit writes synchronously, so the copied values are there before Preferences switches
        // to this store.
        e.commit();
        ReflectionHelpers.setField(Preferences.Current(), "_self", now);
    }

    /**
     * A frame runs before each check, so the check sees what that frame did. A timeout returns
     * false rather than throwing.
     */
    boolean runUntil(AppDriver.Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            frame();
            if (check.ok()) return true;
            AppDriver.sleep(10);
        }
        return false;
    }

    <T extends Activity> T runUntilScreen(Class<T> cls, long ms) {
        // A screen that is already finishing does not count. After a timeout, whatever matching
        // screen is current is still returned.
        runUntil(() -> cls.isInstance(d.current) && !d.current.isFinishing(), ms);
        return cls.isInstance(d.current) ? cls.cast(d.current) : null;
    }

    Intent waitForOutside(IntentCheck check, long ms) {
        final Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent i : outside) if (check.ok(i)) { found[0] = i; return true; }
            return false;
        }, ms);
        return found[0];
    }

    /** Clicks the item with the given id in the popup menu that is showing. */
    boolean clickPopupItem(int index) {
        // Returns false when no popup is showing or no item has that Index. Items are matched by
        // their Index field, not by list position.
        if (PopupMenuView.Current() == null || !PopupMenuView.Current().isShown()) return false;
        ListView list = ReflectionHelpers.getField(PopupMenuView.Current(), "_list");
        Adapter a = list.getAdapter();
        for (int p = 0; a != null && p < a.getCount(); p++) {
            PopupMenuView.PopupMenuItem item = (PopupMenuView.PopupMenuItem) a.getItem(p);
            if (item.Index == index) {
                list.performItemClick(a.getView(p, null, list), p, a.getItemId(p));
                return true;
            }
        }
        return false;
    }

    /** Opens the screen's title menu (waiting until the screen has items for it) and clicks the item with the given id. */
    boolean pickFromTitleMenu(Activity screen, int index) {
        View button = screen.findViewById(R.id._title_popup);
        // The button is clicked again on every pass, until a popup shows with at least one item.
        runUntil(() -> {
            button.performClick();
            frame();
            return PopupMenuView.Current() != null && PopupMenuView.Current().isShown() && !popupTexts().isEmpty();
        }, 10000);
        return clickPopupItem(index);
    }

    /** Texts of the popup menu's items. */
    List<String> popupTexts() {
        List<String> out = new ArrayList<>();
        // The popup's list is read from its private _list field. With no popup the result is an
        // empty list.
        ListView list = PopupMenuView.Current() == null ? null : (ListView) ReflectionHelpers.getField(PopupMenuView.Current(), "_list");
        Adapter a = list == null ? null : list.getAdapter();
        for (int p = 0; a != null && p < a.getCount(); p++) out.add(((PopupMenuView.PopupMenuItem) a.getItem(p)).Text);
        return out;
    }

    /** Clicks the row of the list whose id is given. */
    static boolean clickItemWithId(AdapterView<?> list, long id) {
        Adapter a = list.getAdapter();
        for (int p = 0; a != null && p < a.getCount(); p++) {
            if (a.getItemId(p) == id) {
                // The shown child is used when the position is on screen, and otherwise a fresh
                // view is built from the adapter.
                View v = list.getChildAt(p - list.getFirstVisiblePosition());
                list.performItemClick(v != null ? v : a.getView(p, null, list), p, id);
                return true;
            }
        }
        return false;
    }
}
