/*
 * Static helpers for the playlist tests, covering four jobs: plant playlists in the stub cloud
 * (onServer), start the app and wait out its start-up sync (start), read the phone's database
 * (local, songs) and the cloud (cloud, cloudSongs), and drive the playlists screen (open, tab,
 * rowMenu, name). A sync is tracked three ways. syncs counts header requests the stub server
 * recorded. syncEnds counts the service's end broadcasts, including ones that made no request.
 * syncDone checks that the service has stopped itself. The usual order is onServer, start, open,
 * tab, rowMenu or syncNow, then compare songs with cloudSongs.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;

import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.ui.PlaylistFragmentsActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Playlists;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The playlists screen's tabs and rows as the user sees them, and the playlists the phone and the cloud hold. */
final class PlaylistUi {
    private PlaylistUi() { }

    /**
     * The exact text the stub server records for a sync's first request; syncs counts entries
     * equal to it.
     */
    static final String SYNC_HEADERS = "GET " + Playlists.SYNC + "GetServerSyncHeaders";

    /** A returning user on Wi-Fi, started to the wall with the start-up playlist sync done. */
    static TheWallActivity start(AppDriver d, String user) {
        return start(d, user, true);
    }

    /** A returning user on Wi-Fi or mobile data, started to the wall (nothing playing) with the start-up playlist sync done. */
    static TheWallActivity start(AppDriver d, String user, boolean wifi) {
        // Playback left over from an earlier test in the same process is stopped, so the wall
        // starts with nothing playing.
        if (PlaybackHelp.q() != null) PlaybackHelp.q().StopImpl();
        // a fresh process has not synced yet (the app's statics outlive a test)
        lastSync(0);
        PlaybackHelp.mediaInfo(20000);
        // Registered before the app starts, so the end of the start-up sync is counted.
        int[] ends = syncEnds(d);
        assertNotNull("the app starts on the wall", DownloadUi.start(d, user, wifi));
        // Both the end broadcast and the stopped service are required, so no sync is still running
        // when the test goes on.
        assertTrue("the start-up sync ends", d.runUntil(() -> ends[0] > 0 && syncDone(d), 20000));
        assertTrue(d.current instanceof TheWallActivity);
        return (TheWallActivity) d.current;
    }

    /** Sets when the app last started a sync (epoch ms; 0: never), which it keeps for the process's life. */
    static void lastSync(long at) {
        try {
            // The field is static, so setLong takes null as its target; a missing field becomes an
            // AssertionError.
            java.lang.reflect.Field f = com.calrazo.homedj.domain.PlaylistSyncService.class.getDeclaredField("_lastSyncTime");
            f.setAccessible(true);
            f.setLong(null, at);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** How many syncs the cloud has seen begin (each asks for the user's playlist headers first). */
    static int syncs(AppDriver d) {
        // The count is taken while holding the requests list's lock, because Collections.frequency
        // iterates the list.
        synchronized (d.server.requests) {
            return java.util.Collections.frequency(d.server.requests, SYNC_HEADERS);
        }
    }

    /** Counts the syncs the app ends from now on (the sync service announces each end, also one that made no request). */
    static int[] syncEnds(AppDriver d) {
        // One-element array so the receiver can increment it and the caller can read it. The
        // receiver is registered for MSG_SYNC_ENDED and counts every end from this point on.
        int[] n = new int[1];
        android.support.v4.content.LocalBroadcastManager.getInstance(d.app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(android.content.Context c, android.content.Intent i) { n[0]++; }
        }, new android.content.IntentFilter(com.calrazo.homedj.domain.PlaylistSyncService.MSG_SYNC_ENDED));
        return n;
    }

    /** Taps the screen header's sync button and runs until that sync has ended. */
    static void syncNow(AppDriver d, android.app.Activity a) {
        // The count is read before the click, so the wait needs at least one new header request,
        // then the service stopped.
        int before = syncs(d);
        a.findViewById(R.id._sync_playlists).performClick();
        assertTrue("the sync button syncs", d.runUntil(() -> syncs(d) > before && syncDone(d), 20000));
    }

    /** The sync service (an IntentService) has handled what it was sent and stopped itself. */
    static boolean syncDone(AppDriver d) {
        com.calrazo.homedj.domain.PlaylistSyncService s = d.service(com.calrazo.homedj.domain.PlaylistSyncService.class);
        // A service that was never started or is gone (null) counts as done, the same as one that
        // stopped itself.
        boolean done = s == null || org.robolectric.Shadows.shadowOf(s).isStoppedBySelf();
        DownloadUi.services(d);
        return done;
    }

    /** A playlist the user made on another device, as the cloud holds it. */
    static Playlists.Stored onServer(AppDriver d, String user, String name, String... titles) {
        Playlists.Stored p = new Playlists.Stored();
        // A random id keys the record. Each item is "trackId,0". Both dates and created are set a
        // minute in the past, so any later change stamped with now is newer. The sid grows with
        // the user's playlist count, e.g. 902 for the third.
        p.rec.PlaylistID = UUID.randomUUID().toString();
        p.rec.Name = name;
        p.rec.Items = new String[titles.length];
        for (int i = 0; i < titles.length; i++) p.rec.Items[i] = PlaybackHelp.track(d, titles[i]).id + ",0";
        p.rec.HeaderChangedDate = p.rec.ContentChangedDate = p.created = System.currentTimeMillis() - 60000;
        p.sid = 900 + d.server.playlists.of(user).size();
        d.server.playlists.of(user).put(p.rec.PlaylistID, p);
        return p;
    }

    /** The user's playlist of that name on the cloud (not deleted), or null. */
    static Playlists.Stored cloud(AppDriver d, String user, String name) {
        // Iterates a copy of the values; deleted records are skipped and the first name match
        // wins.
        for (Playlists.Stored p : new ArrayList<>(d.server.playlists.of(user).values())) if (name.equals(p.rec.Name) && !p.deleted) return p;
        return null;
    }

    /** The song titles of a cloud playlist, in order. */
    static List<String> cloudSongs(AppDriver d, String user, String name) {
        List<String> out = new ArrayList<>();
        Playlists.Stored p = cloud(d, user, name);
        // No such playlist gives null; a playlist with no Items array gives an empty list.
        if (p == null || p.rec.Items == null) return p == null ? null : out;
        for (String item : p.rec.Items) {
            // The id is the part before the comma; an id the stub library lacks is reported as "#"
            // plus the raw item, e.g. "#999999,0".
            com.calrazo.stubs.server.Library.Track t = d.server.library.track(Long.parseLong(item.split(",")[0]));
            out.add(t == null ? "#" + item : t.n);
        }
        return out;
    }

    /** The phone's saved playlist (list or mix) of that name, or null. */
    static Playlist local(String name) {
        try {
            // Asks for up to 100 playlists of any type filtered by the name; only an exact name
            // match is returned.
            for (Playlist p : Playlist.GetList(0, name, new int[]{Playlist.PLAYLIST_ANY}, 0, 100, 0)) if (name.equals(p.Name())) return p;
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /** The song titles the phone's database holds for the playlist of that name, in order; null when there is none. */
    static List<String> songs(String name) {
        Playlist p = local(name);
        return p == null ? null : songs(p);
    }

    /** The song titles the phone's database holds for the playlist, in order. */
    static List<String> songs(Playlist p) {
        List<String> out = new ArrayList<>();
        // The cursor is closed by try-with-resources; any failure while reading becomes an
        // AssertionError.
        try (Cursor c = PlaylistItem.GetCursor(p.Id(), p.Type(), 0, 0, true)) {
            while (c.moveToNext()) {
                PlaylistItem item = new PlaylistItem();
                PlaylistItem.FillFromStandardCursor(p.Id(), item, c);
                out.add(item.Track.n);
            }
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /** Opens the playlists screen from the wall's Playlists button. */
    static PlaylistFragmentsActivity open(AppDriver d, TheWallActivity wall) {
        PlaybackHelp.wallButton(wall, R.id._playlists);
        return BrowseUi.screen(d, PlaylistFragmentsActivity.class);
    }

    /** The tab titles. */
    static List<String> tabs(PlaylistFragmentsActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id._viewpager);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) out.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        return out;
    }

    /** Swipes to the tab of that title and returns its list once it shows the row (or any row when row is null). */
    static AbsListView tab(AppDriver d, PlaylistFragmentsActivity a, String title, String row) {
        ViewPager pager = (ViewPager) a.findViewById(R.id._viewpager);
        // The tab is found by its title's index; a missing title fails with the titles that do
        // exist.
        int i = tabs(a).indexOf(title);
        assertTrue("tab " + title + " in " + tabs(a), i >= 0);
        // Jumps without a smooth scroll, then steps once so the page can be created before
        // polling.
        pager.setCurrentItem(i, false);
        d.step();
        AbsListView[] l = new AbsListView[1];
        boolean shown = d.runUntil(() -> {
            Fragment f = fragment(a, i);
            // The list stays null until the tab's fragment exists and has its view.
            l[0] = f == null || f.getView() == null ? null : (AbsListView) f.getView().findViewById(R.id._base_listview);
            return l[0] != null && l[0].getAdapter() != null && (row == null ? l[0].getAdapter().getCount() > 0 : names(l[0]).contains(row));
        }, 20000);
        // On failure the message shows the names the list did show, or null when it never got an
        // adapter.
        assertTrue(title + " lists " + row + ": " + (l[0] == null || l[0].getAdapter() == null ? null : names(l[0])), shown);
        return l[0];
    }

    private static Fragment fragment(PlaylistFragmentsActivity a, int position) {
        // The fragment whose get_Title equals the pager's title at that position; null while no
        // such fragment exists yet.
        String title = tabs(a).get(position);
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.calrazo.homedj.ui.fragments.PlaylistFragmentBase
                    && title.equals(((com.calrazo.homedj.ui.fragments.PlaylistFragmentBase) f).get_Title())) return f;
        }
        return null;
    }

    /** The playlist names a list shows, in order. */
    static List<String> names(AbsListView l) {
        List<String> out = new ArrayList<>();
        // Playlist rows give their Name; other rows go through BrowseUi.name.
        for (Object o : BrowseUi.items(l)) out.add(o instanceof Playlist ? ((Playlist) o).Name() : BrowseUi.name(o));
        return out;
    }

    /** The songs a list of playlist items shows, in order. */
    static List<String> titles(AbsListView l) {
        List<String> out = new ArrayList<>();
        // Only PlaylistItem rows are taken; any other row is skipped.
        for (Object o : BrowseUi.items(l)) if (o instanceof PlaylistItem) out.add(((PlaylistItem) o).Track.n);
        return out;
    }

    /** The name prompt on screen (not the progress box that may show while it is made ready), or null. */
    static android.app.AlertDialog prompt() {
        android.app.AlertDialog a = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Only the dialog holding the prompt's text field counts, so a progress box that is
        // showing returns null.
        return a != null && a.isShowing() && a.findViewById(R.id._alert_prompt_text) != null ? a : null;
    }

    /** Answers the name prompt on screen: types the name and taps Save. */
    static void name(AppDriver d, String name) {
        assertTrue("a name is asked for", d.runUntil(() -> prompt() != null, 10000));
        android.app.AlertDialog ask = prompt();
        ((android.widget.EditText) ask.findViewById(R.id._alert_prompt_text)).setText(name);
        // Tapping Save is followed by one step so the prompt's result is handled before the caller
        // checks it.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        d.step();
    }

    /** Opens the row's "more" menu on the list; returns the entries shown. */
    static List<String> rowMenu(AppDriver d, PlaylistFragmentsActivity a, AbsListView l, String name) {
        // The row is found by name in the list's current order; the more button opens the popup,
        // and the entries are returned for the caller to pick.
        int pos = names(l).indexOf(name);
        assertTrue(name + " in " + names(l), pos >= 0);
        BrowseUi.row(d, l, pos).findViewById(R.id._line_item_more).performClick();
        PlaybackHelp.shown();
        return BrowseUi.popupEntries(a);
    }
}
