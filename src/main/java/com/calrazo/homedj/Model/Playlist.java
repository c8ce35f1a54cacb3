/*
 * Stores playlists and their track rows in a local SQLite database, and reaches a remote playlist
 * service for imported playlists and for any type the database does not hold. The public create
 * overloads take a seed (a track, artist, album, genre, genre group, folder track or another
 * playlist), fill the in-memory fields through the private core create, copy descriptive text from
 * the seed, then call SaveNew, which inserts the row and stores the generated id. Every later
 * instance method (add, addTracks, Rename, UpdatePlayCount, bookmarks) keys its SQL on that id, so
 * none of them should run before SaveNew. Lookups go through GetList or GetCursor, which send
 * local kinds of type to SQL built in this class and other types to the server, and both fill rows
 * in SELECTION column order. Compiled statements are cached in static fields, shared by all
 * instances, and rebound on every use.
 */
package com.calrazo.homedj.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.calrazo.ArrayUtility;
import com.calrazo.BackgroundThread;
import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.ArrayCursor;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.DuplicateItemException;
import com.calrazo.homedj.Exceptions.InvalidPlaylistTypeException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.domain.PlaylistSyncService;
import com.calrazo.homedj.interfaces.ISelectable;
import com.calrazo.homedj.settings.AppSettings;
import com.calrazo.homedj.wcf.PlaylistService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An instance is a set of public fields that mirror one playlist row, and it is serializable so it
 * can be passed around whole. The ISelectable selection flag is kept only in memory and is never
 * written to the database.
 */
public class Playlist implements IDisposable, Serializable, ISelectable {

    /**
     * A fixed serial version lets serialized instances be read back by later builds of this class
     * as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -8492902118772932335L;
    /**
     * Column names of the playlist view in the order that FillFromStandardCursor reads by index
     * and GetCursorRow writes by index. The ArrayCursor in GetCursor is built from this array, so
     * reordering or inserting a name breaks both methods and the hand-written SELECT lists in the
     * two query builders.
     */
    private static final String[] SELECTION = new String[]
            {
                    "_id"                  // 0
                    , "playlist_name"      // 1
                    , "album_name"         // 2
                    , "artist_name"        // 3
                    , "genre_name"         // 4
                    , "seed_id"            // 5
                    , "seed_type"          // 6
                    , "playlist_type"      // 7
                    , "is_shuffled_f"      // 8
                    , "is_gapless_f"       // 9
                    , "mix_style"          // 10
                    , "mix_variety"        // 11
                    , "mix_genre_f"        // 12
                    , "is_temp_f"          // 13
                    , "album_hash"         // 14
                    , "track_count"        // 15
                    , "duration_v"         // 16
            };
    /**
     * The temporary types 10 and 11, together with SHUFFLE_ALL (20), are also written as literals
     * in SaveNew's cleanup SQL. The RECENT filter writes the list as 0,1,10,11, so changing any of
     * these values means changing those literals as well.
     */
    public static final int TEMP_LIST = 10;
    public static final int TEMP_MIX = 11;
    /**
     * LIST, MIX and IMPORTED are values stored in or requested as playlist_type. RECENT is used
     * only as a query selector: the builders expand it to types 0, 1, 10 and 11, and GetList caps
     * it at TEMP_PLAYLIST_LIMIT rows.
     */
    public static final int LIST = 0;
    public static final int MIX = 1;
    public static final int IMPORTED = 2;
    public static final int RECENT = 3;
    /**
     * IsInBlacklist uses these values to choose which track status codes and which column it
     * matches.
     */
    public static final int BLACKLIST_TYPE_ARTIST = 1;
    public static final int BLACKLIST_TYPE_GENRE = 2;
    public static final int SHUFFLE_ALL = 20;
    /**
     * PLAYLIST_ANY shares the value 0 with LIST and PLAYLIST_OFFLINE shares 1 with MIX. When they
     * appear in a types array they therefore also match playlist_type IN (0) and IN (1), which is
     * how exists() ends up searching lists and mixes.
     */
    public static final int PLAYLIST_ANY = 0;
    public static final int PLAYLIST_OFFLINE = 1;
    public static final int PLAYLIST_ONLINE = -1;
    /**
     * These values are stored in seed_type and tell what kind of record the seed id points to. The
     * create overloads pick one to match the seed object they are given.
     */
    public static final int SEED_TYPE_TRACK = 0;
    public static final int SEED_TYPE_ARTIST = 1;
    public static final int SEED_TYPE_ALBUM = 2;
    public static final int SEED_TYPE_GENRE = 3;
    public static final int SEED_TYPE_GENRE_GROUP = 4;
    /**
     * Serves three purposes: the page size when an imported playlist is copied, the number of
     * temporary playlists SaveNew keeps, and the row limit GetList applies when RECENT is
     * requested.
     */
    private static final int TEMP_PLAYLIST_LIMIT = 50;
    /**
     * Both statements are compiled lazily against the first database handle that reaches them,
     * then kept for the life of the process. Because they are static, every instance rebinds them
     * before use.
     */
    private static SQLiteStatement _updateStmt;
    private static SQLiteStatement _maxItemIdStmt;
    public boolean gp;
    public boolean MixGenre;
    /**
     * A value of -1 means unset. MixVariety() and MixStyle() replace it with the current
     * preference on first read and keep that value from then on.
     */
    public int _mixVariety = -1;
    public long id;
    public String n;
    public String al;
    public String ar;
    public String g;
    public long ah;
    public long sid;
    public int st;
    public int t;
    public boolean sf;
    public int c;
    public int s;
    /**
     * Set to true while an import copies rows and while addAlbum runs, and cleared in both cases
     * in a finally block.
     */
    public boolean isBusy;
    /**
     * Persisted in the is_temp_f column (SELECTION index 13), both by SaveNew and when the row is
     * read back.
     */
    public boolean IsOffline;
    private boolean _isSelected;
    private int _mixStyle = -1;

    // Open Access
    public static Playlist create(Playlist impPlaylist) throws ServerDataRequestException, InvalidPlaylistTypeException, DuplicateItemException {
        // Only IMPORTED playlists can be copied. Any other type throws before the database is
        // touched.
        if (impPlaylist.Type() != Playlist.IMPORTED) {
            throw new InvalidPlaylistTypeException();
        }

        // The whole copy runs inside one DB.Execute callback so that every insert uses the same
        // handle. A server failure inside the callback is logged and turned into null, and the
        // check after the call turns that null back into a ServerDataRequestException with a
        // generic message, so the original cause is only in the log.
        final Playlist pl = DB.Execute("ImportPlaylist", impPlaylist, new OnParameterizedDbExecute<Playlist, Playlist>() {
            @Override
            public Playlist run(SQLiteDatabase db, Playlist playlist) {

                try {
                    Playlist pl = null;
                    // Items are fetched in pages of 50 by advancing the offset. For example, 120
                    // source items arrive as pages of 50, 50 and 20, and then an empty page
                    // (getCount() == 0) ends the loop.
                    int offset = 0;
                    int limit = TEMP_PLAYLIST_LIMIT;
                    // Copied items are renumbered 1, 2, 3 and so on across all pages, so the new
                    // playlist's item ids are dense no matter how the source numbered its items.
                    int newItemid = 1;
                    Cursor cur = null;
                    try {
                        cur = PlaylistItem.GetCursor(playlist.id, playlist.Type(), offset, limit, true);
                        while(cur.getCount() > 0) {
                            if(cur.moveToFirst()) {
                                do {
                                    PlaylistItem plItem = new PlaylistItem();
                                    PlaylistItem.FillFromStandardCursor(0, plItem, cur);
                                    plItem.PlaylistItemId = newItemid++;
                                    // The local playlist is created from the first item's track,
                                    // so an empty source never inserts a row, and the method ends
                                    // in the exception after DB.Execute. The copy is a TEMP_LIST
                                    // seeded by that track, with gapless on and mix style 0.
                                    if (pl == null) {
                                        pl = Playlist.create(Playlist.TEMP_LIST, playlist.Name(), plItem.Track.id, 0, true, Playlist.LIST, 0, false);
                                        pl.ar = plItem.Track.ArtistName();
                                        pl.al = plItem.Track.AlbumName();
                                        pl.g = plItem.Track.Genre();
                                        pl.ah = plItem.Track.AlbumHash();
                                        pl.isBusy = true;
                                        // SaveNew has to run before the first add, because add
                                        // only writes when Id() is positive, and SaveNew is what
                                        // sets the id.
                                        pl.SaveNew();
                                    }
                                    pl.add(db, plItem);
                                } while (cur.moveToNext());
                            }
                            // The offset advances by one full page even when the last page was
                            // short. The next request then simply comes back empty.
                            offset += limit;

                            if(cur != null) {
                                cur.close();
                                cur = null;
                            }
                            cur = PlaylistItem.GetCursor(playlist.id, playlist.Type(), offset, limit, true);
                        }
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }

                        // Runs even when a page fails. isBusy is always cleared, and the count is
                        // refreshed from the rows actually inserted, or set to -1 if getRowCount
                        // fails.
                        if (pl != null) {
                            pl.isBusy = false;
                            pl.c = pl.getRowCount(db);
                        }
                    }
                    return pl;
                } catch (ServerDataRequestException e) {
                    Logger.Error.Write(e);
                }
                return null;
            }
        });

        if (pl == null) {
            throw new ServerDataRequestException("Failed to get playlist from server.");
        }
        return pl;
    }

    public static Playlist create(int type, String name, Genre genre, boolean genreMix, int mixStyle, int mixVolatility, String artistName, String albumName, long albumHash) throws Exception, ServerDataRequestException {
        // The genre's id becomes the seed with SEED_TYPE_GENRE and gapless off. Artist, album and
        // album hash come from the caller, not from the genre.
        Playlist pl = Playlist.create(type, name, genre.id, Playlist.SEED_TYPE_GENRE, false, mixStyle, mixVolatility, genreMix);
        pl.ar = artistName;
        pl.al = albumName;
        pl.g = genre.Name();
        pl.ah = albumHash;
        pl.SaveNew();
        return pl;
    }

    public static Playlist create(int type, String name, GenreGroup group, boolean genreMix, int mixStyle, int mixVolatility, String artistName, String albumName, long albumHash) throws Exception, ServerDataRequestException {
        // Same as the genre overload, but the seed is the group id with SEED_TYPE_GENRE_GROUP, and
        // the group name fills the genre text.
        Playlist pl = Playlist.create(type, name, group.Id, Playlist.SEED_TYPE_GENRE_GROUP, false, mixStyle, mixVolatility, genreMix);
        pl.ar = artistName;
        pl.al = albumName;
        pl.g = group.Name;
        pl.ah = albumHash;
        pl.SaveNew();
        return pl;
    }

    public static Playlist create(int type, String name, FolderItem folder, int mixStyle, int mixVolatility, boolean fromGenre, Track folderTrack) throws Exception, ServerDataRequestException {
        // The seed and all descriptive text come from folderTrack, with SEED_TYPE_TRACK and
        // gapless off.
        Playlist pl = Playlist.create(type, name, folderTrack.id, Playlist.SEED_TYPE_TRACK, false, mixStyle, mixVolatility, fromGenre);
        pl.ar = folderTrack.ArtistName();
        pl.al = folderTrack.AlbumName();
        pl.g = folderTrack.Genre();
        pl.ah = folderTrack.AlbumHash();
        pl.SaveNew();
        return pl;
    }

    public static Playlist create(int type, String name, Playlist fromPlaylist) throws Exception, ServerDataRequestException {
        // Shorthand for the overload below with the offline flag off.
        return Playlist.create(type, name, fromPlaylist, false);
    }

    public static Playlist create(int type, String name, Playlist fromPlaylist, boolean IsOffline) throws Exception, ServerDataRequestException {
        // Copies the source's seed, gapless flag and mix settings, but not its tracks. Reading
        // MixStyle() and MixVariety() from the source may fill unset values there from preferences
        // first. The new playlist gets its own id and guid from SaveNew.
        Playlist pl = Playlist.create(type, name, fromPlaylist.SeedId(), fromPlaylist.SeedType(), fromPlaylist.gp, fromPlaylist.MixStyle(), fromPlaylist.MixVariety(), fromPlaylist.MixGenre);
        pl.ar = fromPlaylist.ArtistName();
        pl.al = fromPlaylist.AlbumName();
        pl.g = fromPlaylist.Genre();
        pl.ah = fromPlaylist.AlbumHash();
        pl.IsOffline = IsOffline;
        pl.SaveNew();
        return pl;
    }

    public static Playlist create(int type, String name, Artist artist, int mixStyle, int mixVolatility, boolean fromGenre) throws Exception, ServerDataRequestException {
        // Artist seeds, like album seeds below, turn gapless on. Track, genre and folder seeds
        // turn it off.
        Playlist pl = Playlist.create(type, name, artist.id, Playlist.SEED_TYPE_ARTIST, true, mixStyle, mixVolatility, fromGenre);
        pl.ar = artist.Name();
        pl.al = artist.AlbumName();
        pl.g = artist.Genres();
        pl.ah = artist.AlbumHash();
        pl.SaveNew();
        return pl;
    }

    public static Playlist create(int type, String name, Album album, int mixStyle, int mixVolatility, boolean fromGenre) throws Exception, ServerDataRequestException {
        // The album's id becomes the seed with SEED_TYPE_ALBUM. Artist and genre text come from
        // the album itself.
        Playlist pl = Playlist.create(type, name, album.id, Playlist.SEED_TYPE_ALBUM, true, mixStyle, mixVolatility, fromGenre);
        pl.ar = album.Artist();
        pl.al = album.Name();
        pl.g = album.Genre();
        pl.ah = album.AlbumHash();
        pl.SaveNew();
        return pl;
    }

    public static Playlist create(int type, String name, Track track, int mixStyle, int mixVolatility, boolean fromGenre) throws Exception, ServerDataRequestException {
        // The track's id becomes the seed with SEED_TYPE_TRACK. The text fields come from the same
        // track.
        Playlist pl = Playlist.create(type, name, track.id, Playlist.SEED_TYPE_TRACK, false, mixStyle, mixVolatility, fromGenre);
        pl.ar = track.ArtistName();
        pl.al = track.AlbumName();
        pl.g = track.Genre();
        pl.ah = track.AlbumHash();
        pl.SaveNew();
        return pl;
    }

    public static Playlist create(int type, String name, Track track, int mixStyle, int mixVolatility, boolean fromGenre, long seedIdOverride, int seedTypeOverride) throws Exception, ServerDataRequestException {
        // The two overrides act independently. A zero seedIdOverride falls back to the track's id,
        // while seedTypeOverride is always used. For example, (0, SEED_TYPE_ARTIST) stores the
        // track's id with seed type 1.
        Playlist pl = Playlist.create(type, name, (seedIdOverride == 0 ? track.id : seedIdOverride), seedTypeOverride, false, mixStyle, mixVolatility, fromGenre);
        pl.ar = track.ArtistName();
        pl.al = track.AlbumName();
        pl.g = track.Genre();
        pl.ah = track.AlbumHash();
        pl.SaveNew();
        return pl;
    }

    public static Playlist createForShuffleAllFavoriteSongs(String name, Track seedTrack) throws Exception, ServerDataRequestException {
        // Stored as TEMP_LIST, so IsTemp() is true and SaveNew's temporary-playlist cleanup
        // applies to it.
        Playlist pl = Playlist.create(Playlist.TEMP_LIST, name, seedTrack.id, Playlist.SEED_TYPE_TRACK, false, Playlist.LIST, 0, false);
        pl.ar = seedTrack.ArtistName();
        pl.al = seedTrack.AlbumName();
        pl.g = seedTrack.Genre();
        pl.ah = seedTrack.AlbumHash();
        pl.SaveNew();
        return pl;
    }

    /**
     * Because totalCount is stored in _mixStyle, MixStyle() returns the count instead of a
     * preference, unless the count is negative, in which case the first read replaces it with the
     * preference value.
     */
    public static Playlist createForShuffleAllSongs(String name, Track seedTrack, int totalCount) throws Exception, ServerDataRequestException {
        // the total count is stored in the mix style slot
        Playlist pl = Playlist.create(Playlist.SHUFFLE_ALL, name, seedTrack.id, Playlist.SEED_TYPE_TRACK, false, totalCount, 0, false);
        pl.ar = seedTrack.ArtistName();
        pl.al = seedTrack.AlbumName();
        pl.g = seedTrack.Genre();
        pl.ah = seedTrack.AlbumHash();
        pl.SaveNew();
        return pl;
    }

    /**
     * Only fills fields. The id stays 0 until the caller runs SaveNew. For MIX and TEMP_MIX the
     * name gets a suffix, so "Rock" becomes "Rock (Mix)", and that suffixed name is what SaveNew
     * stores.
     */
    private static Playlist create(int type, String name, long seedId, int seedType, boolean gapless, int mixStyle, int mixVariety, boolean mixGenre) {
        String plName = name;
        if (type == Playlist.TEMP_MIX || type == Playlist.MIX) {
            plName = plName + " (Mix)";
        }

        Playlist pl = new Playlist();
        pl.t = type;
        pl.n = plName;
        pl.sid = seedId;
        pl.st = seedType;
        pl.gp = gapless;
        pl.MixGenre = mixGenre;
        pl._mixStyle = mixStyle;
        pl._mixVariety = mixVariety;
        return pl;
    }

    public static Playlist LoadLastPlayed() throws ServerDataRequestException {
        // The setting holds "id_type", as written by IsPlaying; for example "42_1" loads id 42
        // with type 1. An empty value or a string without exactly two parts returns null, and
        // non-numeric parts make the parse throw NumberFormatException.
        String idStr = Settings.Current().LastPlayedPlaylistId();

        if (Logger.D.IsEnabled) {
            Logger.I.Write("LoadLastPlayed", String.format("--> Last Playlist Id: %s. ", idStr));
        }

        if (TextUtils.isEmpty(idStr) == false) {
            String[] parts = idStr.split("_");
            if (parts.length == 2) {
                long id = Long.parseLong(parts[0]);
                int type = Integer.parseInt(parts[1]);

                Playlist playlist = GetPlaylistById(id, type);

                if (playlist != null) {
                    if (Logger.I.IsEnabled) {
                        Logger.I.Write("LoadLastPlayed", String.format("Last played Playlist Name is: %s", playlist.n));
                    }

                    // A shuffle-all playlist is not resumed while the client is offline unless its
                    // name ends with "(offline)", so the caller gets null as if none was saved.
                    if (playlist.Type() == Playlist.SHUFFLE_ALL && WCFClient.IsOffline() && !playlist.Name().endsWith("(offline)")) {
                        playlist = null;
                    }

                    return playlist;
                }
                else {
                    Logger.Error.Write("LoadLastPlayed", "Last Played Playlist not found!");
                }
            }
        }

        return null;
    }

    public static Playlist Load(long playlistId, int type) throws Exception, ServerDataRequestException {
        return Load(playlistId, type, true);
    }

    /**
     * With throwNotFound false, a missing playlist returns null instead of throwing.
     */
    public static Playlist Load(long playlistID, int type, boolean throwNotFound) throws Exception, ServerDataRequestException {
        Playlist pl = GetPlaylistById(playlistID, type);
        if (pl == null) {
            if(throwNotFound) {
                throw new Exception(String.format("Playlist not found. %d/%d", playlistID, type));
            } else {
                pl = null;
            }
        }
        return pl;
    }

    /**
     * Removes every track row of this playlist but leaves the header row alone and does not touch
     * any change date or sync flag.
     */
    public void truncate(SQLiteDatabase db) {
        db.delete(DB.TABLE_PLAYLIST_TRACK, "playlist_id = ?", new String[]{""+Id()});
    }

    /**
     * For LIST and MIX the server must accept the delete first. If it refuses, an exception is
     * thrown and nothing is removed locally. Other types are deleted only locally.
     */
    public static void Delete(final long playlistId, int type) throws Exception {
        boolean deletePlaylist = true;
        if (type == LIST || type == MIX) {
            deletePlaylist = com.calrazo.homedj.wcf.PlaylistSyncService.deleteServerPlaylist(playlistId);
        }

        if (deletePlaylist == false) {
            throw new Exception("Unable to delete playlist. Please check error log in Settings->About");
        }
        
        // Deletes in a fixed order: track rows, then blacklist rows, then the header. Dependent
        // rows never point at a header that has already been removed.
        DB.Execute("Playlist:Delete", playlistId, new OnParameterizedDbExecute<Object, Long>() {
            @Override
            public Object run(SQLiteDatabase db, Long param) {
                db.beginTransaction();
                
                if (Logger.Warn.IsEnabled) {
                    Logger.Warn.Write(this, "", String.format("Deleting playlist tracks %d", param));
                }
                db.delete(DB.TABLE_PLAYLIST_TRACK, "playlist_id=?", new String[]{param + ""});
                
                if (Logger.Warn.IsEnabled) {
                    Logger.Warn.Write(this, "", String.format("Deleting playlist blacklist %d", param));
                }
                db.delete(DB.TABLE_PLAYLIST_BLACKLIST, "playlist_id=?", new String[]{param + ""});
                
                if (Logger.Warn.IsEnabled) {
                    Logger.Warn.Write(this, "", String.format("Deleting playlist %d", param));
                }
                db.delete(DB.TABLE_PLAYLIST, "_id=?", new String[]{param + ""});
                return null;
            }
        });
    }

    // loads playlist from server or DB
    private static Playlist GetPlaylistById(long playlistId, int type) throws ServerDataRequestException {
        // Goes through GetList with a null name and a single type. For local types GetList ignores
        // the offset and limit given here. The first match is returned, or null when nothing
        // matches.
        Playlist[] list = GetList(playlistId, null, new int[]{type}, 0, 1000000, OrderBy.ALPHABETICAL);
        return list.length > 0 ? list[0] : null;
    }

    public static boolean exists(String name) {
        // With no trailing %, the name is matched exactly against the uppercased name_sort, so the
        // match ignores case. Types {0,1} match only LIST and MIX rows, so temporary and imported
        // playlists with the same name do not count as existing.
        Playlist[] lists = GetListFromDb(0, name, new int[]{PLAYLIST_ANY, PLAYLIST_OFFLINE}, 0, 100000, OrderBy.ALPHABETICAL);
        return lists != null && lists.length > 0;
    }

    public static Playlist[] SearchPlaylistsByName(String name, int type, int orderId) throws ServerDataRequestException {
        // Appends % to make a prefix match. Locally "Jazz" becomes LIKE 'JAZZ%' after uppercasing.
        // For server types the pattern "Jazz%" is passed on unchanged.
        Playlist[] list = GetList(0, name + "%", new int[]{type}, 0, 1000000, orderId);
        return list;
    }

    /**
     * Indices follow SELECTION. Flag columns count as true only when they hold exactly 1, and a
     * NULL integer column reads as 0.
     */
    public static void FillFromStandardCursor(Playlist pl, Cursor cur) {
        pl.id = cur.getLong(0);
        pl.n = cur.getString(1);
        pl.al = cur.getString(2);
        pl.ar = cur.getString(3);
        pl.g = cur.getString(4);
        pl.sid = cur.getLong(5);
        pl.st = cur.getInt(6);
        pl.t = cur.getInt(7);
        pl.sf = cur.getLong(8) == 1;
        pl.gp = cur.getLong(9) == 1;
        pl._mixStyle = cur.getInt(10);
        pl._mixVariety = cur.getInt(11);
        pl.MixGenre = cur.getInt(12) == 1;
        pl.IsOffline = cur.getInt(13) == 1;
        pl.ah = cur.getLong(14);
        pl.c = cur.getInt(15);
        pl.s = cur.getInt(16);
    }

    /**
     * The inverse of FillFromStandardCursor, used to feed server results into an ArrayCursor. It
     * reads through the getters, so unset mix values are filled from preferences on the way.
     */
    private static Object[] GetCursorRow(Playlist pl) {
        return new Object[]{
                pl.Id()                 // [0] playlist id
                , pl.n                  // [1] playlist name
                , pl.AlbumName()        // [2] album name
                , pl.ArtistName()        // [3] artist name
                , pl.Genre()            // [4] genre name
                , pl.SeedId()           // [5] seed id
                , pl.SeedType()         // [6] seed type
                , pl.Type()             // [7] playlist type
                , pl.sf ? 1 : 0         // [8] shuffle
                , pl.gp ? 1 : 0         // [9] gapless
                , pl.MixStyle()         // [10] mix style
                , pl.MixVariety()       // [11] mix variety
                , pl.MixGenre ? 1 : 0   // [12] genre mix
                , pl.IsOffline ? 1 : 0  // [13] is_temp_f
                , pl.AlbumHash()        // [14] album roll-up hash
                , pl.SongCount()       // [15] track_count
                , pl.Seconds()         // [16] duration_v
        };
    }

    /**
     * Builds the search pattern. Null or empty text gives "%". Text after "Start With:" is a
     * prefix match, so "Start With:ab" gives "AB%". Other text longer than 3 characters is a
     * substring match ("rock" gives "%ROCK%"), while shorter text is a prefix match ("abc" gives
     * "ABC%").
     */
    public static Cursor GetCursor(int[] types, int offset, int limit, String searchText, int orderId) throws ServerDataRequestException, Exception {
        // Setup an in-memory cursor with appropriate columns
        ArrayCursor cursor = new ArrayCursor(SELECTION);
        // Starts out pointing at the empty ArrayCursor, so the server branch returns it filled,
        // and the local branch replaces it with a live database cursor.
        Cursor cursor1 = (Cursor) cursor;
        String param = "%";
        if (searchText != null && searchText.length() > 0) {
            boolean startsWith = searchText.startsWith("Start With:");
            if (startsWith) {
                searchText = searchText.replace("Start With:", "");
            }
            if (searchText.length() > 3 && !startsWith) {
                param = "%" + searchText.toUpperCase() + "%";
            } else {
                param = searchText.toUpperCase() + "%";
            }
        }
        PlaylistResponse list = new PlaylistResponse();
        // Local kinds are answered by a live query cursor that the caller must close. Otherwise
        // only the first type is sent to the server, with caller paging, and Count is set to the
        // server's total rather than to the rows on this page.
        if (ArrayUtility.contains(types, new int[]{PLAYLIST_ANY, PLAYLIST_OFFLINE, PLAYLIST_ONLINE, RECENT, TEMP_LIST, TEMP_MIX})) {
            cursor1 = GetDbCursor(0, param, types, offset, limit, orderId);
        } else {
            list = GetListFromServer(types[0], offset, limit, OrderBy.GetValue(orderId), param, 0);
            cursor.Count = list.Count();
            for (Playlist item : list.Value()) {
                cursor.addRow(GetCursorRow(item));
            }
        }
        return cursor1;
    }

    /**
     * Builds the same filter as GetListFromDb but returns the open cursor instead of a list.
     * Unlike GetListFromDb, "recently played" orders by changed_d, and while online it hides names
     * ending in "(offline)".
     */
    private static Cursor GetDbCursor(long playlistID, String name, int[] types, int offset, int limit, int orderId) {

        GetListFromDbArgs a = new GetListFromDbArgs();
        a.PlaylistID = playlistID;
        a.Name = name;
        a.Types = types;
        a.OrderID = orderId;

        // A positive id clears the types, so the id branch below is taken and the type and name
        // filters are skipped.
        if (playlistID > 0) {
            a.Types = new int[]{};
        }

        return DB.Execute("Playlist:GetDbCur", a, new OnParameterizedDbExecute<Cursor, GetListFromDbArgs>() {
            @Override
            public Cursor run(SQLiteDatabase db, GetListFromDbArgs param) {

                String orderClause = "A.created_d DESC";
                switch (OrderBy.GetValue(param.OrderID)) {
                    case ALPHABETICAL:
                        orderClause = "A.name_sort ASC";
                        break;
                    case MOST_PLAYED:
                        orderClause = "A.play_count DESC, A.name_sort ASC";
                        break;
                    case RECENTLY_PLAYED:
                        orderClause = "A.changed_d DESC, A.name_sort ASC";
                        break;
                    case RECENTLY_ADDED:
                        orderClause = "A.created_d DESC, A.name_sort ASC";
                        break;
                    case LONGEST_PLAY:
                        orderClause = "A.duration_v DESC";
                        break;
                    case SHORTER_PLAY:
                        orderClause = "A.duration_v ASC";
                        break;
                    default:
                        break;
                }
                // Any request that includes TEMP_LIST ignores the chosen order and shows the most
                // recently changed playlists first.
                if (param.Types.length > 0 && ArrayUtility.contains(param.Types, new int[]{Playlist.TEMP_LIST})) {
                    orderClause = "A.changed_d DESC, A.name_sort ASC";
                }

                String selectTables = DB.VIEW_PLAYLIST() + " AS A";
                String selectArgs[] = null;
                String selectWhere = "";
                String selectWhere2 = "";
                String SQL;
                if (param.Types.length > 0) {
                    // Type queries are limited to the current user's rows through
                    // AppSettings.EncUserName. The id branch below adds no user condition.
                    selectWhere = " user_name='" + AppSettings.EncUserName + "' ";

                    // RECENT expands to lists, mixes and their temporary forms, and any other
                    // types requested alongside it are ignored.
                    if (ArrayUtility.contains(param.Types, Playlist.RECENT)) {
                        selectWhere2 = "A.playlist_type IN (0,1,10,11) ";
                    } // A union B
                    else {
                        selectWhere2 = "A.playlist_type IN ( " + ArrayUtility.join(param.Types) + ")";
                    }

                    // In this branch a name filter applies only when it ends in %. A plain name is
                    // ignored here.
                    if (!TextUtils.isEmpty(param.Name) && param.Name.endsWith("%")) {
                        selectArgs = new String[]{param.Name.toUpperCase()};
                        selectWhere2 = selectWhere2 + " AND A.name_sort LIKE ?";
                    }

                    if( !WCFClient.IsOffline()) {
                        selectWhere2 = selectWhere2 + " AND A.name_sort NOT LIKE '%(offline)'";
                    }

                    // When MyApp.FavOnly is set, only playlists that have at least one track row
                    // with status_v = 1 are kept.
                    if (MyApp.FavOnly) {
                        selectWhere2 = selectWhere2 + " AND _id IN (SELECT playlist_id FROM " + DB.TABLE_PLAYLIST_TRACK + " WHERE status_v = 1)";
                    }

                } else if (param.PlaylistID != 0) {
                    selectWhere2 = "A._id = " + param.PlaylistID;
                } else
                if (!TextUtils.isEmpty(param.Name) && param.Name.endsWith("%")) {
                    selectArgs = new String[]{param.Name.toUpperCase()};
                    selectWhere = " user_name='" + AppSettings.EncUserName + "' ";
                    selectWhere2 = "A.name_sort LIKE ?";
                } else
                if (!TextUtils.isEmpty(param.Name)) {
                    selectWhere = " user_name='" + AppSettings.EncUserName + "' ";
                    selectWhere2 = "A.name_sort = ?";
                }

                // Joins the two WHERE parts with AND when both are present. For example, types
                // {0}, name "AB%" and alphabetical order produce WHERE user_name=... AND
                // A.playlist_type IN ( 0) AND A.name_sort LIKE ? ORDER BY A.name_sort ASC LIMIT n
                // OFFSET m.
                SQL = "SELECT A._id,A.playlist_name,A.album_name,A.artist_name,A.genre_name,A.seed_id,A.seed_type,A.playlist_type,A.is_shuffled_f,A.is_gapless_f,A.mix_style,A.mix_variety,A.mix_genre_f,A.is_temp_f,A.album_hash,A.track_count,A.duration_v FROM " + selectTables + (selectWhere.length() > 0 ? " WHERE " + selectWhere : "") +
                        (selectWhere2.length() > 0 ? (selectWhere.length() > 0 ? " AND " : " WHERE ") + selectWhere2 : "") +
                        " ORDER BY " + orderClause
                        + " LIMIT " + limit + " OFFSET " + offset;

                return db.rawQuery(SQL, selectArgs);
            }
        });
    }

    public static Playlist[] GetList(long playlistId, String name, int[] types, int offset, int limit, int orderId) throws ServerDataRequestException {

        if (ArrayUtility.contains(types, new int[]{PLAYLIST_ANY, PLAYLIST_OFFLINE, PLAYLIST_ONLINE, RECENT, TEMP_LIST, TEMP_MIX, SHUFFLE_ALL})) {
            // Local kinds always read from offset 0. They ignore the caller's paging and use a
            // limit of 50 when RECENT is present, or 100000 otherwise. Server kinds send only
            // types[0] with the caller's offset and limit.
            return GetListFromDb(playlistId, name, types, 0, ArrayUtility.contains(types, Playlist.RECENT) ? TEMP_PLAYLIST_LIMIT : 100000, orderId);
        } else {
            return GetListFromServer(types[0], offset, limit, OrderBy.GetValue(orderId), name, playlistId).Value();
        }
    }

    private static PlaylistResponse GetListFromServer(int type, int offset, int limit, OrderBy.OrderByEnum orderBy, String searchPattern, long playlistId) throws ServerDataRequestException {
        return PlaylistService.GetList(type, offset, limit, orderBy, searchPattern, playlistId);
    }

    /**
     * Reads every matching row into an array and closes the cursor before returning. A name ending
     * in % uses LIKE and any other non-empty name uses equality, always against the uppercased
     * value.
     */
    private static Playlist[] GetListFromDb(long playlistID, String name, int[] types, int offset, int limit, int orderId) {
        Logger.I.Write("GetListFromDb", String.format("Loading playlist from database. %d/%s", playlistID, ArrayUtility.join(types)));

        GetListFromDbArgs a = new GetListFromDbArgs();
        a.PlaylistID = playlistID;
        a.Name = name;
        a.Types = types;
        a.OrderID = orderId;

        // As in GetDbCursor, a positive id clears the types so the lookup goes by id alone.
        if (playlistID > 0) {
            a.Types = new int[]{};
        }

        return DB.Execute("Playlist:GetListFromDb", a, new OnParameterizedDbExecute<Playlist[], GetListFromDbArgs>() {
            @Override
            public Playlist[] run(SQLiteDatabase db, GetListFromDbArgs param) {
                List<Playlist> list = new ArrayList<Playlist>();

                String orderClause = "A.created_d DESC";
                switch (OrderBy.GetValue(param.OrderID)) {
                    case ALPHABETICAL:
                        orderClause = "A.name_sort ASC";
                        break;
                    case MOST_PLAYED:
                        orderClause = "A.play_count DESC, A.name_sort ASC";
                        break;
                    case RECENTLY_PLAYED:
                        // Here "recently played" sorts by play_d. GetDbCursor uses changed_d for
                        // the same option.
                        orderClause = "A.play_d DESC, A.name_sort ASC";
                        break;
                    case RECENTLY_ADDED:
                        orderClause = "A.created_d DESC, A.name_sort ASC";
                        break;
                    case LONGEST_PLAY:
                        orderClause = "A.duration_v DESC";
                        break;
                    case SHORTER_PLAY:
                        orderClause = "A.duration_v ASC";
                        break;
                    default:
                        break;
                }

                String selectTables = DB.VIEW_PLAYLIST() + " AS A";
                String selectArgs[] = null;
                String selectWhere = "";
                String selectWhere2 = "";
                String SQL;
                if (param.Types.length > 0) {
                    Logger.D.Write("GetListFromDb", String.format("Loading by types: %s", ArrayUtility.join(param.Types)));

                    selectWhere = " user_name='" + AppSettings.EncUserName + "' ";

                    if (ArrayUtility.contains(param.Types, Playlist.RECENT)) {
                        selectWhere2 = "A.playlist_type IN (0,1,10,11) ";
                    } // A union B
                    else {
                        selectWhere2 = "A.playlist_type IN (" + ArrayUtility.join(param.Types) + ")";
                    }

                    if (TextUtils.isEmpty(param.Name) == false) {
                        selectArgs = new String[]{param.Name.toUpperCase()};
                        if (param.Name.endsWith("%")) {
                            selectWhere2 = selectWhere2 + " AND A.name_sort LIKE ? ";
                        } else {
                            selectWhere2 = selectWhere2 + " AND A.name_sort = ? ";
                        }
                    }

                    if (MyApp.FavOnly) {
                        selectWhere2 = selectWhere2 + " AND _id IN (SELECT playlist_id FROM " + DB.TABLE_PLAYLIST_TRACK + " WHERE status_v = 1)";
                    }

                } else if (param.PlaylistID != 0) {
                    Logger.D.Write("GetListFromDb", String.format("Loading by id: %d", param.PlaylistID));
                    // In the id branch the current user's name is also required, so an id owned by
                    // another user yields no row.
                    selectWhere2 = "A._id = " + param.PlaylistID + " AND user_name='" + AppSettings.EncUserName + "'";
                } else if (TextUtils.isEmpty(param.Name) == false) {
                    Logger.D.Write("GetListFromDb", String.format("Loading by name: %s", param.Name));

                    selectArgs = new String[]{param.Name.toUpperCase()};
                    if (param.Name.endsWith("%")) {
                        selectWhere = " user_name='" + AppSettings.EncUserName + "' ";
                        selectWhere2 = "A.name_sort LIKE ? ";
                    } else {
                        selectWhere = " user_name='" + AppSettings.EncUserName + "' ";
                        selectWhere2 = "A.name_sort = ? ";
                    }
                }

                // Requests for recent or temporary types always sort by play_d, newest first,
                // overriding the order chosen above.
                if (ArrayUtility.contains(param.Types, new int[]{Playlist.RECENT, TEMP_LIST, TEMP_MIX})) {
                    Logger.D.Write("GetListFromDb", String.format("Loading by name: %s", param.Name));
                    orderClause = "play_d DESC";
                }

                SQL = "SELECT A._id,A.playlist_name,A.album_name,A.artist_name,A.genre_name,A.seed_id,A.seed_type,A.playlist_type,A.is_shuffled_f,A.is_gapless_f,A.mix_style,A.mix_variety,A.mix_genre_f,A.is_temp_f,A.album_hash,A.track_count,A.duration_v FROM " + selectTables + (selectWhere.length() > 0 ? " WHERE " + selectWhere : "")
                        + (selectWhere2.length() > 0 ? (selectWhere.length() > 0 ? " AND " : " WHERE ") + selectWhere2 : "")
                        + " ORDER BY " + orderClause
                        + " LIMIT " + limit + " OFFSET " + offset;

                Cursor cur = null;

                try {
                    if (Logger.I.IsEnabled) {
                        Logger.I.Write(this, "", "SQL: " + SQL);
                    }

                    cur = db.rawQuery(SQL, selectArgs);

                    if (cur.moveToFirst()) {
                        do {
                            Playlist pl = new Playlist();

                            Playlist.FillFromStandardCursor(pl, cur);

                            if(Logger.D.IsEnabled) {
                                Logger.D.Write("GetPlaylistFromDb", String.format("Found playlist %s. IsPlaying: %d", pl.n, cur.getInt(12)));
                            }

                            list.add(pl);
                        } while (cur.moveToNext());
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }

                // When no row matches, the result is an empty array, never null.
                return list.toArray(new Playlist[]{});
            }
        });
    }

    /**
     * Counts this playlist's track rows with a cached statement. Any error is logged and returns
     * -1, which callers such as addTracks compare against MAX_LOAD_ALL_COUNT.
     */
    public int getRowCount(SQLiteDatabase db) {
        try {
            if (stmt_Count == null) {
                stmt_Count = db.compileStatement("SELECT COUNT(1) FROM " + DB.TABLE_PLAYLIST_TRACK + " where playlist_id = ?");
            }
            stmt_Count.clearBindings();
            stmt_Count.bindLong(1, Id());
            long count = stmt_Count.simpleQueryForLong();

            if (Logger.Warn.IsEnabled) {
                Logger.Warn.Write(this, "", String.format("Total %d songs in playlist %d", count, Id()));
            }
            return (int) count;
        } catch (Throwable tr) {
            Logger.Error.Write(tr);
            return -1;
        }
    }

    // saves the item into the database when this playlist has already been stored
    public void add(SQLiteDatabase db, PlaylistItem plItem) {
        // The playlist id is assigned to the item even when nothing is written. The insert happens
        // only with a handle and a saved playlist (id > 0), and it passes this playlist's name and
        // the item's own id.
        plItem.PlaylistId = this.Id();
        if(db != null && this.Id() > 0) {
            plItem.SaveNew(db, n, plItem.PlaylistItemId);
        }
    }

    private static SQLiteStatement stmt_Count = null;
    private static SQLiteStatement stmt_GetId = null;
    /**
     * The guid is lowercased before lookup because SaveNew and Rename store lowercase guids. An
     * unknown guid makes simpleQueryForLong throw; the exception is swallowed and 0 is returned.
     */
    public static long getPlaylistId(String guid) {
        return DB.Execute("GetPLID", guid, new OnParameterizedDbExecute<Long,String>(){
            @Override
            public Long run(SQLiteDatabase db, String param) {
                if(stmt_GetId == null) {
                    stmt_GetId = db.compileStatement("SELECT _id FROM "+DB.TABLE_PLAYLIST+" WHERE playlist_guid=?");
                }
                long result = 0;
                try {
                    stmt_GetId.clearBindings();
                    stmt_GetId.bindString(1, param.toLowerCase());
                    result = stmt_GetId.simpleQueryForLong();
                } catch (Throwable e) {
                }
                return result;
            }
        });
    }

    private static SQLiteStatement stmt_GetGuid = null;
    /**
     * Returns null when the lookup fails, for example when there is no row for this id. Rename
     * then generates a new guid.
     */
    private String getPlaylistGuid(SQLiteDatabase db) {
        if(stmt_GetGuid == null) {
            stmt_GetGuid = db.compileStatement("SELECT playlist_guid FROM "+DB.TABLE_PLAYLIST+" WHERE _id=?");
        }
        String result = null;
        try {
            stmt_GetGuid.clearBindings();
            stmt_GetGuid.bindLong(1, this.id);
            result = stmt_GetGuid.simpleQueryForString();
        } catch (Throwable e) {
            Logger.Error.Write(e);
        }
        return result;
    }

    private static SQLiteStatement stmt_UpdateDate = null;
    /**
     * Stamps changed_d and clears is_synced_f, so a later sync pass sends the header again.
     * Callers use it when an immediate server header update fails.
     */
    static void UnsyncHeader(SQLiteDatabase db, long playlistId) {

        if (stmt_UpdateDate == null) {
            stmt_UpdateDate = db.compileStatement("UPDATE " + DB.TABLE_PLAYLIST + " SET changed_d = ?, is_synced_f = 0  WHERE _id = ?");
        }
        stmt_UpdateDate.clearBindings();
        long modifyDate = System.currentTimeMillis();
        stmt_UpdateDate.bindLong(1, modifyDate);
        stmt_UpdateDate.bindLong(2, playlistId);
        stmt_UpdateDate.execute();
    }

    private static SQLiteStatement stmt_ContentUpdateDate = null;
    /**
     * Tracks content changes apart from header changes, using its own timestamp and
     * is_content_synced_f flag.
     */
    public static void UpdateContentChangedDate(SQLiteDatabase db, long playlistId) {

        if (stmt_ContentUpdateDate == null) {
            stmt_ContentUpdateDate = db.compileStatement("UPDATE " + DB.TABLE_PLAYLIST + " SET content_changed_d = ?, is_content_synced_f = 0 WHERE _id = ?");
        }
        stmt_ContentUpdateDate.clearBindings();
        long modifyDate = System.currentTimeMillis();
        stmt_ContentUpdateDate.bindLong(1, modifyDate);
        stmt_ContentUpdateDate.bindLong(2, playlistId);
        stmt_ContentUpdateDate.execute();
    }

    /**
     * A wrapper that opens its own DB.Execute for callers that hold no database handle.
     */
    public void UpdateContentChangedDate() {
        DB.Execute("Playlist:UpdateContentChangedDate", new OnDbExecute<Object>() {
            @Override
            public Object run(SQLiteDatabase db) {
                Playlist.UpdateContentChangedDate(db, Id());
                return null;
            }
        });
    }

    private static SQLiteStatement stmt_UpdatePlayCount = null;

    /**
     * Records this playlist as last played before anything else. An imported playlist only reports
     * the play to the server. Others increment play_count locally, set changed_d and play_d to the
     * same timestamp, and for non-temporary types try to push the header, falling back to
     * UnsyncHeader.
     */
    public void UpdatePlayCount() throws ServerDataRequestException {
        IsPlaying(true);

        if (Type() == Playlist.IMPORTED) {
            PlaylistService.UpdatePlayCount(Id(), Name());
        } else {
            DB.Execute("Playlist:updatePlayCount", new OnDbExecute<Integer>() {
                @Override
                public Integer run(SQLiteDatabase db) {

                    if (stmt_UpdatePlayCount == null) {
                        stmt_UpdatePlayCount = db.compileStatement("UPDATE " + DB.TABLE_PLAYLIST + " SET play_count = play_count+1, changed_d = ?, play_d = ? WHERE _id = ?");
                    }
                    stmt_UpdatePlayCount.clearBindings();
                    long modifyDate = System.currentTimeMillis();
                    stmt_UpdatePlayCount.bindLong(1, modifyDate);
                    stmt_UpdatePlayCount.bindLong(2, modifyDate);
                    stmt_UpdatePlayCount.bindLong(3, Id());
                    stmt_UpdatePlayCount.execute();

                    if (IsTemp() == false) {
                        if (PlaylistSyncService.updateServerHeader(Id()) == false) {
                            UnsyncHeader(db, Id());
                        }
                    }

                    return 0;
                }
            });
        }
    }

    public boolean IsAuto() {
        // Decided only by the name prefix "Auto:", which is case-sensitive.
        return Name().startsWith("Auto:");
    }

    public boolean IsTemp() {
        // SHUFFLE_ALL counts as temporary, so it is pruned by SaveNew and skipped by header sync,
        // although IsMix() does not include it.
        return Type() == Playlist.TEMP_MIX || Type() == Playlist.TEMP_LIST || Type() == Playlist.SHUFFLE_ALL;
    }

    public boolean IsMix() {
        return Type() == Playlist.TEMP_MIX || Type() == Playlist.MIX;
    }

    private static SQLiteStatement stmt_Rename = null;
    /**
     * Renaming a temporary playlist makes it permanent: TEMP_LIST becomes LIST and TEMP_MIX
     * becomes MIX, and the new type is written together with the name. Other types keep their
     * type. The type change happens in memory before the duplicate check.
     */
    public void Rename(final String newName) throws DuplicateItemException {
        // Turn off recent.
        switch (Type()) {
            case TEMP_LIST:
                this.t = LIST;
                break;
            case TEMP_MIX:
                this.t = MIX;
                break;
        }

        // exists() checks only LIST and MIX rows and ignores case. For example, renaming a stored
        // list "Road" to "ROAD" finds itself and throws.
        if (exists(newName)) {
            throw new DuplicateItemException("Playlist '" + newName + "' already exists");
        }

        DB.Execute("Playlist:rename", newName, new OnParameterizedDbExecute<Object, String>() {
            @Override
            public Object run(SQLiteDatabase db, String param) {
                db.beginTransaction();

                // Keeps the existing guid, so the server still recognises the playlist. A row
                // without a guid gets a new lowercase one here.
                String guid = getPlaylistGuid(db);
                if(TextUtils.isEmpty(guid)){
                    guid = UUID.randomUUID().toString().toLowerCase();
                }

                if (stmt_Rename == null) {
                    stmt_Rename = db.compileStatement(""
                            + "UPDATE " + DB.TABLE_PLAYLIST
                            + " SET playlist_name = ?"
                            + "   , name_sort = ?"
                            + "   , playlist_type = ?"
                            + "   , is_synced_f = 0"
                            + "   , changed_d = ?"
                            + "   , playlist_guid=?"
                            + " WHERE _id = ?");
                }
                stmt_Rename.clearBindings();
                long modifyDate = System.currentTimeMillis();
                stmt_Rename.bindString(1, param);
                stmt_Rename.bindString(2, param.toUpperCase());
                // Binds the possibly promoted type set at the top of this method, so the database
                // matches the in-memory type.
                stmt_Rename.bindLong(3, t);
                stmt_Rename.bindLong(4, modifyDate);
                stmt_Rename.bindString(5, guid);
                stmt_Rename.bindLong(6, Id());
                stmt_Rename.execute();

                // Also bumps the content timestamp and clears its sync flag, so both header and
                // content are marked for the next sync.
                UpdateContentChangedDate();

                return null;
            }
        });

        // The in-memory name changes only after the database update returns without throwing.
        n = newName;

        PlaylistSyncService.start(true);

    }

    /**
     * A null name does nothing. Otherwise the name is checked here and checked again inside Rename
     * before it is written.
     */
    public void Save(String name) throws ServerDataRequestException, DuplicateItemException {
        if (name != null) {
            if (exists(name)) {
                throw new DuplicateItemException("Playlist '" + name + "' already exists");
            }

            this.n = name;
            this.Rename(name);

        }
    }

    /**
     * Inserts this instance as a new row and stores the returned id. SQLiteDatabase.insert returns
     * -1 on failure, which leaves the id non-positive, so later add calls write nothing.
     */
    private void SaveNew() throws DuplicateItemException {

        id = DB.Execute("Playlist:SaveNew", new OnDbExecute<Long>() {
            @Override
            public Long run(SQLiteDatabase db) {
                db.beginTransaction();

                // Delete 'Recent' playlists when saving new
                if (IsTemp()) {
                    // delete by user & name to remove possible duplicates
                    db.execSQL("DELETE FROM " + DB.TABLE_PLAYLIST + " WHERE playlist_type IN (10,11,20) AND user_name = ? AND playlist_name = ?", new Object[]{AppSettings.EncUserName, n});

                    if (Logger.Warn.IsEnabled) {
                        Logger.Warn.Write(this, "", "Deleting teporary playlist");
                    }

                    // delete leftover recent playlists exceeding the limit as well
                    String delSql = "delete from " + DB.TABLE_PLAYLIST
                            + " where playlist_type IN (10,11,20) AND _id not in ("
                            + "select _id from " + DB.TABLE_PLAYLIST
                            + " where playlist_type IN (10,11,20) order by play_d desc limit " + TEMP_PLAYLIST_LIMIT
                            + ")";

                    // Keeps only the 50 temporary rows with the latest play_d, across all users.
                    // For example, 53 existing rows lose the 3 played longest ago. The new row is
                    // inserted afterwards, so 51 can exist right after this call.
                    db.execSQL(delSql);
                }

                if (Logger.Warn.IsEnabled) {
                    Logger.Warn.Write(this, "", "Deleting playlist tracks not in playlist");
                }
                // Removes track rows whose playlist no longer exists, such as those left behind by
                // the deletes above.
                db.execSQL("DELETE FROM " + DB.TABLE_PLAYLIST_TRACK + " WHERE playlist_id NOT IN (SELECT _id FROM " + DB.TABLE_PLAYLIST + ")");

                // Removes tracks that no playlist references any more, but keeps any that have a
                // local file path.
                db.execSQL("DELETE FROM " + DB.TABLE_TRACKS + " WHERE track_id NOT IN (SELECT track_id FROM " + DB.TABLE_PLAYLIST_TRACK + ") AND local_path_s IS NULL");


                ContentValues values = new ContentValues();
                values.put("user_name", AppSettings.EncUserName);
                values.put("playlist_name", n);
                values.put("name_sort", n.toUpperCase());
                values.put("album_name", AlbumName());
                values.put("artist_name", ArtistName());
                values.put("genre_name", Genre());
                values.put("playlist_type", Type());
                values.put("is_shuffled_f", sf);
                values.put("is_gapless_f", gp);
                values.put("seed_id", SeedId());
                values.put("seed_type", SeedType());
                // The three change timestamps share the creation time. play_d 0 makes a new,
                // unplayed playlist sort last under play_d DESC, which also makes it the first to
                // be pruned.
                values.put("created_d", System.currentTimeMillis());
                values.put("changed_d", System.currentTimeMillis());
                values.put("content_changed_d", System.currentTimeMillis());
                values.put("play_d", 0);
                values.put("play_count", 0);
                values.put("mix_style", MixStyle());
                values.put("mix_variety", MixVariety());
                values.put("mix_genre_f", MixGenre);
                values.put("is_temp_f", IsOffline ? 1 : 0);
                values.put("album_hash", AlbumHash());
                // Every new row gets a fresh lowercase guid, which matches the lowercase lookup in
                // getPlaylistId.
                values.put("playlist_guid", UUID.randomUUID().toString().toLowerCase());

                long playlistId = db.insert(DB.TABLE_PLAYLIST, null, values);

                if (Logger.Warn.IsEnabled) {
                    Logger.Warn.Write(this, "", String.format("Created playlist %d", playlistId));
                }

                return playlistId;
            }
        });

    }

    /**
     * Artist checks match status_v -2 or -4 on the uppercased artist sort name, and genre checks
     * match -3 or -4 on genre_name, so -4 counts for both. Any other type leaves the cursor null,
     * which ends in the catch and returns false.
     */
    public boolean IsInBlacklist(SQLiteDatabase db, long playlistId, int type, String key) {

        Cursor cur = null;
        try {

            switch (type) {
                case BLACKLIST_TYPE_ARTIST:
                    cur = db.query(DB.VIEW_PLAYLIST_TRACK(), new String[]{"track_id"}, "playlist_id=" + playlistId + " AND status_v IN (-2,-4) AND artist_name_sort=?", new String[]{key.toUpperCase()}, null, null, null);
                    break;
                case BLACKLIST_TYPE_GENRE:
                    cur = db.query(DB.VIEW_PLAYLIST_TRACK(), new String[]{"track_id"}, "playlist_id=" + playlistId + " AND status_v IN (-3,-4) AND genre_name=?", new String[]{key.toUpperCase()}, null, null, null);
                    break;
            }

            if (cur.moveToFirst()) {
                return true;
            }

        } catch (Throwable e) {
            Logger.Error.Write(e);
        } finally {
            if (null != cur) {
                cur.close();
            }
        }

        return false;
    }

    @Override
    public void dispose() {
        // IsPlaying(false) writes nothing, so disposing leaves the last-played setting unchanged.
        IsPlaying(false);
    }

    /**
     * Returns -1 when the playlist already holds MAX_LOAD_ALL_COUNT rows or more. Otherwise it
     * loads the album's tracks in track-number order (optionally favourites only and one disk) and
     * returns addTracks' count. Failures are rethrown as RuntimeException, and isBusy is cleared
     * either way.
     */
    public int addAlbum(final int albumId, final boolean favOnly, int diskNum) {
        isBusy = true;
        try {
            return DB.Execute("Playlist:addAlbum", albumId, new OnParameterizedDbExecute<Integer, Integer>() {
                @Override
                public Integer run(SQLiteDatabase db, Integer param) {
                    try {
                        int count = getRowCount(db);
                        if (Logger.Warn.IsEnabled) {
                            Logger.Warn.Write(this, "", "Playlist has " + count + " rows");
                        }
                        if (count >= MyApp.MAX_LOAD_ALL_COUNT())
                            return -1;  // too much

                        Track[] tracks = Track.GetList(param, OrderBy.TRACK_NUMBER, favOnly, diskNum);
                        return addTracks(tracks);
                    } catch (Throwable tr) {
                        Logger.Error.Write(tr);
                        throw new RuntimeException("Failed to add album songs to playlist", tr);
                    }
                }
            });
        } finally {
            isBusy = false;
        }
    }

    /**
     * With a null handle it opens its own DB.Execute; otherwise it reuses the caller's handle,
     * which is how addTracks calls it inside its own callback. Any error leaves 0, so the next
     * item id starts at 1.
     */
    public long getMaxItemId(SQLiteDatabase db) {
        long result = 0;
        if (db == null) {
            result = DB.Execute("getMaxItemId", new OnDbExecute<Long>() {
                @Override
                public Long run(SQLiteDatabase db) {
                    if (_maxItemIdStmt == null) {
                        _maxItemIdStmt = db.compileStatement("SELECT MAX(_id) FROM " + DB.TABLE_PLAYLIST_TRACK + " WHERE playlist_id = ?");
                    }
                    long result = 0;
                    try {
                        _maxItemIdStmt.clearBindings();
                        _maxItemIdStmt.bindLong(1, Id());
                        result = _maxItemIdStmt.simpleQueryForLong();
                    } catch (Throwable tr) { }
                    return result;
                }
            }).longValue();
        } else {
            if (_maxItemIdStmt == null) {
                _maxItemIdStmt = db.compileStatement("SELECT MAX(_id) FROM " + DB.TABLE_PLAYLIST_TRACK + " WHERE playlist_id = ?");
            }

            try {
                _maxItemIdStmt.clearBindings();
                _maxItemIdStmt.bindLong(1, Id());
                result = _maxItemIdStmt.simpleQueryForLong();
            } catch (Throwable tr) { }
        }
        return result;
    }

    public int addTracks(Track[] tracksToAdd) {
        return addTracks(tracksToAdd, null);
    }

    /**
     * Returns -1 when the playlist is at MAX_LOAD_ALL_COUNT or above before adding. New ids
     * continue from the current maximum; for example, a max of 12 and three tracks gives ids 13,
     * 14 and 15. A ShuffledTrack keeps its Pos as its id instead. The count returned is the row
     * count after minus before, so inserts that did not land are not counted.
     */
    public int addTracks(final Track[] tracksToAdd, final List<PlaylistItem> items) {
        return DB.Execute("Playlist:addTracks", tracksToAdd, new OnParameterizedDbExecute<Integer, Track[]>() {
            @Override
            public Integer run(SQLiteDatabase db, Track[] tracks) {
                try {
                    if (getRowCount(db) >= MyApp.MAX_LOAD_ALL_COUNT())
                        return -1;  // too much
                    db.beginTransaction();
                    PlaylistItem plItem;
                    int currentCount = getRowCount(db);
                    long itemId = getMaxItemId(db) + 1;
                    for (Track track : tracks) {
                        plItem = new PlaylistItem();
                        plItem.Track = track;
                        plItem.PlaylistId = Playlist.this.Id();
                        if (track instanceof ShuffledTrack) {
                            ShuffledTrack st = (ShuffledTrack)track;
                            plItem.PlaylistItemId = st.Pos;
                        } else {
                            plItem.PlaylistItemId = itemId++;
                        }
                        add(db, plItem);
                        // When a list is supplied, every created item is appended to it, including
                        // any whose insert did not add a row.
                        if(items != null) {
                            items.add(plItem);
                        }
                    }

                    int newCount = getRowCount(db);
                    int added = newCount - currentCount;
                    if (Logger.Warn.IsEnabled) {
                        Logger.Warn.Write(this, "", String.format("Added %d songs into %d playlist", added, Playlist.this.Id()));
                    }

                    // The content date is bumped only when rows were actually added, so a call
                    // that adds nothing does not mark the playlist for content sync.
                    if( added > 0) {
                        Playlist.UpdateContentChangedDate(db, Playlist.this.Id());
                    }

                    return added;
                } catch (Throwable tr) {
                    Logger.Error.Write(tr);
                    throw new RuntimeException("Failed to add songs to playlist", tr);
                }
            }
        });
    }

    /**
     * Copies only the Track of each given item. Incoming item and playlist ids are replaced by
     * this playlist's id and fresh sequential ids. Unlike addTracks, it does not bump the content
     * change date.
     */
    public int add(final PlaylistItem[] items) {
        return DB.Execute("Playlist:add", items, new OnParameterizedDbExecute<Integer, PlaylistItem[]>() {
            @Override
            public Integer run(SQLiteDatabase db, PlaylistItem[] items) {
                try {
                    if (getRowCount(db) >= MyApp.MAX_LOAD_ALL_COUNT())
                        return -1;  // too much
                    db.beginTransaction();
                    PlaylistItem plItem;
                    int currentCount = getRowCount(db);
                    long itemId = getMaxItemId(db) + 1;
                    for (PlaylistItem item : items) {
                        plItem = new PlaylistItem();
                        plItem.Track = item.Track;
                        plItem.PlaylistId = Playlist.this.Id();
                        plItem.PlaylistItemId = itemId++;
                        add(db, plItem);
                    }

                    int newCount = getRowCount(db);
                    int added = newCount - currentCount;
                    if (Logger.Warn.IsEnabled) {
                        Logger.Warn.Write(this, "", String.format("Added %d songs into %d playlist", added, Playlist.this.Id()));
                    }

                    return added;
                } catch (Throwable tr) {
                    Logger.Error.Write(tr);
                    throw new RuntimeException("Failed to add songs to playlist", tr);
                }
            }
        });
    }

    public long Id() {
        return id;
    }

    public String Name() {
        return n;
    }

    public String AlbumName() {
        return al;
    }

    public long AlbumHash() {
        return ah;
    }

    public String ArtistName() {
        return ar;
    }

    public String Genre() {
        return g;
    }

    public long SeedId() {
        return sid;
    }

    public int SeedType() {
        return st;
    }

    public int Type() {
        return t;
    }

    public boolean IsShuffled() {
        // SHUFFLE_ALL always reports shuffled, whatever the stored flag says.
        return (Type() == SHUFFLE_ALL) ? true : sf;
    }

    /**
     * The field changes at once. The database write and server header push run on a background
     * thread because they may use the network. The stored value comes from IsShuffled(), so
     * SHUFFLE_ALL always stores 1.
     */
    public void IsShuffled(boolean value) {
        sf = value;

        // must do this in background because network calls
        new BackgroundThread("Update PL Table") {
            @Override
            protected void OnRun() {
                DB.Execute("Playlist:IsShuffled", new OnDbExecute<Object>() {
                    @Override
                    public Object run(SQLiteDatabase db) {
                        db.beginTransaction();

                        if (_updateStmt == null) {
                            _updateStmt = db.compileStatement("UPDATE " + DB.TABLE_PLAYLIST + " SET is_shuffled_f = ?, changed_d = ? WHERE _id = ?");
                        }
                        _updateStmt.clearBindings();
                        _updateStmt.bindLong(1, IsShuffled() ? 1 : 0);
                        _updateStmt.bindLong(2, System.currentTimeMillis());
                        _updateStmt.bindLong(3, Id());
                        _updateStmt.execute();

                        if (IsTemp() == false) {
                            if (PlaylistSyncService.updateServerHeader(Id()) == false) {
                                UnsyncHeader(db, Id());
                            }
                        }

                        return null;
                    }
                });
            }
        }.start();
    }

    public int SongCount() {
        return c;
    }

    public int Seconds() {
        return s;
    }

    /**
     * Returns the stored style, or on first read of a negative value the current preference, which
     * is then kept on this instance.
     */
    public int MixStyle() {
        if (_mixStyle < 0) {
            _mixStyle = Preferences.Current().MixStyle();
        }
        return _mixStyle;
    }

    /**
     * Same lazy default as MixStyle, using the variety preference.
     */
    public int MixVariety() {
        if (_mixVariety < 0) {
            _mixVariety = Preferences.Current().MixVariety();
        }
        return _mixVariety;
    }

    /**
     * Only true writes anything. It saves "id_type", for example "42_1", which is the format
     * LoadLastPlayed parses.
     */
    private void IsPlaying(boolean value) {
        if (value) {
            Settings.Current().LastPlayedPlaylistId(Id() + "_" + Type());
            Settings.Current().Save();
        }
    }

    /**
     * Runs on a new thread and returns before the write happens. It stores the track and position,
     * marks the header unsynced, and starts a sync.
     */
    public void updateBookmark(final long trackId, final long position) {

        new Thread() {
            @Override
            public void run() {
                DB.Execute("Playlist:updateBookmark", new OnDbExecute<Integer>() {
                    @Override
                    public Integer run(SQLiteDatabase db) {

                        ContentValues values = new ContentValues();
                        values.put("last_track_id", trackId);
                        values.put("bookmark_t", position);
                        values.put("is_synced_f", 0);
                        values.put("changed_d", System.currentTimeMillis());
                        int rows = db.update(DB.TABLE_PLAYLIST, values, "_id=?", new String[]{"" + Id()});

                        Logger.I.Write(this, "", String.format("BOOKMARK %d rows for Playlist %d last track %d at %d seconds", rows, Id(), trackId, position));

                        PlaylistSyncService.start(false);

                        return rows;
                    }
                });
            }
        }.start();
    }

    /**
     * True only when the row exists and last_track_id is not NULL. A missing row counts as no
     * bookmark.
     */
    public boolean hasBookmark() {
        Boolean ret = DB.Execute("", new OnDbExecute<Boolean>() {
            @Override
            public Boolean run(SQLiteDatabase db) {

                Cursor cur = null;
                try {
                    cur = db.query(DB.TABLE_PLAYLIST, new String[]{"last_track_id"}, "_id=?", new String[]{"" + Id()}, null, null, null);
                    if (!cur.moveToFirst()) {
                        return false;
                    }

                    return !cur.isNull(0);

                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        });

        if (Logger.Warn.IsEnabled) {
            Logger.Warn.Write(this, "", String.format("Playlist %d has bookmark? %b", Id(), ret));
        }

        return ret;
    }

    /**
     * Returns {trackId, position} as written by updateBookmark, or null when the row is missing or
     * no track id is stored.
     */
    public long[] getBookmark() {
        Long[] ret = DB.Execute("", new OnDbExecute<Long[]>() {
            @Override
            public Long[] run(SQLiteDatabase db) {
                Cursor cur = null;
                try {
                    cur = db.query(DB.TABLE_PLAYLIST, new String[]{"last_track_id, bookmark_t"}, "_id=?", new String[]{"" + Id()}, null, null, null);
                    if (!cur.moveToFirst()) {
                        return null;
                    }

                    if (cur.isNull(0)) {
                        return null;
                    }

                    return new Long[]{cur.getLong(0), cur.getLong(1)};
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        });

        if (ret == null || ret.length != 2) {
            return null;
        }

        return new long[]{ret[0], ret[1]};
    }

    @Override
    public boolean get_isSelected() {
        return _isSelected;
    }

    @Override
    public void set_isSelected(boolean value) {
        this._isSelected = value;
    }

    /**
     * Maps playlist types to the codes 5, 6, 7, 10 and 11 for ISelectable. Types without a
     * mapping, such as SHUFFLE_ALL and RECENT, throw a RuntimeException.
     */
    @Override
    public int getType() {
        switch (Type())
        {
            case LIST: return 5;
            case MIX: return 6;
            case IMPORTED: return 7;
            case TEMP_LIST: return 10;
            case TEMP_MIX: return 11;
        }
        throw new RuntimeException("Playlist type: "+Type()+" is not implemented.");
    }

    @Override
    public long getId() {
        return Id();
    }

    /**
     * Carries the filter into the DB.Execute callbacks of GetDbCursor and GetListFromDb. An empty
     * Types array selects the id or name branch of those queries.
     */
    static class GetListFromDbArgs {
        public long PlaylistID;
        public String Name;
        public int[] Types;
        public int OrderID;
    }
}
