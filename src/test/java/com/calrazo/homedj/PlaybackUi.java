package com.calrazo.homedj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.ui.AlbumsActivity;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Library;
import com.calrazo.stubs.server.ReplacementServer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the playback tests do on the app's screens (row and title menus) and how they let playback run:
 * the media player under Robolectric plays on the main looper's clock, so a track ends when the test moves
 * that clock past its length.
 */
final class PlaybackUi {
    private PlaybackUi() { }

    private static final Pattern TRACK_URL = Pattern.compile("/(\\d+)$");
    private static final Pattern FILE_SIZE = Pattern.compile("^file of (\\d+)$");

    /**
     * Media info for every source the app plays: a track served by the local streamer (…/{id}) lasts as long
     * as the library says; a cached file (8000 bytes a second after a 44-byte header) as long as its bytes.
     */
    static void mediaInfo(final ReplacementServer server) {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try { return "file of " + new FileInputStream(fd).getChannel().size(); } catch (IOException e) { return "file"; }
        });
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String source = source(ds);
            int ms = 20000;
            Matcher m = TRACK_URL.matcher(source), f = FILE_SIZE.matcher(source);
            if (m.find() && server.library.track(Long.parseLong(m.group(1))) != null) ms = server.library.track(Long.parseLong(m.group(1))).d * 1000;
            else if (f.find()) ms = (int) ((Long.parseLong(f.group(1)) - 44) / 8);
            return new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
    }

    private static String source(DataSource ds) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return String.valueOf(f.get(ds));
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    /**
     * A returning user on Wi-Fi (terms accepted, release notes seen) started to the wall, with the player's
     * modes at their defaults. A queue that an earlier test of the class left playing (the app's process
     * lives on between them) is stopped first, as the app would otherwise open on the player.
     */
    static TheWallActivity start(AppDriver d, String user) {
        if (q() != null) {
            q().StopImpl();
            Settings.Current().set_RepeatMode(NowPlayingQueue.REPEAT_NONE);
        }
        prefs().edit().remove("Style").remove("MixSize").commit();
        Preferences.Current().CrossfadeMode(NowPlayingQueue.CROSSFADE_AUTO);
        Preferences.Current().SleepInterval(-1);
        ConnectivityManager cm = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mediaInfo(d.server);
        Preferences.Current().TermsAccepted();
        Preferences.Current().UpdateShowWhatIsNew();
        Preferences.Current().ShouldNotifyAboutSecurityQuestion(false);
        return d.startSignedIn(user, "pw");
    }

    /** The settings the app reads (what the settings screen writes). */
    static SharedPreferences prefs() {
        return (SharedPreferences) field(Preferences.Current(), "_self");
    }

    /** Clicks one of the wall's big buttons (songs, albums, …): its inner button. */
    static void wallButton(Activity wall, int id) {
        wall.findViewById(id).findViewById(R.id._main).performClick();
    }

    static NowPlayingQueue q() { return NowPlayingQueue.Current(); }

    /** The title of the track the queue is on, or null. */
    static String current() {
        TrackPlayer p = q() == null ? null : q().get_CurrentTrack();
        return p == null ? null : p.get_Item().Track.n;
    }

    /** True when the queue plays and its current track's media player is playing. */
    static boolean playing() {
        TrackPlayer p = q() == null ? null : q().get_CurrentTrack();
        return p != null && q().IsPlaying() && p.IsPlaying();
    }

    /** True when the named track is the one sounding. */
    static boolean playing(String title) {
        return playing() && title.equals(current());
    }

    /** What the queue and its current player are doing, for failure messages. */
    static String describe() {
        if (q() == null) return "no queue";
        TrackPlayer p = q().get_CurrentTrack();
        return "queue " + queue() + " at " + q().getPlayingPosition() + " state " + q().GetState() + " busy " + q().IsBusy + " current "
            + (p == null ? null : p.get_Item().Track.n + " (preparing " + p.isPreparing + ", prepared " + p.isPrepared() + ", aborted "
            + p.isAborted + ", playing " + p.IsPlaying() + ", prepare thread " + p.is_PrepareThreadActive() + ", action " + field(p, "_prepareAction")
            + ", media " + (p.innerPlayer() == null ? null : p.innerPlayer().isPlayingInternal() + "/" + p.innerPlayer().isPlaying()) + ")");
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            return e.toString();
        }
    }

    /** The titles of the queue, in order. */
    static List<String> queue() {
        List<String> out = new ArrayList<>();
        for (TrackPlayer p : new ArrayList<>(q().Queue())) out.add(p.get_Item().Track.n);
        return out;
    }

    /** Moves the media players' clock on (the main looper's clock), running what falls due. */
    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the current track play to its end. */
    static void toEnd() {
        TrackPlayer p = q().get_CurrentTrack();
        int left = p.GetDuration() * 1000 - p.GetCurrentPosition(true);
        play(Math.max(0, left) + 100);
    }

    /** The row of the screen's list that shows the text, or null. */
    static View row(Activity a, String text) {
        AbsListView list = (AbsListView) a.findViewById(R.id._base_listview);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            AppDriver.visibleTexts(r, texts);
            if (texts.contains(text)) return r;
        }
        return null;
    }

    /** Taps the row of the screen's list that shows the text. */
    static void tapRow(Activity a, String text) {
        AbsListView list = (AbsListView) a.findViewById(R.id._base_listview);
        View r = row(a, text);
        if (r == null) throw new AssertionError("no row " + text);
        int position = list.getPositionForView(r);
        list.performItemClick(r, position, list.getItemIdAtPosition(position));
    }

    /** The texts of the popup menu that is showing. */
    static List<String> popupTexts(Activity a) {
        List<String> out = new ArrayList<>();
        ListView popup = (ListView) a.findViewById(R.id._popupmenuitems);
        Adapter ad = popup.getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            String t = ((PopupMenuView.PopupMenuItem) ad.getItem(i)).Text;
            if (t != null && !t.isEmpty()) out.add(t);
        }
        return out;
    }

    /** Clicks the item of the showing popup menu that has the text; false when there is none. */
    static boolean choose(Activity a, String text) {
        ListView popup = (ListView) a.findViewById(R.id._popupmenuitems);
        Adapter ad = popup.getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            PopupMenuView.PopupMenuItem item = (PopupMenuView.PopupMenuItem) ad.getItem(i);
            if (text.equals(item.Text)) {
                popup.performItemClick(ad.getView(i, null, popup), i, ad.getItemId(i));
                return true;
            }
        }
        return false;
    }

    /** Opens the row's menu (its "more" button) on the current screen and clicks the item with the text. */
    static boolean rowMenu(AppDriver d, String rowText, String item) {
        return rowMenu(d, d.current, rowText, item);
    }

    /** Opens the row's menu (its "more" button) on the screen and clicks the item with the text. */
    static boolean rowMenu(AppDriver d, Activity a, String rowText, String item) {
        if (!d.runUntil(() -> row(a, rowText) != null, 20000)) {
            List<String> texts = new ArrayList<>();
            View list = a.findViewById(R.id._base_listview);
            if (list != null) AppDriver.visibleTexts(list, texts);
            throw new AssertionError("no row " + rowText + " on " + a.getClass().getSimpleName() + ": " + texts);
        }
        row(a, rowText).findViewById(R.id._line_item_more).performClick();
        shown();
        if (!choose(a, item)) throw new AssertionError("no " + item + " in " + popupTexts(a));
        return true;
    }

    /** Opens the screen's title menu (the icon beside the title) and clicks the item with the text. */
    static boolean titleMenu(Activity a, String item) {
        a.findViewById(R.id._title_popup).performClick();
        shown();
        return choose(a, item);
    }

    /** Opens the screen's title menu and returns its texts. */
    static List<String> titleMenuTexts(Activity a) {
        a.findViewById(R.id._title_popup).performClick();
        shown();
        return popupTexts(a);
    }

    /** Lets a menu that is opening finish its animation, as the user sees it before tapping. */
    static void shown() {
        play(500);
    }

    /** Opens the navigation drawer and clicks the item with the text (its action runs when the drawer has closed). */
    static boolean nav(Activity a, String text) {
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        ListView list = (ListView) a.findViewById(R.id.left_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        Adapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            View v = ad.getView(i, null, list);
            List<String> texts = new ArrayList<>();
            AppDriver.visibleTexts(v, texts);
            if (texts.contains(text)) {
                list.performItemClick(v, i, ad.getItemId(i));
                // the click slides the drawer shut, which Robolectric does not draw: end the slide
                drawer.closeDrawer(GravityCompat.START, false);
                play(500);
                return true;
            }
        }
        return false;
    }

    /** Opens the drawer's item and runs until the screen shows. */
    static <T extends Activity> T navTo(AppDriver d, String item, Class<T> screen) {
        assertTrue(PlaybackUi.nav(d.current, item));
        T a = d.runUntilScreen(screen, 20000);
        assertNotNull(item + " opens", a);
        return a;
    }

    /** A finger on the view: down at (x0, y0), moving to (x1, y1), and up there; holdMs between down and move. */
    static void drag(View v, float x0, float y0, float x1, float y1, long holdMs) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (holdMs > 0) play(holdMs);
        t = SystemClock.uptimeMillis();
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The library track with the title, on the server. */
    static Library.Track track(AppDriver d, String title) {
        for (Library.Track t : d.server.library.tracks) if (t.n.equals(title)) return t;
        throw new AssertionError("no track " + title);
    }

    /** Sets the rating the server holds for the track, as if the user had rated it on another device. */
    static void rate(AppDriver d, String title, int rating) {
        try {
            Field f = Library.Track.class.getDeclaredField("rating");
            f.setAccessible(true);
            f.setInt(track(d, title), rating);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The rating the server holds for the track (1 favourite, -1 disliked, 0 none). */
    static int rating(AppDriver d, String title) {
        try {
            Field f = Library.Track.class.getDeclaredField("rating");
            f.setAccessible(true);
            return f.getInt(track(d, title));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app for the user, plays the album "First Light" from the Albums screen and returns the player screen it opens. */
    static PlayerActivityNew playFirstLight(AppDriver d, String user) {
        TheWallActivity wall = start(d, user);
        assertNotNull("the app starts on the wall", wall);
        wallButton(wall, R.id._albums);
        assertNotNull(d.runUntilScreen(AlbumsActivity.class, 20000));
        assertTrue(rowMenu(d, "First Light", "Play"));
        assertTrue("the album's first song plays", d.runUntil(() -> playing("Morning Road"), 30000));
        PlayerActivityNew p = d.runUntilScreen(PlayerActivityNew.class, 10000);
        assertNotNull("the player screen opens", p);
        return p;
    }
}
