/*
 * Holds a single search hit that can be played: IdType tells which kind of item Id refers to, and
 * the other fields carry display and lookup data about it.
 */
package com.calrazo.homedj.Model;

public class PlayFromSearchResult {

    /**
     * Playlist kinds use negative values, while artist, album, song and genre use 0 to 3.
     */
    public static final int RESULT_ID_TYPE_PLAYLIST_LOCAL = -2;
    public static final int RESULT_ID_TYPE_PLAYLIST_IMPORTED = -1;
    public static final int RESULT_ID_TYPE_ARTIST = 0;

    public static final int RESULT_ID_TYPE_ALBUM = 1;
    public static final int RESULT_ID_TYPE_SONG = 2;
    public static final int RESULT_ID_TYPE_GENRE = 3;


    public int IdType;
    public long Id;

    public String GuidId;

    public String Title;

    public int Rank;

    public String Album;
    public int AlbumId;

    public String Artist;
    public int ArtistId;

    public String Genre;
    public int GenreId;

    public long TrackId;

    /**
     * Holds an object of any type; the caller casts it according to IdType.
     */
    private Object _entity;

    public Object getEntity() {
        return _entity;
    }

    public void setEntity(Object entity) {
        _entity = entity;
    }

}
