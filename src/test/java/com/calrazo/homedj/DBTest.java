/*
 * The app's SQLite layer is tested directly: DB, TestDb and the dbGet and dbGetList methods of the
 * library services, with no screens involved. setUp saves the global user name and Preferences
 * instance and tearDown puts them back, and offline mode is switched off at both ends, because
 * tests change these shared statics. Tracks are saved as a download would save them, and may then
 * be marked as cached. The tests cover the library surviving a restart, old playlist tables being
 * moved on upgrade, library lists counting only cached tracks, and playlists keeping their order
 * while leaving out uncached tracks when offline.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.AlbumResponse;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.ArtistResponse;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreResponse;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedj.settings.AppSettings;
import com.calrazo.homedj.wcf.AlbumService;
import com.calrazo.homedj.wcf.ArtistService;
import com.calrazo.homedj.wcf.GenreService;
import com.calrazo.homedj.wcf.TrackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
    private Application app;
    private String encUserName;
    private Preferences preferences;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        encUserName = AppSettings.EncUserName;
        preferences = Preferences._this;
        AppSettings.EncUserName = "user-of-this-test";
        WCFClient.SetOfflineMode(false);
        // Every test starts the database with true, while tests that model a later app start call
        // TestDb.start again with false.
        TestDb.start(app, true);
    }

    @After
    public void tearDown() throws Exception {
        TestDb.stop();
        WCFClient.SetOfflineMode(false);
        AppSettings.EncUserName = encUserName;
        Preferences._this = preferences;
    }

    private static Track track(long id, String album, int albumId, String artist, int artistId, String genre, int genreId) {
        Track t = new Track();
        // Each track gets the name "Song <id>" and 180 seconds, so assertions can predict its name
        // from its id.
        t.id = id; t.n = "Song " + id; t.d = 180;
        t.an = album; t.aid = albumId; t.pn = artist; t.pid = artistId; t.g = genre; t.gid = genreId;
        return t;
    }

    /** As DownloadService stores a track it fetches, then as the downloader records the cached file. */
    private static Track save(final Track t, boolean cached) {
        // Saving runs inside DB.Execute, which hands the SQLiteDatabase to the callback.
        DB.Execute("save", new OnDbExecute<Object>() {
            public Object run(SQLiteDatabase db) { t.Save(db); return null; }
        });
        if (cached) cache(t);
        return t;
    }

    private static void cache(Track t) {
        // Recording a local file at Optimal quality is what makes get_IsDownloaded report true and
        // brings the track into the cached-only counts.
        t.Update(4000, 4000, QualityEnum.Optimal, "/music/" + t.id + ".mp3");
    }

    private static long[] ids(PlaylistItem[] items) {
        long[] r = new long[items.length];
        for (int i = 0; i < items.length; i++) r[i] = items[i].Track.id;
        return r;
    }

    @Test
    public void initOnTheNextStartKeepsTheLibrary() throws Exception {
        save(track(1, "Blue", 10, "Ann", 20, "Rock", 30), true);

        // Starting again with false acts as the next app start; the track saved before must still
        // be there, downloaded.
        TestDb.start(app, false);

        Track back = TrackService.dbGet(1);
        assertEquals("Song 1", back.n);
        assertEquals("Blue", back.AlbumName());
        assertTrue(back.get_IsDownloaded());
    }

    @Test
    public void oldPlaylistTablesAreMovedIntoTheNewOnesOnUpgrade() throws Throwable {
        SQLiteDatabase db = DB.Open(false);
        // The old-format tables are created and filled by hand before the restart, so the upgrade
        // has data to move.
        db.execSQL("CREATE TABLE T_PLAYLIST (_id INTEGER PRIMARY KEY, playlist_name TEXT, playlist_type INTEGER, seed_id INTEGER, seed_type INTEGER,"
                + " album_name TEXT, album_hash INTEGER, artist_name TEXT, genre_name TEXT, is_shuffled_f INTEGER, is_gapless_f INTEGER,"
                + " mix_style INTEGER, mix_variety INTEGER, play_count INTEGER, play_d INTEGER, created_d INTEGER, changed_d INTEGER)");
        db.execSQL("CREATE TABLE T_PLAYLIST_TRACK (playlist_id INTEGER, _id INTEGER, track_id INTEGER, status_v INTEGER, song_s TEXT,"
                + " tracknum_v INTEGER, seconds_v INTEGER, bitrate_v INTEGER, type_s TEXT, genre_name TEXT, guid TEXT, album_id INTEGER,"
                + " album_name TEXT, album_hash INTEGER, year_v INTEGER, artist_id INTEGER, artist_name TEXT)");
        db.execSQL("INSERT INTO T_PLAYLIST (_id, playlist_name, playlist_type, seed_id, seed_type, play_count, play_d, created_d, changed_d)"
                + " VALUES (7, 'Road trip', 0, 102, 0, 0, 0, 1, 1)");
        // The old track rows are inserted with _id 1 for track 102 and _id 2 for track 101, while
        // their tracknum values run the other way (2 and 1).
        db.execSQL("INSERT INTO T_PLAYLIST_TRACK VALUES (7, 1, 102, 0, 'Later', 2, 200, 320, 'mp3', 'Rock', 'g2', 10, 'Blue', 5, 1999, 20, 'Ann')");
        db.execSQL("INSERT INTO T_PLAYLIST_TRACK VALUES (7, 2, 101, 0, 'Sooner', 1, 100, 320, 'mp3', 'Rock', 'g1', 10, 'Blue', 5, 1999, 20, 'Ann')");
        // Preferences are loaded fresh with a user name, and AppSettings.EncUserName is set to the
        // encrypted upper-case form of the same name, before the restart runs the upgrade.
        Preferences._this = null;
        Preferences.load(app, "device-of-this-test");
        Preferences.Current().Secured().UserName("alice");
        AppSettings.EncUserName = Enc.light().encryptAsBase64("ALICE".getBytes("UTF-8"));

        TestDb.start(app, false);

        Playlist pl = Playlist.Load(7, Playlist.LIST);
        assertEquals("Road trip", pl.Name());
        assertEquals(2, pl.SongCount());
        PlaylistItem[] items = PlaylistItem.GetItems(7, Playlist.LIST, 0, 100);
        // The moved songs keep the old _id order (102, then 101), not the order of their track ids
        // or track numbers.
        assertArrayEquals(new long[]{102, 101}, ids(items));
        assertEquals("Later", items[0].Track.n);
        // After the move, the old playlist table no longer exists.
        assertFalse(DB.IsTableExist(DB.Open(false), null, "T_PLAYLIST"));
    }

    @Test
    public void albumArtistAndGenreListsCountOnlyCachedTracks() {
        save(track(1, "Blue", 10, "Ann", 20, "Rock", 30), true);
        save(track(2, "Blue", 10, "Ann", 20, "Rock", 30), true);
        save(track(3, "Green", 11, "Bob", 21, "Rock", 30), true);
        save(track(4, "Blue", 10, "Ann", 20, "Rock", 30), false);
        save(track(5, "Red", 12, "Cid", 22, "Jazz", 31), false);

        // Tracks 4 and 5 are not cached, so album Red is missing, and Blue counts only tracks 1
        // and 2 (c = 2) while Green counts track 3.
        AlbumResponse albums = AlbumService.dbGetList(0, 0, null, 0, 100, OrderBy.OrderByEnum.ALPHABETICAL);
        assertNull(albums.em);
        assertEquals(2, albums.v.length);
        Album blue = albums.v[0], green = albums.v[1];
        assertEquals("Blue", blue.n); assertEquals(2, blue.c); assertEquals("Ann", blue.a);
        assertEquals("Green", green.n); assertEquals(1, green.c);

        ArtistResponse artists = ArtistService.dbGetList(0, null, 0, 100, OrderBy.OrderByEnum.ALPHABETICAL);
        assertNull(artists.em);
        assertEquals(2, artists.v.length);
        Artist ann = artists.v[0];
        // Ann has one album (Blue) with two cached songs (1 and 2); track 4 is not counted.
        assertEquals("Ann", ann.n); assertEquals(1, ann.ac); assertEquals(2, ann.sc);

        GenreResponse genres = GenreService.dbGetList(null, 0, OrderBy.OrderByEnum.ALPHABETICAL);
        assertNull(genres.em);
        assertEquals(1, genres.v.length);
        Genre rock = genres.v[0];
        // Only Rock has cached tracks, so Jazz is left out. Rock has 2 artists (Ann, Bob), 2
        // albums (Blue, Green) and 3 songs (1, 2, 3).
        assertEquals("Rock", rock.n); assertEquals(2, rock.ac); assertEquals(2, rock.alc); assertEquals(3, rock.sc);
    }

    @Test
    public void playlistComesBackInOrderAndOfflineLeavesOutUncachedTracks() throws Throwable {
        Track a = track(1, "Blue", 10, "Ann", 20, "Rock", 30);
        Track b = track(2, "Blue", 10, "Ann", 20, "Rock", 30);
        Track c = track(3, "Green", 11, "Bob", 21, "Rock", 30);
        Playlist pl = Playlist.create(Playlist.LIST, "Road trip", a, 0, 0, false);
        // The tracks are added in the order c, a, b, and addTracks returns the number added.
        assertEquals(3, pl.addTracks(new Track[]{c, a, b}));
        cache(c);
        cache(a);

        // While online, every song counts and comes back in the order it was added: 3, 1, 2.
        assertEquals(3, Playlist.Load(pl.Id(), Playlist.LIST).SongCount());
        assertArrayEquals(new long[]{3, 1, 2}, ids(PlaylistItem.GetItems(pl.Id(), Playlist.LIST, 0, 100)));

        // In offline mode only tracks c and a have local files, so the count drops to 2 and track
        // 2 is left out while the rest keep their order.
        WCFClient.SetOfflineMode(true);
        assertEquals(2, Playlist.Load(pl.Id(), Playlist.LIST).SongCount());
        assertArrayEquals(new long[]{3, 1}, ids(PlaylistItem.GetItems(pl.Id(), Playlist.LIST, 0, 100)));
    }
}
