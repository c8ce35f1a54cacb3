/*
 * Wraps the server's mobile track service in static calls. Each call checks offline mode, builds a
 * WebApiTrack, makes one Get request with URL parameters, and disposes the instance in a finally
 * block. Offline, GetListById and ShuffleAll read the local SQLite database instead. CreateMix,
 * CreateAutoMix, the two Shuffle-just calls and GetStreamInfo throw
 * InvalidOperationInOfflineModeException. ShuffleAll's offline path stores a shuffle order in
 * tables and pages through it. GetStreamInfo encrypts its JSON request before sending it.
 */
package com.calrazo.homedj.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.NotFoundException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFClient.UrlParameter;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.StringUtil;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.ShuffleResponse;
import com.calrazo.homedj.Model.ShuffledTrack;
import com.calrazo.homedj.Model.StreamInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.Enc;
import com.calrazo.homedj.wcf.StreamInfoRequest;
import com.calrazo.homedj.wcf.TrackService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WebApiTrack extends WebApiBase
{
    /**
     * These names are joined into the SELECT column list of the offline shuffle query, so cursor
     * column indexes follow this order. The track position is read at the index of "row_id", which
     * is 20 here; removing "row_id" would make that lookup return -1.
     */
    private static String[] VIEW_SELECTION = new String[]
            {"track_id", "song_s", "tracknum_v", "seconds_v", "bitrate_v", "type_s", "genre_name", "guid", "album_id",
                    "album_name", "album_hash", "year_v", "artist_id", "artist_name", "genre_id", "length_v", "quality_v", "local_bitrate",
                    "downloaded_f", "downloaded_v", "row_id"};

    /**
     * Construction can fail with NoInternetConnectionException or WiFiOnlyModeException, so each
     * caller creates the instance inside its try block.
     */
    protected WebApiTrack() throws NoInternetConnectionException, WiFiOnlyModeException
    {
        super("mobile", "track");
    }

    public static Track[] GetListById(String pTrackIds) throws LoginException, WCFException, InvalidOperationInOfflineModeException, Exception
    {
        // The instance stays null until it is constructed, so the finally block disposes only an
        // instance that exists.
        WebApiTrack api = null;
        try
        {
            // Offline, the ids are looked up locally, with their dot separators turned into
            // commas, e.g. "12.34.56" becomes "12,34,56".
            if (WCFClient.IsOffline())
                return TrackService.dbGet(pTrackIds.replace(".", ","));

            api = new WebApiTrack();
            return api.Get(Track[].class, "GetListById", null, new UrlParameter("ids", pTrackIds));
        }
        finally
        {
            // Dispose runs whether Get returned or threw; this method does not catch exceptions,
            // so they reach the caller.
            if (api != null)
                api.dispose();
        }
    }

    public static Track[] CreateMix(String pTrackIds, int pStyle, int pVariety, boolean pMixGenre, int psize, int pRejectsize, long genreGroupId) throws LoginException, WCFException, InvalidOperationInOfflineModeException, Exception
    {
        WebApiTrack api = null;
        try
        {
            // A mix cannot be built from local data, so the call is refused when offline.
            if (WCFClient.IsOffline())
                throw new InvalidOperationInOfflineModeException();

            api = new WebApiTrack();
            return api.Get(Track[].class, "CreateMix", null, new UrlParameter("trackIds", pTrackIds),
                    new UrlParameter("style", pStyle), new UrlParameter("variety", pVariety),
                    new UrlParameter("mixGenre", pMixGenre), new UrlParameter("size", psize), new UrlParameter("rejectsize", pRejectsize),
                    new UrlParameter("genreGroupId", genreGroupId));
        }
        finally
        {
            if (api != null)
                api.dispose();
        }
    }

    public static Track[] CreateAutoMix(String pTrackIds, int pStyle, int pVariety, boolean pMixGenre, int psize, int pRejectsize, long genreGroupId) throws LoginException, WCFException, InvalidOperationInOfflineModeException, Exception
    {
        WebApiTrack api = null;
        try
        {
            if (WCFClient.IsOffline())
                throw new InvalidOperationInOfflineModeException();

            api = new WebApiTrack();
            // Calls the "CreateAutoMix2" operation with the same parameter set that CreateMix
            // sends.
            return api.Get(Track[].class, "CreateAutoMix2", null, new UrlParameter("trackIds", pTrackIds),
                    new UrlParameter("style", pStyle), new UrlParameter("variety", pVariety),
                    new UrlParameter("mixGenre", pMixGenre), new UrlParameter("size", psize), new UrlParameter("rejectsize", pRejectsize),
                    new UrlParameter("genreGroupId", genreGroupId));
        }
        finally
        {
            if (api != null)
                api.dispose();
        }
    }

    public static Track[] ShuffleJustAdded(int pOffset, int pLimit, int pCutoffDays) throws InvalidOperationInOfflineModeException
    {
        WebApiTrack api = null;
        try
        {
            // InvalidOperationInOfflineModeException is caught after Exception in clearReplayGain,
            // which compiles only if it is not an Exception subtype. So it escapes the catch
            // blocks below and reaches the caller, while every other failure becomes an empty
            // array.
            if (WCFClient.IsOffline())
                throw new InvalidOperationInOfflineModeException();

            api = new WebApiTrack();
            return api.Get(Track[].class, "ShuffleJustAdded", null, new UrlParameter("offset", pOffset), new UrlParameter("limit", pLimit),
                    new UrlParameter("cutoffDays", pCutoffDays));
        }
        catch (NoInternetConnectionException e)
        {
            e.printStackTrace();
            // An empty array rather than null lets callers iterate the result without a null
            // check.
            return new Track[0];
        }
        catch (WiFiOnlyModeException e)
        {
            e.printStackTrace();
            return new Track[0];
        }
        catch (LoginException e)
        {
            e.printStackTrace();
            return new Track[0];
        }
        catch (WCFException e)
        {
            e.printStackTrace();
            return new Track[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new Track[0];
        }
        finally
        {
            if (api != null)
                api.dispose();
        }
    }

    public static Track[] ShuffleJustPlayed(int pOffset, int pLimit, int pCutoffDays) throws InvalidOperationInOfflineModeException
    {
        WebApiTrack api = null;
        try
        {
            // Same offline rule as ShuffleJustAdded: the offline exception propagates, and the
            // other failures below return an empty array.
            if (WCFClient.IsOffline())
                throw new InvalidOperationInOfflineModeException();

            api = new WebApiTrack();
            return api.Get(Track[].class, "ShuffleJustPlayed", null, new UrlParameter("offset", pOffset), new UrlParameter("limit", pLimit),
                    new UrlParameter("cutoffDays", pCutoffDays));
        }
        catch (NoInternetConnectionException e)
        {
            e.printStackTrace();
            return new Track[0];
        }
        catch (WiFiOnlyModeException e)
        {
            e.printStackTrace();
            return new Track[0];
        }
        catch (LoginException e)
        {
            e.printStackTrace();
            return new Track[0];
        }
        catch (WCFException e)
        {
            e.printStackTrace();
            return new Track[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new Track[0];
        }
        finally
        {
            if (api != null)
                api.dispose();
        }
    }

    public static ShuffleResponse ShuffleAll(String pName, int pOffset, int pLimit)
    {
        WebApiTrack api = null;
        try
        {
            // Offline, the list comes from dbGetShuffledList, which catches its own errors and
            // returns an empty response on failure.
            if (WCFClient.IsOffline())
                return dbGetShuffledList(pName, pOffset, pLimit);

            api = new WebApiTrack();
            return api.Get(ShuffleResponse.class, "ShuffleAll", null, new UrlParameter("name", pName), new UrlParameter("offset", pOffset),
                    new UrlParameter("limit", pLimit));
        }
        catch (InvalidOperationInOfflineModeException e)
        {
            e.printStackTrace();
        }
        catch (NoInternetConnectionException e)
        {
            e.printStackTrace();
        }
        catch (WiFiOnlyModeException e)
        {
            e.printStackTrace();
        }
        catch (LoginException e)
        {
            e.printStackTrace();
        }
        catch (WCFException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (api != null)
                api.dispose();
        }

        // Reached only when a catch block ran, because both successful paths return inside the
        // try. The caller gets a zero count and an empty track array.
        ShuffleResponse response = new ShuffleResponse();
        response.c = 0;
        response.v = new ShuffledTrack[0];
        return response;
    }

    public static ShuffleResponse dbGetShuffledList(final String playlistName, final int offset, final int limit)
    {
        if (Logger.I.IsEnabled) Logger.I.Write("dbGetShuffledList", String.format("Track DB Load: %d, %d", offset, limit));

        // The callback runs with the database handle supplied by DB.Execute, and its result is
        // returned unchanged.
        return DB.Execute("ShuffleAll", new OnDbExecute<ShuffleResponse>() {
            @Override
            public ShuffleResponse run(SQLiteDatabase db)
            {
                ShuffleResponse response = new ShuffleResponse();

                try
                {
                    // An offset of -1 rebuilds the named shuffle before reading; any other offset
                    // pages through the stored order.
                    if (offset==-1)
                    {
                        db.execSQL("DELETE FROM T_SHUFFLE");
                        // Removing T_SHUFFLE's row from sqlite_sequence restarts its AUTOINCREMENT
                        // numbering once the table is empty.
                        db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'T_SHUFFLE'");

                        // Only downloaded tracks are included, least recently played first.
                        // randomblob(16) randomizes the order among tracks with equal last-played
                        // times.
                        String sql = "INSERT INTO " + DB.TABLE_SHUFFLES + " ( offline_track_id ) " +
                                " SELECT track_id FROM " + DB.TABLE_TRACKS + " WHERE downloaded_f = 1 ORDER BY last_played_d, randomblob(16)";
                        db.execSQL(sql);

                        // Items are deleted before their header rows because the subquery finds
                        // the items through T_SHUFFLE_ALL.
                        sql = "DELETE FROM T_SHUFFLE_ALL_ITEMS WHERE shuffle_id IN (SELECT shuffle_id FROM T_SHUFFLE_ALL WHERE shuffle_name=?)";
                        db.execSQL(sql, new String[] {playlistName});

                        sql = "DELETE FROM T_SHUFFLE_ALL WHERE shuffle_name=?";
                        db.execSQL(sql, new String[] {playlistName});

                        ContentValues values = new ContentValues();
                        values.put("shuffle_name", playlistName);
                        // The new header's row id becomes the shuffle id that every item of this
                        // list is stored under.
                        long shuffleId = db.insert(DB.TABLE_SHUFFLE_ALL, null, values);

                        // sequence_id is copied into row_id, so the order chosen above is kept for
                        // later paging.
                        sql = "INSERT INTO " + DB.TABLE_SHUFFLE_ALL_ITEMS + " ( offline_track_id, row_id, shuffle_id ) " +
                                " SELECT offline_track_id, sequence_id, " + shuffleId + " FROM " + DB.TABLE_SHUFFLES;
                        db.execSQL(sql);
                    }

                    String sql = "SELECT shuffle_id FROM " + DB.TABLE_SHUFFLE_ALL + " WHERE shuffle_name = ?";
                    SQLiteStatement stmt = db.compileStatement(sql);
                    stmt.bindString(1, playlistName);
                    // If no header matches, simpleQueryForLong throws SQLiteDoneException. The
                    // outer Throwable catch turns that into an empty response.
                    long shuffleId = stmt.simpleQueryForLong();
                    if (shuffleId <= 0)
                        throw new NotFoundException("Local Shuffle list: " + playlistName + " not found");

                    List<Track> tracks = new ArrayList<>();
                    String selection = StringUtil.join(",", VIEW_SELECTION);
                    sql = "SELECT " + selection + " FROM " + DB.TABLE_TRACKS + " A " +
                            " INNER JOIN " + DB.TABLE_SHUFFLE_ALL_ITEMS + " B ON B.offline_track_id = A.track_id " +
                            " WHERE shuffle_id = " + shuffleId +
                            " ORDER BY B.row_id ";
                    // SQLite treats a negative OFFSET as zero, so the rebuild call with offset -1
                    // returns the first page. For example, limit 50 yields rows 1 to 50.
                    sql += " LIMIT " + limit + " OFFSET " + offset;

                    // The count covers the whole stored list, not just the page, so response.c is
                    // the total length.
                    String countSql = "SELECT COUNT(1) FROM " + DB.TABLE_SHUFFLE_ALL_ITEMS + " WHERE shuffle_id = " + shuffleId;

                    Cursor cur = null;
                    try
                    {
                        response.c = (int)db.compileStatement(countSql).simpleQueryForLong();
                        cur = db.rawQuery(sql, null);
                        if (cur.moveToFirst())
                        {
                            do
                            {
                                ShuffledTrack track = new ShuffledTrack();
                                Track.FillFromViewRow(track, cur);
                                // Pos is taken from row_id, the track's place in the stored
                                // shuffle, not from its place in this page.
                                track.Pos = (int)cur.getLong(Arrays.asList(VIEW_SELECTION).indexOf("row_id"));
                                tracks.add(track);
                            }
                            while (cur.moveToNext());
                        }

                        response.v = tracks.toArray(new ShuffledTrack[tracks.size()]);
                    }
                    catch (Exception ex)
                    {
                        // On a read failure, any count already set is kept and the error message
                        // is returned in em.
                        response.em = ex.getMessage();
                        Logger.Error.Write(ex);
                    }
                    finally
                    {
                        if (cur != null)
                            cur.close();
                    }
                }
                catch (Throwable ex)
                {
                    // Any failure in the rebuild or the header lookup yields a zero count and an
                    // empty track array.
                    Logger.Error.Write(this, "", "Failed to create shuffle all list: " + playlistName + " Error: " + ex.getMessage(), ex);
                    response.c = 0;
                    response.v = new ShuffledTrack[0];
                }

                return response;
            }
        });
    }

    /**
     * There is no offline check here; every failure is logged and reported as false.
     */
    public static boolean clearReplayGain()
    {
        WebApiTrack api = null;
        try
        {
            api = new WebApiTrack();
            // The cast makes Java pass a one-element array holding null, not a null varargs array.
            // If Get returns null, unboxing the Boolean throws NullPointerException, which the
            // Exception catch turns into false.
            return api.Get(Boolean.class, "ClearReplayGain", null, (UrlParameter)null);
        }
        catch (NoInternetConnectionException e)
        {
            Logger.Error.Write(e);
            return false;
        }
        catch (WiFiOnlyModeException e)
        {
            Logger.Error.Write(e);
            return false;
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.Error.Write(e);
            return false;
        }
        catch (LoginException e)
        {
            Logger.Error.Write(e);
            return false;
        }
        catch (WCFException e)
        {
            Logger.Error.Write(e);
            return false;
        }
        catch (Exception e)
        {
            Logger.Error.Write(e);
            return false;
        }
        catch (InvalidOperationInOfflineModeException e)
        {
            Logger.Error.Write(e);
            return false;
        }
        finally
        {
            if (api != null)
                api.dispose();
        }
    }

    public static StreamInfo GetStreamInfo(Track track) throws Exception, InvalidOperationInOfflineModeException, LoginException, WCFException
    {
        WebApiTrack api = null;
        try
        {
            if (WCFClient.IsOffline())
                throw new InvalidOperationInOfflineModeException();

            // The request describes the track and carries the user token from the secured
            // preferences.
            StreamInfoRequest request = new StreamInfoRequest();
            request.a = track.AlbumName();
            request.d = track.dn;
            request.f = false;
            request.h = track.AlbumHash();
            request.id = track.id;
            request.n = track.TrackNumber();
            request.p = track.ArtistName();
            request.s = track.n;
            request.t = Preferences.Current().Secured().UserToken();
            request.rg = false;

            request.e = new HashMap<String, String>();
            // The seekable-output preference is sent as its string form under the "SEEKABLE" key
            // in the request's extra map.
            request.e.put("SEEKABLE", Preferences.Current().SeekableOutput().toString());

            Gson gson = new Gson();
            String jsonString = gson.toJson(request);

            // The JSON is encoded as UTF-8, encrypted with the stream cipher and Base64-encoded,
            // then sent as the single "request" parameter.
            String enc = Enc.stream().encryptAsBase64(jsonString.getBytes("UTF-8"));

            api = new WebApiTrack();
            // This uses GetCached rather than Get, unlike every other call in this class.
            StreamInfo streamInfo = api.GetCached(StreamInfo.class, "info", null, new UrlParameter("request", enc));
            // The track passed in is changed as a side effect: it takes the replay gain that the
            // server returned.
            track.setReplayGain(streamInfo.ReplayGain);
            return streamInfo;
        }
        finally
        {
            if (api != null)
                api.dispose();
        }
    }
}
