/*
 * Checks what the library screens show once the app is offline. While still online, the test
 * caches the album "Late Set" and the song "Canopy" through row menus, then waits until five track
 * ids are marked downloaded. It then goes offline from the drawer, waits for a fresh wall, and
 * snapshots the stub server's request log. Next it checks the wall's counts and walks songs,
 * artists, one artist's albums, an album, albums and genres, each of which must list only cached
 * items. Finally it checks that no request after the snapshot reached the service or the track and
 * genre endpoints.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.ui.AlbumDetailsActivity;
import com.calrazo.homedj.ui.AlbumsActivity;
import com.calrazo.homedj.ui.ArtistAlbumsActivity;
import com.calrazo.homedj.ui.ArtistsActivity;
import com.calrazo.homedj.ui.GenresActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Offline, the library screens list what the database holds: the songs cached on the phone and their artists, albums and genres. */
@RunWith(RobolectricTestRunner.class)
public class OfflineBrowseTest {
    /**
     * Passed to BrowseUi.nav to pick the drawer entry whose confirmation dialog switches the app
     * offline.
     */
    static final long NAV_OFFLINE_ONLINE = 12;

    /**
     * Any Throwable, such as a track not yet in the database, counts as not downloaded, so
     * runUntil keeps polling instead of failing; an empty id list gives true.
     */
    static boolean downloaded(long... ids) {
        try {
            for (long id : ids) if (!Track.Get(id).get_IsDownloaded()) return false;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Clicks the big button's inner _main view, then hands BrowseUi.opened the screen that was
     * current before the click together with the expected screen class.
     */
    static <T extends Activity> T open(AppDriver d, TheWallActivity wall, int button, Class<T> cls) {
        Activity before = d.current;
        wall.findViewById(button).findViewById(R.id._main).performClick();
        return BrowseUi.opened(d, before, cls);
    }

    @Test
    public void offlineTheListsHoldOnlyTheCachedSongs() throws Exception {
        AppDriver d = new AppDriver();
        ConnectivityManager cm = (ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported so that the online part runs with a network until
        // the test itself switches offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TheWallActivity wall = BrowseUi.wall(d, "t12offline");

        // cached on the phone: the album Late Set and the song Canopy
        AlbumsActivity albums = open(d, wall, R.id._albums, AlbumsActivity.class);
        AbsListView l = BrowseUi.rows(d, albums, 8);
        BrowseUi.menu(d, albums, l, BrowseUi.names(l).indexOf("Late Set"), "Download");
        TracksActivity songs = open(d, wall, R.id._songs, TracksActivity.class);
        AbsListView s = BrowseUi.rows(d, songs, 30);
        BrowseUi.menu(d, songs, s, BrowseUi.names(s).indexOf("Canopy"), "Download");
        assertTrue("the songs are cached", d.runUntil(() -> downloaded(1012, 1013, 1014, 1015, 1022), 60000));

        // Go Offline from the drawer
        Activity top = d.current;
        BrowseUi.nav(d, top, NAV_OFFLINE_ONLINE);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The old wall is excluded and a finishing wall is rejected, so the wait ends only on the
        // wall started after the switch.
        assertTrue(d.runUntil(() -> WCFClient.IsOffline() && d.current instanceof TheWallActivity && d.current != wall && !d.current.isFinishing(), 30000));
        d.settle(1500, 20000);
        TheWallActivity off = (TheWallActivity) d.current;
        assertEquals("MUZECAST (offline)", ((TextView) off.findViewById(R.id._wall_title)).getText().toString());
        // The copy fixes the log's length at this moment, and only requests logged after it are
        // judged at the end.
        List<String> before = new ArrayList<>(d.server.requests);

        View w = off.getWindow().getDecorView();
        assertTrue(d.runUntil(() -> WallTest.count(w, R.id._songs).equals("5"), 20000));
        assertEquals("2", WallTest.count(w, R.id._artists));
        assertEquals("2", WallTest.count(w, R.id._albums));
        assertEquals("2", WallTest.count(w, R.id._genres));

        TracksActivity cachedSongs = open(d, off, R.id._songs, TracksActivity.class);
        assertEquals(Arrays.asList("Blue Hour", "Canopy", "Midnight Swing", "Smoky Room", "Walking Bass"), BrowseUi.names(BrowseUi.rows(d, cachedSongs, 5)));

        ArtistsActivity artists = open(d, off, R.id._artists, ArtistsActivity.class);
        AbsListView a = BrowseUi.rows(d, artists, 2);
        assertEquals(Arrays.asList("Blue Note Trio", "Circuit Garden"), BrowseUi.names(a));
        // Row 1 is "Circuit Garden", whose only cached album is "Overgrowth", holding the single
        // song "Canopy".
        BrowseUi.tap(d, a, 1);
        ArtistAlbumsActivity artistAlbums = BrowseUi.opened(d, artists, ArtistAlbumsActivity.class);
        AbsListView aa = BrowseUi.rows(d, artistAlbums, 1);
        assertEquals(Collections.singletonList("Overgrowth"), BrowseUi.names(aa));
        BrowseUi.tap(d, aa, 0);
        AlbumDetailsActivity album = BrowseUi.opened(d, artistAlbums, AlbumDetailsActivity.class);
        assertEquals(Collections.singletonList("Canopy"), BrowseUi.names(BrowseUi.rows(d, album, 1)));

        AlbumsActivity cachedAlbums = open(d, off, R.id._albums, AlbumsActivity.class);
        assertEquals(Arrays.asList("Late Set", "Overgrowth"), BrowseUi.names(BrowseUi.rows(d, cachedAlbums, 2)));

        // offline the GENRES button lists the genres themselves (groups need the server)
        GenresActivity genres = open(d, off, R.id._genres, GenresActivity.class);
        assertEquals(Arrays.asList("Electronic", "Jazz"), BrowseUi.names(BrowseUi.rows(d, genres, 2)));

        // Pressing the mixes button opens a dialog instead of a screen, and its message is read
        // from the latest dialog.
        off.findViewById(R.id._mixes).findViewById(R.id._main).performClick();
        assertEquals("Folder browsing is disabled because Muzecast is OFFLINE.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // The sub-list is copied before removeIf, because removing from a subList view would also
        // remove entries from the server's own request list.
        List<String> after = new ArrayList<>(d.server.requests.subList(before.size(), d.server.requests.size()));
        // Only requests whose text contains one of the three markers are kept for the emptiness
        // check.
        after.removeIf(r -> !r.contains("Service.svc") && !r.contains("/mobile/track") && !r.contains("/mobile/genre"));
        assertEquals("offline, nothing asks the server for the library", Collections.emptyList(), after);
    }
}
