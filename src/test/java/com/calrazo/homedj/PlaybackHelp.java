/*
 * Static helpers shared by the playback tests. mediaInfo installs Robolectric hooks that give each
 * media source a length and record every player created. start and signedIn reset state the
 * process kept from an earlier test, then start the app signed in. The remaining helpers drive the
 * queue and screens and read state back, mostly through NowPlayingQueue.Current(), with private
 * fields reached through field and value. Device time moves only when the main looper is idled by
 * play, advance, wait or toEnd, so track ends and timers fire inside those calls.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.domain.MyMediaSession;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.PlayerService;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.ui.AlbumsActivity;
import com.calrazo.homedj.ui.PlayerActivityNew;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;

import com.calrazo.stubs.server.Library;
import com.calrazo.stubs.server.ReplacementServer;
import com.calrazo.stubs.server.Streaming;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the playback tests: the media players the app makes, the wall's Shuffle All as the
 * way in to playback, what the tests do on the app's screens (row and title menus), the media session
 * as other apps reach it, the player notification, and device time passing (Robolectric's media
 * player plays on the main looper's clock, so a track ends when the test moves that clock past its
 * length).
 */
public class PlaybackHelp {
    /** Every android.media.MediaPlayer the app created, in order. */
    public static final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Finds a "/" followed by digits that ends at "?" or at the end of the text, so
     * ".../stream/42?k=v" gives 42; find() takes the first match.
     */
    private static final Pattern TRACK_ID = Pattern.compile("/(\\d+)(\\?|$)");
    /**
     * Matches only the exact text that mediaInfo's descriptor transform produces.
     */
    private static final Pattern FILE_SIZE = Pattern.compile("^file of (\\d+) bytes$");

    /**
     * Robolectric's MediaPlayer plays a source as long as the song lasts: a stream (…/{track id}) as long as
     * the library says, a file of the server's audio (8000 bytes a second after a 44-byte header) as long as
     * its bytes; anything else for durationMs.
     */
    public static void mediaInfo(int durationMs) {
        // The library comes from ReplacementServer.start(), and an IOException becomes an
        // AssertionError that fails the test.
        Library library;
        try { library = ReplacementServer.start().library; } catch (IOException e) { throw new AssertionError(e); }
        // A failing size read yields "file", which neither pattern matches, so such a source falls
        // back to durationMs.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try { return "file of " + new FileInputStream(fd).getChannel().size() + " bytes"; } catch (IOException e) { return "file"; }
        });
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String source;
            // The source text lives in a private DataSource field; if reflection fails, the empty
            // text falls through to durationMs.
            try { source = (String) field(DataSource.class, "dataSource").get(ds); } catch (Exception e) { source = ""; }
            Matcher id = TRACK_ID.matcher(source), file = FILE_SIZE.matcher(source);
            Library.Track t = id.find() ? library.track(Long.parseLong(id.group(1))) : null;
            // For example, a descriptor of 8044 bytes gives (8044 - 44) / 8 = 1000 ms, and a
            // stream of a track whose d is 20 gives 20000 ms; an id the library has no track for
            // moves on to the file check.
            int ms = t != null ? t.d * 1000 : file.find() ? (int) ((Long.parseLong(file.group(1)) - 44) / 8) : durationMs;
            return new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
        // The list keeps growing across calls and across tests, and lastPlayer reads its end.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> { synchronized (players) { players.add(mp); } });
    }

    public static MediaPlayer lastPlayer() {
        // On an empty list, get(-1) throws IndexOutOfBoundsException.
        synchronized (players) { return players.get(players.size() - 1); }
    }

    /** What the media player plays: a URL or path (a file descriptor shows as Robolectric names it). */
    public static String source(MediaPlayer mp) throws Exception {
        // Reads the private dataSource field of the DataSource the shadow holds.
        return (String) field(DataSource.class, "dataSource").get(shadowOf(mp).getDataSource());
    }

    /**
     * Sets a setting where the app reads it: the shared preferences that Preferences loaded once per
     * process (in a later test of a class, another Application's than the test's own).
     */
    public static void setting(String key, boolean value) throws Exception {
        // commit writes synchronously, so the value is in place when the test's next step runs.
        prefs().edit().putBoolean(key, value).commit();
    }

    /**
     * The driver of a returning user who accepted the terms, on the wall (playback an earlier test of the
     * class left running is stopped first); peekService answers for the driver's services.
     */
    public static AppDriver signedIn(String user) throws Exception {
        AppDriver d = new AppDriver();
        // Set before the app starts, so the receiver already points at this driver during sign-in.
        ShadowPeekingReceiver.driver = d;
        Preferences.Current().TermsAccepted();
        // StopImpl runs only when a queue exists and is playing.
        if (NowPlayingQueue.Current() != null && NowPlayingQueue.Current().IsPlaying()) NowPlayingQueue.Current().StopImpl();
        // The password is "pw-" followed by the user name.
        assertNotNull("signed in, the app shows the wall", d.startSignedIn(user, "pw-" + user));
        return d;
    }

    /** True while the queue plays and its current track's media player really plays (not still seeking to resume). */
    public static boolean playing() {
        NowPlayingQueue q = NowPlayingQueue.Current();
        TrackPlayer t = q == null ? null : q.get_CurrentTrack();
        // Each link is null-checked in turn, so a missing queue, track or media player reads as
        // not playing; isPlayingInternal also rules out a player still seeking.
        return q != null && q.IsPlaying() && t != null && t.IsPlaying() && t.innerPlayer() != null && t.innerPlayer().isPlayingInternal();
    }

    /** Presses SHUFFLE ALL on the wall and runs until a track plays; returns its player. */
    public static TrackPlayer shuffleAll(AppDriver d) {
        TheWallActivity wall = (TheWallActivity) d.current;
        NowPlayingQueue q = NowPlayingQueue.Current();
        // The track before the click is kept so that a track left over from an earlier shuffle
        // cannot satisfy the wait.
        final TrackPlayer before = q == null ? null : q.get_CurrentTrack();
        wall.findViewById(R.id._create_random_mix).findViewById(R.id._main).performClick();
        assertTrue("Shuffle All plays a track", d.runUntil(() -> playing() && NowPlayingQueue.Current().get_CurrentTrack() != before, 30000));
        // the song is cached whole before a test pauses or skips it, so the player's switch onto the
        // finished cache file (TrackPlayer's flip when the download ends) does not overlap the test's steps
        TrackPlayer t = NowPlayingQueue.Current().get_CurrentTrack();
        assertTrue(d.runUntil(() -> !t.isDownloading, 20000));
        return t;
    }

    /**
     * Runs until no song of the queue is being cached (the one playing, the one prepared next, the one
     * cached ahead), so that the player's switch onto a finished cache file does not overlap a skip the
     * test makes.
     */
    public static void cached(AppDriver d) {
        assertTrue("the queue's songs are cached", d.runUntil(() -> {
            NowPlayingQueue q = NowPlayingQueue.Current();
            // Checks the current, next and cached-ahead players, skipping any that are null.
            for (TrackPlayer t : new TrackPlayer[]{q.get_CurrentTrack(), q.GetNextPlayer(), q.CurrentlyDownloadedTrack})
                if (t != null && t.isDownloading) return false;
            return true;
        }, 20000));
    }

    /** Lets ms of device time pass (timers, player positions and completions), running the app as it goes. */
    public static void advance(AppDriver d, long ms) {
        for (long done = 0; done < ms; done += 1000) {
            // For example, ms of 2500 idles 1000, 1000 and 500 ms, with d.step() after each slice,
            // while ms of 0 does nothing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, ms - done)));
            d.step();
        }
    }

    /** Whether the server has served a request starting with the text ("GET /path…"). */
    public static boolean requested(AppDriver d, String start) {
        // Iterates a copy of the request list and matches only at the start of each entry.
        for (String r : d.server.requests.toArray(new String[0])) if (r.startsWith(start)) return true;
        return false;
    }

    /** A pause of ms as a user makes it: on the wall clock and on the device's clock. */
    public static void wait(AppDriver d, long ms) {
        // Real time passes first, then the same span of looper time.
        AppDriver.sleep(ms);
        advance(d, ms);
    }

    /** Lets device time pass until the queue plays another track than 'from'. */
    public static boolean untilNextTrack(AppDriver d, TrackPlayer from, long maxDeviceMs) {
        for (long t = 0; t < maxDeviceMs; t += 1000) {
            advance(d, 1000);
            // After each device second, 50 ms of real time pass before the queue is checked.
            AppDriver.sleep(50);
            if (NowPlayingQueue.Current().get_CurrentTrack() != from && playing()) return true;
        }
        // Once maxDeviceMs of device time have passed, one more runUntil of up to 5000 checks the
        // same condition.
        return d.runUntil(() -> NowPlayingQueue.Current().get_CurrentTrack() != from && playing(), 5000);
    }

    /** The player notification's texts as its layout shows them. */
    public static List<String> notificationTexts(Context ctx) {
        // The notification is looked up under PlayerService.NOTIFICATION through the shadow
        // NotificationManager.
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PlayerService.NOTIFICATION);
        List<String> texts = new ArrayList<>();
        // A missing notification or contentView gives an empty list; otherwise the RemoteViews are
        // inflated and their visible texts collected.
        if (n != null && n.contentView != null) AppDriver.visibleTexts(n.contentView.apply(ctx, null), texts);
        return texts;
    }

    /** The metadata the app last gave its media session (what the lock screen, a car or a watch shows). */
    public static MediaMetadataCompat sessionMetadata(Context ctx) throws Exception {
        MediaSessionCompat s = MyMediaSession.getInstance(ctx);
        // The compat session keeps its state in an implementation object, and mMetadata is read
        // from whatever class that object has.
        Object impl = field(MediaSessionCompat.class, "mImpl").get(s);
        return (MediaMetadataCompat) field(impl.getClass(), "mMetadata").get(impl);
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // Walks from c up through its superclasses so that fields declared on a parent are found;
        // the first declaration found wins.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) { }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /**
     * Delivers a transport-control call to the app's media session as the system does for a
     * controller in another app (lock screen, Bluetooth, a car): MediaSession.dispatch&lt;Name&gt;.
     */
    public static void sessionCall(Context ctx, String name, Object... args) throws Exception {
        MediaSession fs = (MediaSession) MyMediaSession.getInstance(ctx).getMediaSession();
        // The caller is reported as the system UI package with the system uid.
        MediaSessionManager.RemoteUserInfo caller = new MediaSessionManager.RemoteUserInfo("com.android.systemui", 1000, Process.SYSTEM_UID);
        for (Method m : MediaSession.class.getDeclaredMethods()) {
            // Matches by name and by a parameter count one higher than args, because the extra
            // first parameter carries the caller; "Next" with no args resolves to
            // dispatchNext(caller).
            if (m.getName().equals("dispatch" + name) && m.getParameterTypes().length == args.length + 1) {
                m.setAccessible(true);
                Object[] all = new Object[args.length + 1];
                all[0] = caller;
                System.arraycopy(args, 0, all, 1, args.length);
                // Only the first matching method is invoked.
                m.invoke(fs, all);
                return;
            }
        }
        throw new NoSuchMethodException("dispatch" + name);
    }

    /** Taps the preference with the key on the settings screen. */
    @SuppressWarnings("deprecation")
    public static Preference clickPreference(PreferenceActivity s, String key) {
        PreferenceScreen screen = s.getPreferenceScreen();
        ListAdapter a = screen.getRootAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The list's header views take the first positions, so the adapter index is offset
                // by their count; the main looper is then idled so the click's work runs.
                screen.onItemClick(s.getListView(), null, i + s.getListView().getHeaderViewsCount(), a.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The colour at the centre of the artwork the server gives for the track's album. */
    public static int artworkColour(AppDriver d, long trackId) throws IOException {
        Library l = d.server.library;
        byte[] png = Streaming.png(l.album(l.track(trackId).aid), 64);
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The mask drops the alpha byte, leaving the 0xRRGGBB colour.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF;
    }

    /** Whether an image view with the id under root shows a bitmap with that colour at its centre. */
    public static boolean showsColour(View root, int id, int colour) {
        // Searches depth first and returns true on the first match.
        if (root.getId() == id && root instanceof ImageView && J16Ui.centreColour((ImageView) root) == colour) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (showsColour(((ViewGroup) root).getChildAt(i), id, colour)) return true;
        return false;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toByteArray();
        } finally {
            // The stream is closed in finally, even when a read throws.
            in.close();
        }
    }

    /**
     * A returning user on Wi-Fi (terms accepted, release notes seen) started to the wall, with the player's
     * modes at their defaults. A queue that an earlier test of the class left playing (the app's process
     * lives on between them) is stopped first, as the app would otherwise open on the player.
     */
    static TheWallActivity start(AppDriver d, String user) {
        // The app's process outlives each test, so a queue from an earlier test is stopped and
        // repeat is reset before the app starts.
        if (q() != null) {
            q().StopImpl();
            Settings.Current().set_RepeatMode(NowPlayingQueue.REPEAT_NONE);
        }
        // Removing the two keys leaves the app to use its defaults for them.
        prefs().edit().remove("Style").remove("MixSize").commit();
        Preferences.Current().CrossfadeMode(NowPlayingQueue.CROSSFADE_AUTO);
        Preferences.Current().SleepInterval(-1);
        ConnectivityManager cm = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Sources that match neither of mediaInfo's patterns last 20000 ms.
        mediaInfo(20000);
        Preferences.Current().TermsAccepted();
        Preferences.Current().UpdateShowWhatIsNew();
        Preferences.Current().ShouldNotifyAboutSecurityQuestion(false);
        // Every user signs in with the password "pw", and the result of startSignedIn is returned
        // as is.
        return d.startSignedIn(user, "pw");
    }

    /** The settings the app reads (what the settings screen writes). */
    static SharedPreferences prefs() {
        // Reads the private _self field of Preferences.Current(); because value returns an error
        // text instead of throwing, a missing field shows up here as a ClassCastException.
        return (SharedPreferences) value(Preferences.Current(), "_self");
    }

    /** Clicks one of the wall's big buttons (songs, albums, …): its inner button. */
    static void wallButton(Activity wall, int id) {
        wall.findViewById(id).findViewById(R.id._main).performClick();
    }

    static NowPlayingQueue q() { return NowPlayingQueue.Current(); }

    /** The track the queue is on, or null. */
    static Track currentTrack() {
        TrackPlayer p = q() == null ? null : q().get_CurrentTrack();
        return p == null ? null : p.get_Item().Track;
    }

    /** The title of the track the queue is on, or null. */
    static String current() {
        Track t = currentTrack();
        return t == null ? null : t.n;
    }

    /** True when the named track is the one sounding. */
    static boolean playing(String title) {
        return playing() && title.equals(current());
    }

    /** What the queue and its current player are doing, for failure messages. */
    static String describe() {
        if (q() == null) return "no queue";
        TrackPlayer p = q().get_CurrentTrack();
        // Each part is read in turn at the moment it is reached, so the parts can reflect slightly
        // different moments.
        return "queue " + queue() + " at " + q().getPlayingPosition() + " state " + q().GetState() + " busy " + q().IsBusy + " current "
            + (p == null ? null : p.get_Item().Track.n + " (preparing " + p.isPreparing + ", prepared " + p.isPrepared() + ", aborted "
            + p.isAborted + ", playing " + p.IsPlaying() + ", prepare thread " + p.is_PrepareThreadActive() + ", action " + value(p, "_prepareAction")
            + ", media " + (p.innerPlayer() == null ? null : p.innerPlayer().isPlayingInternal() + "/" + p.innerPlayer().isPlaying()) + ")");
    }

    private static Object value(Object o, String name) {
        try {
            // Any reflection failure is returned as its text instead of thrown, so describe never
            // fails while building a message.
            return field(o.getClass(), name).get(o);
        } catch (ReflectiveOperationException e) {
            return e.toString();
        }
    }

    /** The titles of the queue, in order. */
    static List<String> queue() {
        List<String> out = new ArrayList<>();
        // The queue is copied before it is iterated.
        for (TrackPlayer p : new ArrayList<>(q().Queue())) out.add(p.get_Item().Track.n);
        return out;
    }

    /** Moves the media players' clock on (the main looper's clock), running what falls due. */
    static void play(long ms) {
        // Moves the main looper's clock forward by ms and runs everything that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the current track play to its end. */
    static void toEnd() {
        TrackPlayer p = q().get_CurrentTrack();
        // For example, a GetDuration of 20 and a position of 5000 leave 15000 ms, so 15100 ms are
        // played and the extra 100 ms carries the player past its end; a position already past the
        // end plays just 100 ms.
        int left = p.GetDuration() * 1000 - p.GetCurrentPosition(true);
        play(Math.max(0, left) + 100);
    }

    /** The row of the screen's list that shows the text, or null. */
    static View row(Activity a, String text) {
        AbsListView list = (AbsListView) a.findViewById(R.id._base_listview);
        // Screens without _base_listview have no rows.
        if (list == null) return null;
        // Only rows currently laid out as children are searched, so a row scrolled off screen is
        // not found.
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
        // The adapter position comes from the list itself, and it can differ from the child index
        // once the list has scrolled.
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
            // Items with null or empty text are left out of the result.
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
                // A fresh view for the item is built with getView and passed to the click.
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
        // Waits up to 20 s for the row; on timeout, the failure message lists the texts visible in
        // the list.
        if (!d.runUntil(() -> row(a, rowText) != null, 20000)) {
            List<String> texts = new ArrayList<>();
            View list = a.findViewById(R.id._base_listview);
            if (list != null) AppDriver.visibleTexts(list, texts);
            throw new AssertionError("no row " + rowText + " on " + a.getClass().getSimpleName() + ": " + texts);
        }
        // The row is looked up again, because the list may have rebuilt its views during the wait.
        row(a, rowText).findViewById(R.id._line_item_more).performClick();
        shown();
        // Never returns false, since a missing item throws; titleMenu differs by returning
        // choose's result.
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

    /** Opens the navigation drawer and clicks the item with the text (DownloadUi.nav), then lets the app run on. */
    static boolean nav(Activity a, String text) {
        // When DownloadUi.nav fails, no looper time passes.
        if (!DownloadUi.nav(a, text)) return false;
        play(500);
        return true;
    }

    /** Opens the drawer's item and runs until the screen shows. */
    static <T extends Activity> T navTo(AppDriver d, String item, Class<T> screen) {
        assertTrue(nav(d.current, item));
        T a = d.runUntilScreen(screen, 20000);
        assertNotNull(item + " opens", a);
        return a;
    }

    /** A finger on the view: down at (x0, y0), moving to (x1, y1), and up there; holdMs between down and move. */
    static void drag(View v, float x0, float y0, float x1, float y1, long holdMs) {
        long t = SystemClock.uptimeMillis();
        // For example, a drag from y0 of 100 to y1 of 20 sends moves at 80, 60, 40 and 20, then
        // the up at 20.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (holdMs > 0) play(holdMs);
        // The moves and the up all carry the time read after the hold.
        t = SystemClock.uptimeMillis();
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The library track with the title, on the server. */
    static Library.Track track(AppDriver d, String title) {
        // The first track whose title matches exactly wins, and no match throws an AssertionError.
        for (Library.Track t : d.server.library.tracks) if (t.n.equals(title)) return t;
        throw new AssertionError("no track " + title);
    }

    /** Sets the rating the server holds for the track, as if the user had rated it on another device. */
    static void rate(AppDriver d, String title, int rating) {
        try {
            // The field is reached by reflection and made accessible before it is written.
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
        // Plays the album from its row menu on the Albums screen, then waits for its first song,
        // "Morning Road", to sound.
        assertTrue(rowMenu(d, "First Light", "Play"));
        assertTrue("the album's first song plays", d.runUntil(() -> playing("Morning Road"), 30000));
        PlayerActivityNew p = d.runUntilScreen(PlayerActivityNew.class, 10000);
        assertNotNull("the player screen opens", p);
        return p;
    }
}
