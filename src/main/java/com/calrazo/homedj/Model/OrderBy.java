/*
 * Reads and writes the user's chosen sort order for each kind of list (albums, folders, artists,
 * tracks, genres, playlists and so on), keeping it in Settings as an enum name and handing it to
 * callers as a resource id. The int constants and the OrderByEnum values form a two-way mapping:
 * GetOrderId turns a name into an id and GetValue turns an id back into a name. Each Get...SortId
 * getter reads one stored string and passes it through GetId, which accepts it only if its id is
 * in that view's allowed array and otherwise returns the view's default. Each Set... method stores
 * the enum name and saves Settings at once.
 */
package com.calrazo.homedj.Model;

import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.homedj.Settings;
import com.calrazo.homedjlib.R;

public class OrderBy {

    /**
     * Sort ids are menu resource ids, so a selected menu item id can be passed straight to
     * GetValue and the setters.
     */
    public static final int
                ALPHABETICAL = R.id._sort_abc,
                MOST_PLAYED  = R.id._sort_playcount,
                MOST_ALBUMS = R.id._sort_albumcount,
                MOST_ARTISTS = R.id._sort_artistcount,
                MOST_TRACKS = R.id._sort_trackcount,
                RECENTLY_USED = R.id._sort_usedate,
                RECENTLY_PLAYED = R.id._sort_playdate,
                RECENTLY_ADDED = R.id._sort_createdate,
                TRACK_NUMBER = R.id._sort_num,
                YEAR_RELEASED = R.id._sort_year,
                LONGEST_PLAY = R.id._sort_longest_play,
                SHORTER_PLAY  = R.id._sort_shorter_play;

    /**
     * Sorts allowed in each view, listed in display order; GetId rejects a stored sort whose id is
     * not in the array passed for that view. Playlists, mixes and imported lists all share
     * PLAYLIST_SORTS.
     */
    public static final int[]
        FOLDER_SORTS = new int[] { ALPHABETICAL, RECENTLY_ADDED, TRACK_NUMBER },
        ALBUM_SORTS = new int[] { YEAR_RELEASED, ALPHABETICAL, MOST_TRACKS, MOST_PLAYED, LONGEST_PLAY, SHORTER_PLAY, RECENTLY_ADDED, RECENTLY_USED, RECENTLY_PLAYED},
        ARTIST_ALBUM_SORTS = new int[] { ALPHABETICAL, MOST_PLAYED, MOST_TRACKS, LONGEST_PLAY, SHORTER_PLAY, RECENTLY_ADDED, RECENTLY_USED, RECENTLY_PLAYED, YEAR_RELEASED },
        ARTIST_SORTS = new int[] { ALPHABETICAL, MOST_ALBUMS, MOST_TRACKS, MOST_PLAYED, LONGEST_PLAY, SHORTER_PLAY, RECENTLY_ADDED, RECENTLY_USED, RECENTLY_PLAYED },
        GENERE_SORTS = new int[] { ALPHABETICAL, MOST_ARTISTS, MOST_ALBUMS, MOST_TRACKS },
        PLAYLIST_SORTS = new int[] { RECENTLY_ADDED, ALPHABETICAL, MOST_PLAYED, LONGEST_PLAY, SHORTER_PLAY, RECENTLY_PLAYED },
        ALBUM_TRACK_SORTS = new int[] { TRACK_NUMBER, ALPHABETICAL, MOST_PLAYED, LONGEST_PLAY, SHORTER_PLAY, RECENTLY_ADDED, RECENTLY_USED, RECENTLY_PLAYED },
        ARTIST_TRACK_SORTS = new int[] { YEAR_RELEASED, ALPHABETICAL, MOST_PLAYED, LONGEST_PLAY, SHORTER_PLAY,  RECENTLY_USED, RECENTLY_PLAYED, RECENTLY_ADDED },
        TRACK_SORTS = new int[] { ALPHABETICAL, MOST_PLAYED, RECENTLY_USED, RECENTLY_PLAYED, LONGEST_PLAY, SHORTER_PLAY, RECENTLY_ADDED }

        ;


    /**
     * Constant names match the int constants one for one, so the enum name written by the setters
     * is the string that GetId later parses with valueOf.
     */
    public enum OrderByEnum {
        ALPHABETICAL,
        MOST_PLAYED,
        MOST_ALBUMS,
        MOST_ARTISTS,
        MOST_TRACKS,
        RECENTLY_USED,
        RECENTLY_PLAYED,
        RECENTLY_ADDED,
        TRACK_NUMBER,
        YEAR_RELEASED,
        LONGEST_PLAY,
        SHORTER_PLAY
    }

    /**
     * Any id that is not one of the twelve constants maps to ALPHABETICAL, so an unknown id is
     * saved by a setter as "ALPHABETICAL".
     */
    public static OrderByEnum GetValue(int orderId) {
        return orderId == ALPHABETICAL ? OrderByEnum.ALPHABETICAL :
               orderId == MOST_PLAYED ? OrderByEnum.MOST_PLAYED :
               orderId == MOST_ALBUMS ? OrderByEnum.MOST_ALBUMS :
               orderId == MOST_ARTISTS ? OrderByEnum.MOST_ARTISTS :
               orderId == MOST_TRACKS ? OrderByEnum.MOST_TRACKS :
               orderId == RECENTLY_USED ? OrderByEnum.RECENTLY_USED :
               orderId == RECENTLY_PLAYED ? OrderByEnum.RECENTLY_PLAYED :
               orderId == RECENTLY_ADDED ? OrderByEnum.RECENTLY_ADDED :
               orderId == TRACK_NUMBER ? OrderByEnum.TRACK_NUMBER :
               orderId == YEAR_RELEASED ? OrderByEnum.YEAR_RELEASED :
               orderId == LONGEST_PLAY ? OrderByEnum.LONGEST_PLAY :
               orderId == SHORTER_PLAY ? OrderByEnum.SHORTER_PLAY :
                                         OrderByEnum.ALPHABETICAL;
    }

    public static int GetOrderId(OrderByEnum orderBy) {
        // A null argument makes the switch throw NullPointerException; inside GetId that is caught
        // and the default is returned.
        switch (orderBy) {
            case ALPHABETICAL: return ALPHABETICAL;
            case MOST_PLAYED: return  MOST_PLAYED;
            case MOST_ALBUMS: return MOST_ALBUMS;
            case MOST_ARTISTS: return  MOST_ARTISTS;
            case MOST_TRACKS: return  MOST_TRACKS;
            case RECENTLY_USED: return  RECENTLY_USED;
            case RECENTLY_PLAYED: return  RECENTLY_PLAYED;
            case RECENTLY_ADDED: return  RECENTLY_ADDED;
            case TRACK_NUMBER: return  TRACK_NUMBER;
            case YEAR_RELEASED: return  YEAR_RELEASED;
            case LONGEST_PLAY: return  LONGEST_PLAY;
            case SHORTER_PLAY: return  SHORTER_PLAY;
        }
        return ALPHABETICAL;
    }

    /**
     * Turns a stored sort name into an id that is in the given list, or else into the default's
     * id; the default itself is not checked against the list.
     */
    private static int GetId(int[] list, String settingsValue, OrderByEnum defaultSetting) {

        try {
            int id = 0;
            boolean isValidOrderString = false;

            // A null or empty setting skips the lookup, so the warning below logs ID 0 and the
            // default is used.
            if (!TextUtils.isEmpty(settingsValue)) {

                // An unknown name makes valueOf throw IllegalArgumentException, which the catch
                // turns into the default.
                OrderByEnum byEnum = OrderByEnum.valueOf(settingsValue);
                id = GetOrderId(byEnum);

                // A known name can still be wrong for this view: "MOST_ALBUMS" read by
                // GetAlbumSortId gives the _sort_albumcount id, which is not in ALBUM_SORTS, so
                // the default ALPHABETICAL id is returned.
                for(int i : list) {
                    if (i == id) {
                        isValidOrderString = true;
                        break;
                    }

                }
            }

            if (!isValidOrderString) {
                // The IsEnabled check skips building the formatted message when warnings are off.
                if (Logger.Warn.IsEnabled) Logger.Warn.Write("GetId", String.format("Sort %s not found. ID: %d", settingsValue, id));
                id = GetOrderId(defaultSetting);
            }

            return id;
        }
        catch (Exception ex) {
            Logger.Error.Write("GetId", "",ex.getMessage());
            return GetOrderId(defaultSetting);
        }

    }

    public static int GetAlbumSortId() {
        return GetId(ALBUM_SORTS, Settings.Current().OrderBy_Albums(), OrderByEnum.ALPHABETICAL);
    }

    public static int GetFolderSortId() {
        return GetId(FOLDER_SORTS, Settings.Current().OrderBy_Folder(), OrderByEnum.ALPHABETICAL);
    }

    public static int GetArtistSortId() {
        return GetId(ARTIST_SORTS, Settings.Current().OrderBy_Artists(), OrderByEnum.ALPHABETICAL);
    }

    public static int GetTrackSortId() {
        return GetId(TRACK_SORTS, Settings.Current().OrderBy_Tracks(), OrderByEnum.ALPHABETICAL);
    }

    public static int GetAlbumDetailsSortId() {
        // Album details default to track number, not alphabetical.
        return GetId(ALBUM_TRACK_SORTS, Settings.Current().OrderBy_AlbumDetails(), OrderByEnum.TRACK_NUMBER);
    }

    public static int GetArtistAlbumSortId() {
        // Artist albums default to release year; YEAR_RELEASED is in ARTIST_ALBUM_SORTS.
        return GetId(ARTIST_ALBUM_SORTS, Settings.Current().OrderBy_ArtistAlbums(), OrderByEnum.YEAR_RELEASED);
    } // ArtistAlbumSortId

    public static int GetArtistSongsSortId() {
        return GetId(ARTIST_TRACK_SORTS, Settings.Current().OrderBy_ArtistSongs(), OrderByEnum.ALPHABETICAL);
    } // ArtistSongsSortId

    public static int GetGenreSortId() {
        return GetId(GENERE_SORTS, Settings.Current().OrderBy_Genres(), OrderByEnum.ALPHABETICAL);
    } // GenreSortId


    public static int GetPlaylistSortId() {
        return GetId(PLAYLIST_SORTS, Settings.Current().OrderBy_Playlists(), OrderByEnum.ALPHABETICAL);
    }

    public static int GetMixesSortId() {
        return GetId(PLAYLIST_SORTS, Settings.Current().OrderBy_Mixes(), OrderByEnum.ALPHABETICAL);
    }
    public static int GetImportedListsSortId() {
        return GetId(PLAYLIST_SORTS, Settings.Current().OrderBy_ImportedLists(), OrderByEnum.ALPHABETICAL);
    }

    /**
     * Setters do not check the id against a view's allowed list; an id that is wrong for the view
     * is stored as given and rejected on the next read by GetId. Each setter saves Settings
     * immediately.
     */
    public static void SetAlbumSortId(int albumSortId) {
        Settings.Current().OrderBy_Albums(GetValue(albumSortId).toString());
        Settings.Current().Save();
    }
    public static void SetFolderSortId(int folderSort) {
        Settings.Current().OrderBy_Folder(GetValue(folderSort).toString());
        Settings.Current().Save();
    }

    public static void SetAlbumDetailsSortId(int albumTrackSort) {
        Settings.Current().OrderBy_AlbumDetails(GetValue(albumTrackSort).toString());
        Settings.Current().Save();
    }

    public static void SetArtistAlbumsSortId(int artistAlbumsSort) {
        Settings.Current().OrderBy_ArtistAlbums(GetValue(artistAlbumsSort).toString());
        Settings.Current().Save();
    } // SetArtistAlbumsSortId

    public static void SetArtistSongsSortId(int artistSongs) {
        Settings.Current().OrderBy_ArtistSongs(GetValue(artistSongs).toString());
        Settings.Current().Save();
    } // SetArtistSongsSortId

    public static void SetArtistSortId(int artistSortId) {
        Settings.Current().OrderBy_Artists(GetValue(artistSortId).toString());
        Settings.Current().Save();
    }

    public static void SetTrackSortId(int trackSortId) {
        Settings.Current().OrderBy_Tracks(GetValue(trackSortId).toString());
        Settings.Current().Save();
    }

    public static void SetGenreSortId(int genreSortId) {
        Settings.Current().OrderBy_Genres(GetValue(genreSortId).toString());
        Settings.Current().Save();
    } // SetGenreSortId

    public static void SetPlaylistSortId(int playlistSortId) {
        Settings.Current().OrderBy_Playlists(GetValue(playlistSortId).toString());
        Settings.Current().Save();
    }
    public static void SetMixesSortId(int mixesSortId) {
        Settings.Current().OrderBy_Mixes(GetValue(mixesSortId).toString());
        Settings.Current().Save();
    }
    public static void SetImportedListsSortId(int value) {
        Settings.Current().OrderBy_ImportedLists(GetValue(value).toString());
        Settings.Current().Save();
    }
}
