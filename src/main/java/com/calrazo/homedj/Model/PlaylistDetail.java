/*
 * Builds one playlist entry, linking a track id to its sequence in the list, from a database
 * cursor row.
 */
package com.calrazo.homedj.Model;

import android.database.Cursor;

public class PlaylistDetail {
    public PlaylistDetail() {
    }
    public long id;
    public long t; // track id
    public int s; // sequence

    /**
     * Reads columns 0, 1 and 2 by position with no null checks, so the query must select the id,
     * the track id and the sequence in that order.
     */
    public static PlaylistDetail fillFromCursor(Cursor cur) {
        PlaylistDetail obj = new PlaylistDetail();
        obj.id = cur.getLong(0);
        obj.t = cur.getLong(1);
        obj.s = cur.getInt(2);
        return obj;
    }
}
