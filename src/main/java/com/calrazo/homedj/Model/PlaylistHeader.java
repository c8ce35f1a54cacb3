/*
 * Builds a playlist's header record, holding its name, type, flags, dates, play statistics and
 * source, from a database cursor row, turning missing values into zero, empty text or false.
 */
package com.calrazo.homedj.Model;

import android.database.Cursor;

public class PlaylistHeader {
    public PlaylistHeader() {

    }

    /**
     * Dates are kept as long values, with 0 standing for a missing date.
     */
    public long id;
    public String u; // uuid
    public String n; // name
    public int t; // type
    public boolean sh; // shared
    public boolean gp; // grouped
    public long sd; // sync date
    public String ar; // artist
    public String al; // album
    public long ah; // album hash
    public String g; // genre
    public long crd; // created date
    public long chd; // changed date
    public long cchd; // content changed date
    public long pd; // play date
    public int pc; // play count
    public int ms; // media source
    public int mv; // media version
    public int st; // status
    public boolean mg; // merged
    public long sid; // server id

    /**
     * Columns are read by position, and the order differs from the field declarations: status is
     * column 6 and the uuid is column 20, so the query must select exactly this order. Flags are
     * true only when the stored value is 1. Type and uuid are read without a null check, unlike
     * the other columns.
     */
    public static PlaylistHeader fillFromCursor(Cursor cur) {
        PlaylistHeader obj = new PlaylistHeader();
        obj.id = cur.isNull(0) ? 0 : cur.getLong(0);
        obj.n = cur.isNull(1) ? "" : cur.getString(1);
        obj.t = cur.getInt(2);
        obj.sh = cur.isNull(3) ? false : cur.getInt(3) == 1;
        obj.gp = cur.isNull(4) ? false : cur.getInt(4) == 1;
        obj.sd = cur.isNull(5) ? 0 : cur.getLong(5);
        obj.st = cur.isNull(6) ? 0 : cur.getInt(6);
        obj.ar = cur.isNull(7) ? "" : cur.getString(7);
        obj.al = cur.isNull(8) ? "" : cur.getString(8);
        obj.ah = cur.isNull(9) ? 0 : cur.getLong(9);
        obj.g = cur.isNull(10) ? "" : cur.getString(10);
        obj.crd = cur.isNull(11) ? 0 : cur.getLong(11);
        obj.chd = cur.isNull(12) ? 0 : cur.getLong(12);
        obj.cchd = cur.isNull(13) ? 0 : cur.getLong(13);
        obj.pd = cur.isNull(14) ? 0 : cur.getLong(14);
        obj.pc = cur.isNull(15) ? 0 : cur.getInt(15);
        obj.ms = cur.isNull(16) ? 0 : cur.getInt(16);
        obj.mv = cur.isNull(17) ? 0 : cur.getInt(17);
        obj.mg = cur.isNull(18) ? false : cur.getInt(18) == 1;
        obj.sid = cur.isNull(19) ? 0 : cur.getLong(19);
        obj.u = cur.getString(20);
        return obj;
    }
}
