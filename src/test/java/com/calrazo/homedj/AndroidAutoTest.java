/*
 * Drives MusicBrowsingService the way a car's media browser would: it asks for a root, loads the
 * children of media ids and sends PlayFromMediaId through the app's media session, then checks
 * what NowPlayingQueue plays. Each test gets an AppDriver from PlaybackHelp.signedIn, and
 * children() only finishes while that driver steps the app, because the service may answer after
 * it returns. The second test changes a stub server track in place and puts back its id, its name
 * and the Style preference in a finally block, even when an assertion fails.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.support.v4.media.BrowseResult;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.calrazo.homedj.domain.MusicBrowsingService;
import com.calrazo.homedj.domain.MyMediaSession;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.stubs.server.Library;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Android Auto's media browser (MusicBrowsingService) and playing from its menus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekingReceiver.class)
public class AndroidAutoTest {
    /**
     * The caller package that onGetRoot is expected to accept; other packages get no root.
     */
    private static final String ANDROID_AUTO = "com.google.android.projection.gearhead";

    @Before
    public void setUp() throws Exception {
        PlaybackHelp.mediaInfo(60000);
    }

    /**
     * onLoadChildren may send its result later, so the driver is stepped for up to 10 s until it
     * is sent. A timeout fails the test here rather than returning a null list.
     */
    private static List<MediaBrowserCompat.MediaItem> children(AppDriver d, MusicBrowsingService s, String id) {
        BrowseResult<List<MediaBrowserCompat.MediaItem>> r = new BrowseResult<>();
        s.onLoadChildren(id, r);
        assertTrue(d.runUntil(r::isSent, 10000));
        return r.value();
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> l = new ArrayList<>();
        // String.valueOf turns a missing title into the text "null" instead of throwing, so
        // lookups by title still work on untitled entries.
        for (MediaBrowserCompat.MediaItem i : items) l.add(String.valueOf(i.getDescription().getTitle()));
        return l;
    }

    private static MediaBrowserCompat.MediaItem item(List<MediaBrowserCompat.MediaItem> items, String title) {
        for (MediaBrowserCompat.MediaItem i : items) if (title.equals(String.valueOf(i.getDescription().getTitle()))) return i;
        // The failure lists every title that was offered, to show what the browser returned
        // instead.
        throw new AssertionError("no item " + title + " in " + titles(items));
    }

    @Test
    public void androidAutoBrowsesTheMenusAndPlaysFromThem() throws Exception {
        AppDriver d = PlaybackHelp.signedIn("t13b_car");
        ServiceController<MusicBrowsingService> car = Robolectric.buildService(MusicBrowsingService.class).create();
        MusicBrowsingService browser = car.get();

        // Android Auto may browse; an unknown app may not
        int otherApp = Process.myUid() + 1000;
        // The uid is shifted away from the test process's own uid so that the caller looks like
        // another app. Only the package name then decides the outcome: the car package gets a root
        // and the unknown package gets null.
        MediaBrowserServiceCompat.BrowserRoot root = browser.onGetRoot(ANDROID_AUTO, otherApp, null);
        assertNotNull(root);
        assertNull(browser.onGetRoot("com.example.unknown", otherApp + 1, null));
        // With nothing playing, the root lists exactly these four entries in this order. Comparing
        // the list's toString checks both the order and the count.
        assertEquals(titles(children(d, browser, root.getRootId())).toString(), "[Shuffle All, Playlists, Create Mix, Go Offline]");
        assertTrue(titles(children(d, browser, MusicBrowsingService.MEDIA_ID_MUSICS_PLAYLISTS)).contains("Imported"));

        // an imported playlist of the home computer plays from the car
        MediaBrowserCompat.MediaItem jazz = item(children(d, browser, MusicBrowsingService.MEDIA_ID_MUSICS_IMPORTED_LISTS), "Jazz Collection");
        assertTrue(jazz.isPlayable());
        // The command is sent to the session by name with null extras. Playback starts
        // asynchronously, so the test waits until the queue's playlist carries the chosen name.
        PlaybackHelp.sessionCall(d.app, "PlayFromMediaId", jazz.getMediaId(), null);
        assertTrue(d.runUntil(() -> PlaybackHelp.playing() && "Jazz Collection".equals(NowPlayingQueue.Current().Playlist().Name()), 20000));
        // The genre check ties the track that plays to the content of the chosen playlist, not
        // only to its name.
        assertEquals("Jazz", PlaybackHelp.currentTrack().Genre());
        // the car's queue shows the songs' album artwork
        Object session = PlaybackHelp.field(MediaSessionCompat.class, "mImpl").get(MyMediaSession.getInstance(d.app));
        MediaSessionCompat.QueueItem first = (MediaSessionCompat.QueueItem) ((List<?>) PlaybackHelp.field(session.getClass(), "mQueue").get(session)).get(0);
        CastTest.albumArtwork(d, first.getDescription().getIconUri().toString(), NowPlayingQueue.Current().Get(0).get_Item().Track);

        // with a song playing, the root offers more of its artist, album or genre
        List<MediaBrowserCompat.MediaItem> top = children(d, browser, root.getRootId());
        // Once a song plays, this entry comes first in the root, ahead of the fixed entries.
        assertEquals("Play more from", titles(top).get(0));
        List<MediaBrowserCompat.MediaItem> more = children(d, browser, top.get(0).getMediaId());
        String album = PlaybackHelp.currentTrack().AlbumName();
        // Throws if the current track's album is not among the offered entries.
        MediaBrowserCompat.MediaItem byAlbum = item(more, album);
        PlaybackHelp.sessionCall(d.app, "PlayFromMediaId", byAlbum.getMediaId(), null);
        assertTrue(d.runUntil(() -> PlaybackHelp.playing() && album.equals(NowPlayingQueue.Current().Playlist().Name()), 20000));
        assertEquals(album, PlaybackHelp.currentTrack().AlbumName());
        // the car goes away
        car.destroy();
    }

    /**
     * Plays a local playlist, then asks twice for Create Mix while the stub server lists the
     * current song under a new id. On the first try the song also has a temporary name, and the
     * app must ask the server for an id by name. On the second try, with the name put back, a mix
     * of the song under its new id must play, while the phone's playlist still lists the song.
     */
    @Test
    public void aMixFromTheCarOfASongTheHomeComputerRenumberedKeepsTheSongInItsPlaylist() throws Exception {
        AppDriver d = PlaybackHelp.signedIn("t13b_car");
        // Puts the playlist on the stub server and syncs it with the network on, so that it
        // appears under the local lists.
        PlaylistUi.onServer(d, "t13b_car", "Evenings", "Afterglow", "Candle Smoke");
        DownloadUi.network(d.app, true);
        PlaylistUi.syncNow(d, PlaylistUi.open(d, (TheWallActivity) d.current));
        ServiceController<MusicBrowsingService> car = Robolectric.buildService(MusicBrowsingService.class).create();
        MusicBrowsingService browser = car.get();
        // Kept because "Play more from", which leads to Create Mix, is the root's first child only
        // while a song plays.
        String rootId = browser.onGetRoot(ANDROID_AUTO, Process.myUid() + 1000, null).getRootId();
        PlaybackHelp.sessionCall(d.app, "PlayFromMediaId", item(children(d, browser, MusicBrowsingService.MEDIA_ID_MUSICS_LOCAL_LISTS), "Evenings").getMediaId(), null);
        assertTrue(d.runUntil(() -> PlaybackHelp.playing("Afterglow"), 20000));

        List<MediaBrowserCompat.MediaItem> more = children(d, browser, children(d, browser, rootId).get(0).getMediaId());
        String createMix = item(more, "Create Mix").getMediaId();
        // Removed again in the finally block so that the preference does not outlast this test.
        PlaybackHelp.prefs().edit().putString("Style", "200").commit();

        // the home computer rescans: the song is first missing, then back under a new id
        Library.Track song = PlaybackHelp.track(d, "Afterglow");
        // Saved so that it can be put back in finally. Adding 500 gives a different id, for
        // example 7 becomes 507.
        long oldId = song.id;
        song.id = oldId + 500;
        song.n = "Afterglow (rescanning)";
        try {
            // Only requests made after this count are searched, so earlier lookups cannot satisfy
            // the check.
            int before = d.server.requests.size();
            PlaybackHelp.sessionCall(d.app, "PlayFromMediaId", createMix, null);
            assertTrue(d.runUntil(() -> d.server.requests.subList(before, d.server.requests.size()).contains("GET /HomeDJ/TrackService.svc/GetTrackIdByName"), 20000));
            // Runs the app until no new screen has come for 0.5 s, at most 5 s, so that the first
            // attempt finishes before the name is put back.
            d.settle(500, 5000);
            song.n = "Afterglow";
            PlaybackHelp.sessionCall(d.app, "PlayFromMediaId", createMix, null);
            // song.id is read when the check runs, so the track that plays must carry the shifted
            // id.
            assertTrue("a mix of the song under its new id plays: " + PlaybackHelp.describe(),
                d.runUntil(() -> PlaybackHelp.playing("Afterglow") && NowPlayingQueue.Current().IsMix() && PlaybackHelp.currentTrack().id == song.id, 20000));
            // The playlist must still list the song in its original place after the song's id
            // changed.
            assertEquals("the phone's playlist keeps the song", Arrays.asList("Afterglow", "Candle Smoke"), PlaylistUi.songs("Evenings"));
        } finally {
            song.n = "Afterglow";
            song.id = oldId;
            PlaybackHelp.prefs().edit().remove("Style").commit();
            car.destroy();
        }
    }
}
