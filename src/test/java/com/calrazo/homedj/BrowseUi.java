/*
 * These helpers drive the library screens the way a user's taps would, for tests that share one
 * AppDriver. Most of them click a view, then advance the driver with step, runUntil or the main
 * looper's clock, because the app reacts on later looper turns. The usual order is list to get a
 * screen's list, rows to wait for data, then row, tap, menu or pick. row scrolls the wanted
 * position into the laid-out children first, because a ListView only has child views for visible
 * rows. The nav and animate helpers also draw the window, so that drawer animations move forward.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.FolderItem;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;

import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Steps through the library screens as a user would: lists, row menus, the title menu, the drawer. */
final class BrowseUi {
    private BrowseUi() { }

    /**
     * A returning user on the wall, with the start-up prompts (terms, release notes, security reminder) already
     * seen and nothing playing (the launch opens the player instead while something plays).
     */
    static TheWallActivity wall(AppDriver d, String user) {
        // The queue is stopped first because, when something is playing, launching opens the
        // player rather than the wall.
        if (NowPlayingQueue.Current() != null && NowPlayingQueue.Current().IsPlaying()) NowPlayingQueue.Current().StopImpl();
        // Marking the terms, release notes and security reminder as already seen keeps their
        // dialogs from covering the wall.
        Preferences.Current().TermsAccepted();
        Preferences.Current().UpdateShowWhatIsNew();
        Preferences.Current().ShouldNotifyAboutSecurityQuestion(false);
        assertNotNull("signed in, the app reaches the wall", d.startSignedIn(user, "pw"));
        // The app gets time to finish its start-up work before the test checks which screen is on
        // top.
        d.settle(1500, 20000);
        assertTrue(d.current instanceof TheWallActivity);
        return (TheWallActivity) d.current;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        AppDriver.visibleTexts(v, out);
        return out;
    }

    static <T extends Activity> T screen(AppDriver d, Class<T> cls) {
        T a = d.runUntilScreen(cls, 20000);
        assertNotNull(cls.getSimpleName() + " opens", a);
        return a;
    }

    static AbsListView list(Activity a) {
        // Every library screen is expected to put its list under the same id, so one helper serves
        // all of them.
        return (AbsListView) a.findViewById(R.id._base_listview);
    }

    /** Runs the app until the screen's list holds at least n rows; returns the list. */
    static AbsListView rows(AppDriver d, Activity a, int n) {
        AbsListView l = list(a);
        // The failure message gives the real row count (0 when no adapter is set yet), so a short
        // list shows up clearly.
        if (!d.runUntil(() -> l.getAdapter() != null && l.getAdapter().getCount() >= n, 20000))
            fail(a.getClass().getSimpleName() + " shows " + (l.getAdapter() == null ? 0 : l.getAdapter().getCount()) + " rows, expected " + n);
        // One more step lets the rows the adapter now holds be laid out before callers look at
        // child views.
        d.step();
        return l;
    }

    /** The list's items (model objects), in list order. */
    static List<Object> items(AbsListView l) {
        List<Object> out = new ArrayList<>();
        Adapter a = l.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(a.getItem(i));
        return out;
    }

    /** The names the list shows for its items, in list order. */
    static List<String> names(AbsListView l) {
        List<String> out = new ArrayList<>();
        for (Object o : items(l)) out.add(name(o));
        return out;
    }

    static String name(Object o) {
        if (o instanceof Track) return ((Track) o).n;
        if (o instanceof Album) return ((Album) o).n;
        if (o instanceof Artist) return ((Artist) o).n;
        if (o instanceof Genre) return ((Genre) o).n;
        if (o instanceof GenreGroup) return ((GenreGroup) o).Name;
        if (o instanceof FolderItem) return ((FolderItem) o).n;
        if (o instanceof PlaylistItem) return ((PlaylistItem) o).Track.n;
        // Anything that is not a known model type falls back to its toString, so a new row type
        // still prints something readable in a failed assertion.
        return String.valueOf(o);
    }

    /** Runs the app until a new screen of the class replaces the one given. */
    static <T extends Activity> T opened(AppDriver d, Activity before, Class<T> cls) {
        // The screen is compared by identity with the one before, so a screen of the same class
        // (for example opening a deeper Songs list from a Songs list) counts only when it is a new
        // instance.
        d.runUntil(() -> d.current != before && cls.isInstance(d.current), 20000);
        assertTrue(cls.getSimpleName() + " opens, not " + d.current, d.current != before && cls.isInstance(d.current));
        return cls.cast(d.current);
    }

    /** The row shown for position pos, scrolled into view and laid out. */
    static View row(AppDriver d, AbsListView l, int pos) {
        // setSelection only asks for a scroll; the new child views appear after a later layout
        // pass.
        l.setSelection(pos);
        // a new layout waits for the next frame, so the clock moves a frame at a time
        d.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            // The row is on screen when pos falls inside the window of laid-out children. For
            // example, if the first visible position is 10 with 8 children, positions 10 to 17 are
            // shown, and pos 12 is child index 2.
            return pos >= l.getFirstVisiblePosition() && pos - l.getFirstVisiblePosition() < l.getChildCount();
        }, 5000);
        View v = l.getChildAt(pos - l.getFirstVisiblePosition());
        assertNotNull("row " + pos + " is shown", v);
        return v;
    }

    /** A plain tap on the row at pos. */
    static void tap(AppDriver d, AbsListView l, int pos) {
        // The click goes through performItemClick with the real row view and its id, so the
        // screen's item-click listener gets the same arguments as a touch would give.
        l.performItemClick(row(d, l, pos), pos, l.getAdapter().getItemId(pos));
        d.step();
    }

    /** Opens the row's "more" menu and picks the entry with the given text. */
    static void menu(AppDriver d, Activity a, AbsListView l, int pos, String label) {
        // The "more" button sits inside the row view, which is why the row is first scrolled into
        // view.
        row(d, l, pos).findViewById(R.id._line_item_more).performClick();
        d.step();
        pick(d, a, label);
    }

    /** Opens the header's title menu and picks the entry with the given text. */
    static void titleMenu(AppDriver d, Activity a, String label) {
        a.findViewById(R.id._title_popup).performClick();
        d.step();
        pick(d, a, label);
    }

    /** Picks an entry of the popup menu on screen. */
    static void pick(AppDriver d, Activity a, String label) {
        ListView popup = (ListView) a.findViewById(R.id._popupmenuitems);
        Adapter ad = popup.getAdapter();
        List<String> seen = new ArrayList<>();
        // A null adapter means no popup is open; the loop is skipped and the call fails with an
        // empty list of entries seen.
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            PopupMenuView.PopupMenuItem item = (PopupMenuView.PopupMenuItem) ad.getItem(i);
            // Every label passed is collected, so a failure lists what the menu did offer.
            seen.add(item.Text);
            if (label.equals(item.Text)) {
                // The view for the entry is built fresh with a null convert view, because popup
                // rows may not be laid out yet.
                popup.performItemClick(ad.getView(i, null, popup), i, ad.getItemId(i));
                d.step();
                return;
            }
        }
        fail("menu entry '" + label + "' not in " + seen);
    }

    /** The popup menu's entries now on screen. */
    static List<String> popupEntries(Activity a) {
        ListView popup = (ListView) a.findViewById(R.id._popupmenuitems);
        List<String> out = new ArrayList<>();
        for (int i = 0; popup.getAdapter() != null && i < popup.getAdapter().getCount(); i++) {
            String t = ((PopupMenuView.PopupMenuItem) popup.getAdapter().getItem(i)).Text;
            // Entries with no text are left out, so callers can compare the list against the
            // labels a user would read.
            if (t != null && !t.isEmpty()) out.add(t);
        }
        return out;
    }

    /** A press of the Back key. */
    static void back(Activity a) {
        // A key-down followed by a key-up matches one real press; a screen that acts on the
        // release needs both.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Picks a sort order from the header's sort menu. */
    static void sort(AppDriver d, Activity a, int sortId) {
        // The menu item is built from the id alone and handed straight to onContextItemSelected,
        // so no context menu has to be opened on screen.
        a.onContextItemSelected(new RoboMenuItem(sortId));
        d.step();
    }

    /** Opens the navigation drawer and picks the entry with the given id (the drawer acts when it has closed). */
    static void nav(AppDriver d, Activity a, long navId) {
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // a tap while the screen is still being laid out does not take: the user taps again
        for (int tap = 0; tap < 3 && !drawer.isDrawerOpen(Gravity.LEFT); tap++) {
            a.findViewById(R.id._header_left_button).performClick();
            // No message is passed, so no assertion is made after each tap; the single check after
            // the loop covers all the tries.
            animate(d, a, () -> drawer.isDrawerOpen(Gravity.LEFT), null);
        }
        assertTrue("the drawer of " + a.getClass().getSimpleName() + " opens", drawer.isDrawerOpen(Gravity.LEFT));
        ListView nav = (ListView) a.findViewById(R.id.left_drawer);
        int pos = -1;
        // Entries are matched by adapter item id, not by position or text; if several share the
        // id, the last one is used.
        for (int i = 0; i < nav.getAdapter().getCount(); i++) if (nav.getAdapter().getItemId(i) == navId) pos = i;
        assertTrue("drawer entry " + navId, pos >= 0);
        nav.performItemClick(nav.getAdapter().getView(pos, null, nav), pos, navId);
        // The click only takes effect once the drawer has closed, so the animation is run until it
        // is no longer visible.
        animate(d, a, () -> !drawer.isDrawerVisible(Gravity.LEFT), "the drawer closes");
        d.step();
    }

    /** Lets the screen's animations run (the clock moves, the window is drawn) until the check holds. */
    static void animate(AppDriver d, Activity a, AppDriver.Check check, String what) {
        // The bitmap only gives draw a target; drawing the decor view each tick lets draw-driven
        // animations move forward.
        Canvas c = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // The limit is 200 rounds of 20 ms, so at most 4 seconds of looper time pass before giving
        // up.
        for (int k = 0; k < 200 && !check.ok(); k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            a.getWindow().getDecorView().draw(c);
        }
        // When what is null, a check that never holds only ends the waiting and does not fail the
        // test.
        if (what != null) assertTrue(what, check.ok());
    }
}
