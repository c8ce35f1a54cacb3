/*
 * Fetches artist data (single artists, paged lists, searches, letter indexes and random tracks)
 * either from the remote service or from local SQLite views. Each public static method creates a
 * short-lived ArtistService, calls one private underscore method that sends a named request with
 * URL parameters through the inherited Get, and disposes the instance in finally. When IsOffline()
 * is true, or the remote call throws InvalidOperationInOfflineModeException, the single-artist and
 * list methods answer from the database through dbGet, dbGetByName and dbGetList; the letter
 * methods return null instead, and the remaining methods have no local path. Most failures are
 * logged and rethrown as ServerDataRequestException, and a response carrying a non-empty error
 * message becomes that exception too. List and letter requests read MyApp.FavOnly and the
 * album-artist-only preference at call time.
 */
package com.calrazo.homedj.wcf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.StringUtil;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.ArtistResponse;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.RandomTrackInfo;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.WebApiArtist;

import java.util.ArrayList;
import java.util.List;

public class ArtistService extends WebServiceBase
{
	/**
	 * Columns read by every local query. FillFromStandardCursor reads them by position, from index
	 * 0 (_id) to index 7 (album_hash), so reordering or inserting entries here shifts every field
	 * it fills.
	 */
	private final static String[] VIEW_SELECTION = new String[]{ "_id"
		,"artist_name"
		,"album_count"
		,"track_count"
		,"genre_name"
		,"duration_v"
		,"album_name"
		,"album_hash" };
	
	/**
	 * Private, so instances exist only inside the static entry points, and each of those disposes
	 * its instance in finally. The constructor can throw NoInternetConnectionException or
	 * WiFiOnlyModeException, and most callers wrap these like any other failure.
	 */
	private ArtistService() throws NoInternetConnectionException, WiFiOnlyModeException
	{
		super("ArtistService");
	}
	
	/**
	 * Sends the artist id and the requested count. The deserialized array is returned as is, with
	 * no check here for null or length.
	 */
	private RandomTrackInfo[] _GetRandomSongs(int artistId, int count) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		RandomTrackInfo[] result = Get(false, RandomTrackInfo[].class, "GetRandomSongs"
			, new WCFClient.UrlParameter("id", artistId)
			, new WCFClient.UrlParameter("c", count));
		return result;
	}
	
	/**
	 * Returns null unless the response holds exactly one artist, so both an empty result and
	 * several matches end in the public Get's "not found" error. For example, a response with two
	 * artists gives null.
	 */
	private Artist _Get(int artistId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		ArtistResponse r = Get(true, ArtistResponse.class, "Get"
			, new WCFClient.UrlParameter("id", artistId));
		return r.Value().length == 1 ? r.Value()[0] : null;
	}
	/**
	 * Follows the same single-match rule as _Get, with the name sent as parameter n.
	 */
	private Artist _GetByName(String artistName) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		ArtistResponse r = Get(true, ArtistResponse.class, "GetByName"
			, new WCFClient.UrlParameter("n", artistName));
		return r.Value().length == 1 ? r.Value()[0] : null;
	}
	
	/**
	 * The server's answer is read as a Long and unboxed to a long.
	 */
	private long _GetRandomSong(int artistId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		return Get(false, Long.class, "GetRandomSong"
			, new WCFClient.UrlParameter("id", artistId))
			.longValue();
	}
	
	/**
	 * Offset and limit are passed through unchanged as o and l. The fav and aa values are read
	 * from MyApp.FavOnly and the preferences on every call, so the request reflects their values
	 * at that moment.
	 */
	private ArtistResponse _GetList(int offset, int limit, OrderBy.OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		ArtistResponse r = Get(false, ArtistResponse.class, "GetList"
			, new WCFClient.UrlParameter("o", offset)
			, new WCFClient.UrlParameter("l", limit)
			, new WCFClient.UrlParameter("sort", orderBy.toString())
			, new WCFClient.UrlParameter("fav", MyApp.FavOnly)
			, new WCFClient.UrlParameter("aa", Preferences.Current().ViewAlbumArtistOnly()));
		return r;
	}
	/**
	 * Only the artist id is sent, with no paging, sort or filter parameters.
	 */
	private ArtistResponse _GetSimilar(int artistId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		ArtistResponse r = Get(false, ArtistResponse.class, "GetSimilar"
			, new WCFClient.UrlParameter("id", artistId));
		return r;
	}
	/**
	 * Sends the same parameters as _GetList plus the genre id as g.
	 */
	private ArtistResponse _GetListByGenre(int offset, int limit, int genreId, OrderBy.OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		ArtistResponse r = Get(false, ArtistResponse.class, "GetListByGenre"
			, new WCFClient.UrlParameter("o", offset)
			, new WCFClient.UrlParameter("l", limit)
			, new WCFClient.UrlParameter("g", genreId)
			, new WCFClient.UrlParameter("sort", orderBy.toString())
			, new WCFClient.UrlParameter("fav", MyApp.FavOnly)
			, new WCFClient.UrlParameter("aa", Preferences.Current().ViewAlbumArtistOnly()));
		return r;
	}
	private ArtistResponse _Search(int offset, int limit, String searchPattern, OrderBy.OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		ArtistResponse r = Get(false, ArtistResponse.class, "Search"
			, new WCFClient.UrlParameter("o", offset)
			, new WCFClient.UrlParameter("l", limit)
			, new WCFClient.UrlParameter("s", searchPattern)
			, new WCFClient.UrlParameter("sort", orderBy.toString())
			, new WCFClient.UrlParameter("fav", MyApp.FavOnly)
			, new WCFClient.UrlParameter("aa", Preferences.Current().ViewAlbumArtistOnly()));
		return r;
	}
	/**
	 * Unlike the other list requests, this one sends no fav parameter. The search text goes as s,
	 * alongside the group id as ggid.
	 */
	private ArtistResponse _SearchByGenreGroup(long genreGroupId, String serachText, int offset, int limit, OrderBy.OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		ArtistResponse r = Get(false, ArtistResponse.class, "GetListByGenreGroup"
			, new WCFClient.UrlParameter("ggid", genreGroupId)
			, new WCFClient.UrlParameter("o", offset)
			, new WCFClient.UrlParameter("l", limit)
			, new WCFClient.UrlParameter("s", serachText)
			, new WCFClient.UrlParameter("sort", orderBy.toString())
			, new WCFClient.UrlParameter("aa", Preferences.Current().ViewAlbumArtistOnly()));
		return r;
	}
	/**
	 * Combines the search pattern and the genre id in one request, with the same paging, sort, fav
	 * and aa parameters as _GetList.
	 */
	private ArtistResponse _Search2(int genreId, int offset, int limit, String searchPattern, OrderBy.OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		ArtistResponse r = Get(false, ArtistResponse.class, "Search2"
			, new WCFClient.UrlParameter("o", offset)
			, new WCFClient.UrlParameter("l", limit)
			, new WCFClient.UrlParameter("s", searchPattern)
			, new WCFClient.UrlParameter("g", genreId)
			, new WCFClient.UrlParameter("sort", orderBy.toString())
			, new WCFClient.UrlParameter("fav", MyApp.FavOnly)
			, new WCFClient.UrlParameter("aa", Preferences.Current().ViewAlbumArtistOnly()));
		return r;
	}
	/**
	 * Requests letters for the given start text and genre, with the same fav and aa values as the
	 * list requests.
	 */
	private LetterResponse _GetLetters(int genreId, String startsWith) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		LetterResponse r = Get(false, LetterResponse.class, "GetLetters"
			, new WCFClient.UrlParameter("s", startsWith)
			, new WCFClient.UrlParameter("g", genreId)
			, new WCFClient.UrlParameter("fav", MyApp.FavOnly)
			, new WCFClient.UrlParameter("aa", Preferences.Current().ViewAlbumArtistOnly()));
		return r;
	}
	/**
	 * The group id is sent under g, the same key _GetLetters uses for a genre id, and no fav
	 * parameter is included.
	 */
	private LetterResponse _GetLettersByGenreGroup(long genreGroupId, String startsWith) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		LetterResponse r = Get(false, LetterResponse.class, "GetLettersByGenreGroup"
			, new WCFClient.UrlParameter("s", startsWith)
			, new WCFClient.UrlParameter("g", genreGroupId)
			, new WCFClient.UrlParameter("aa", Preferences.Current().ViewAlbumArtistOnly()));
		return r;
	}
	
	/**
	 * Uses the local database when IsOffline() is true and the server otherwise. A null result
	 * from either path becomes a ServerDataRequestException naming the id, so callers never
	 * receive null.
	 */
	public static Artist Get(int artistId) throws ServerDataRequestException
	{
		Artist r = null;
		ArtistService f = null;
		try
		{
			if(IsOffline())
			{
				r = dbGet(artistId);
			}
			else
			{
				f = new ArtistService();
				r = f._Get(artistId);
			}
		}
		catch (InvalidOperationInOfflineModeException e)
		{
			// The server refused because of offline mode, so the database answers instead.
			// Anything dbGet throws inside this handler escapes unwrapped, because the catch below
			// covers only the try block.
			Logger.Warn.Write("GetList", e.getMessage());
			r = dbGet(artistId);
		}
		catch(Throwable ex)
		{
			// Every other failure is logged and rethrown with only its message passed on. This
			// includes a RuntimeException from the dbGet call in the offline branch.
			Logger.Error.Write(ex);
			throw new ServerDataRequestException(ex.getMessage());
		}
		finally
		{
			// f stays null when offline or when the constructor threw, so dispose runs only on an
			// instance that was created.
			if(f != null)
				f.dispose();
		}
		if(r == null)
			throw new ServerDataRequestException(String.format("Artist not found (%d)." + StringUtil.CRLF2 + "Use Search to find artist by name.", artistId));
		return r;
	}
	/**
	 * Follows the same flow as Get, keyed by name: offline it looks for an exact artist_name match
	 * in the database, online it sends the server's GetByName request.
	 */
	public static Artist GetByName(String artistName) throws ServerDataRequestException
	{
		Artist r = null;
		ArtistService f = null;
		try
		{
			if(IsOffline())
			{
				r = dbGetByName(artistName);
			}
			else
			{
				f = new ArtistService();
				r = f._GetByName(artistName);
			}
		}
		catch (InvalidOperationInOfflineModeException e)
		{
			Logger.Warn.Write("GetList", e.getMessage());
			r = dbGetByName(artistName);
		}
		catch(Throwable ex)
		{
			Logger.Error.Write(ex);
			throw new ServerDataRequestException(ex.getMessage());
		}
		finally
		{
			if(f != null)
				f.dispose();
		}
		if(r == null)
			throw new ServerDataRequestException(String.format("Artist not found (%s)." + StringUtil.CRLF2 + "Use Search to find artist by name.", artistName));
		return r;
	}
	
	/**
	 * Has no offline check and no database fallback. Any failure, including the constructor's
	 * connectivity exceptions, becomes a ServerDataRequestException.
	 */
	public static long GetRandomSong(int artistId) throws ServerDataRequestException
	{
		ArtistService service = null;
		try
		{
			service = new ArtistService();
			return service._GetRandomSong(artistId);
		}
		catch(Throwable ex)
		{
			Logger.Error.Write(ex);
			throw new ServerDataRequestException(ex.getMessage());
		}
		finally
		{
			if(service != null)
				service.dispose();
		}
	}
	
	/**
	 * Offline, or after an offline-mode refusal, the page comes from dbGetList with genre 0 and
	 * empty search text, so the local query is unfiltered.
	 */
	public static ArtistResponse GetList(int offset, int limit, OrderBy.OrderByEnum orderBy) throws ServerDataRequestException
	{
		ArtistResponse r = null;
		if(IsOffline())
			r = dbGetList(0, "", offset, limit, orderBy);
		else
		{
			ArtistService service = null;
			try
			{
				service = new ArtistService();
				r = service._GetList(offset, limit, orderBy);
			}
			catch (InvalidOperationInOfflineModeException e)
			{
				Logger.Warn.Write("GetList", e.getMessage());
				r = dbGetList(0, "", offset, limit, orderBy);
			}
			catch(Throwable ex)
			{
				Logger.Error.Write(ex);
				throw new ServerDataRequestException(ex.getMessage());
			}
			finally
			{
				if(service != null)
					service.dispose();
			}
		}
		// The error text is checked after dispose and applies equally to a local or a remote
		// result; a non-empty message is rethrown together with its error type.
		if(!TextUtils.isEmpty(r.ErrorMessage()))
			throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
		return r;
	}
	/**
	 * Has no database path. Offline, or after an offline-mode refusal, the method returns null, so
	 * callers must handle a null response.
	 */
	public static LetterResponse GetLetters(int genreId, String startsWith) throws ServerDataRequestException
	{
		LetterResponse r = null;
		if(!IsOffline())
		{
			ArtistService service = null;
			try
			{
				service = new ArtistService();
				r = service._GetLetters(genreId, startsWith);
			}
			catch (InvalidOperationInOfflineModeException e)
			{
				// r is still null here, because the assignment in the try did not complete.
				return r;
			}
			catch(Throwable ex)
			{
				Logger.Error.Write(ex);
				throw new ServerDataRequestException(ex.getMessage());
			}
			finally
			{
				if(service != null)
					service.dispose();
			}
			if(!TextUtils.isEmpty(r.ErrorMessage()))
				throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
		}
		return r;
	}
	
	/**
	 * Behaves like GetLetters but for a genre group, including the null result when offline.
	 */
	public static LetterResponse GetLettersByGenreGroup(long genreGroupId, String startsWith) throws ServerDataRequestException
	{
		LetterResponse r = null;
		if(!IsOffline())
		{
			ArtistService service = null;
			try
			{
				service = new ArtistService();
				r = service._GetLettersByGenreGroup(genreGroupId, startsWith);
			}
			catch (InvalidOperationInOfflineModeException e)
			{
				return r;
			}
			catch(Throwable ex)
			{
				Logger.Error.Write(ex);
				throw new ServerDataRequestException(ex.getMessage());
			}
			finally
			{
				if(service != null)
					service.dispose();
			}
			if(!TextUtils.isEmpty(r.ErrorMessage()))
				throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
		}
		return r;
	}
	
	/**
	 * Offline, the pattern goes to dbGetList with genre 0, because a non-zero genre there would
	 * take precedence and the search text would be ignored.
	 */
	public static ArtistResponse Search(int offset, int limit, String searchPattern, OrderBy.OrderByEnum orderBy) throws ServerDataRequestException
	{
		ArtistResponse r = null;
		if(IsOffline())
			r = dbGetList(0, searchPattern, offset, limit, orderBy);
		else
		{
			ArtistService service = null;
			try
			{
				service = new ArtistService();
				r = service._Search(offset, limit, searchPattern, orderBy);
			}
			catch (InvalidOperationInOfflineModeException e)
			{
				Logger.Warn.Write("GetList", e.getMessage());
				r = dbGetList(0, searchPattern, offset, limit, orderBy);
			}
			catch(Throwable ex)
			{
				Logger.Error.Write(ex);
				throw new ServerDataRequestException(ex.getMessage());
			}
			finally
			{
				if(service != null)
					service.dispose();
			}
		}
		if(!TextUtils.isEmpty(r.ErrorMessage()))
			throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
		return r;
	}
	
	/**
	 * Offline mode is reported up front with InvalidOperationInOfflineModeException rather than
	 * served locally. Past this check, the same exception from the server is wrapped in
	 * ServerDataRequestException by the catch below.
	 */
	public static ArtistResponse SearchByGenreGroup(long genreGroupId, String searchText, int offset, int limit, OrderBy.OrderByEnum orderBy) throws ServerDataRequestException, InvalidOperationInOfflineModeException
	{
		if(IsOffline())
			throw new InvalidOperationInOfflineModeException();

		ArtistService service = null;
		ArtistResponse r;
		try
		{
			service = new ArtistService();
			r = service._SearchByGenreGroup(genreGroupId, searchText, offset, limit, orderBy);
		}
		catch(Throwable ex)
		{
			Logger.Error.Write(ex);
			throw new ServerDataRequestException(ex.getMessage());
		}
		finally
		{
			if(service != null)
				service.dispose();
		}
		if(!TextUtils.isEmpty(r.ErrorMessage()))
			throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
		
		return r;
	}
	
	/**
	 * Has no offline check or fallback at all. Every failure, including the constructor's
	 * connectivity exceptions, is wrapped in ServerDataRequestException.
	 */
	public static ArtistResponse Search2(int genreId, int offset, int limit, String searchPattern, OrderBy.OrderByEnum orderBy) throws ServerDataRequestException
	{
		ArtistService service = null;
		ArtistResponse r;
		try
		{
			service = new ArtistService();
			r = service._Search2(genreId, offset, limit, searchPattern, orderBy);
		}
		catch(Throwable ex)
		{
			Logger.Error.Write(ex);
			throw new ServerDataRequestException(ex.getMessage());
		}
		finally
		{
			if(service != null)
				service.dispose();
		}
		if(!TextUtils.isEmpty(r.ErrorMessage()))
			throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
		
		return r;
	}
	
	/**
	 * Offline, dbGetList filters by genre through the genre-artist view. Online, the genre id goes
	 * to the server with the usual paging, sort and filter parameters.
	 */
	public static ArtistResponse GetListByGenre(int offset, int limit, int genreId, OrderBy.OrderByEnum orderBy) throws ServerDataRequestException
	{
		ArtistResponse r = null;
		if(IsOffline())
			r = dbGetList(genreId, "", offset, limit, orderBy);
		else
		{
			ArtistService service = null;
			try
			{
				service = new ArtistService();
				r = service._GetListByGenre(offset, limit, genreId, orderBy);
			}
			catch (InvalidOperationInOfflineModeException e)
			{
				Logger.Warn.Write("GetList", e.getMessage());
				r = dbGetList(genreId, "", offset, limit, orderBy);
			}
			catch(Throwable ex)
			{
				Logger.Error.Write(ex);
				throw new ServerDataRequestException(ex.getMessage());
			}
			finally
			{
				if(service != null)
					service.dispose();
			}
		}
		if(!TextUtils.isEmpty(r.ErrorMessage()))
			throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
		return r;
	}

	/**
	 * Columns are read by index in VIEW_SELECTION order, so this method and that array must change
	 * together. For example, column 5 (duration_v) goes to d and column 6 (album_name) goes to an,
	 * while aid is set to 0 regardless of the row.
	 */
	public static void FillFromStandardCursor(Artist artist, Cursor cur)
	{
		artist.id = cur.getInt(0);
		artist.n = cur.getString(1);
		artist.ac = cur.getInt(2);
		artist.sc = cur.getInt(3);
		artist.g = cur.getString(4);
		artist.d = cur.getInt(5);
		artist.aid = 0; // No album here
		artist.an = cur.getString(6);
		artist.ah = cur.getLong(7);
	}
	
	/**
	 * Maps the sort option to an ORDER BY clause. Values without a case of their own fall back to
	 * name_sort ascending, and a null value throws NullPointerException from the switch.
	 */
	private static String GetOrderBy(OrderBy.OrderByEnum value)
	{
		String orderBy = null;
		switch(value)
		{
			case ALPHABETICAL:
				orderBy = "name_sort ASC";
				break;
			case MOST_PLAYED:
				orderBy = "play_count DESC";
				break;
			case MOST_ALBUMS:
				orderBy = "album_count DESC";
				break;
			case MOST_TRACKS:
				orderBy = "track_count DESC";
				break;
			case RECENTLY_ADDED:
				// Rows with the same created_d are ordered by name as a tie-break.
				orderBy = "created_d DESC, name_sort ASC";
				break;
			case RECENTLY_USED:
				orderBy = "last_used_d DESC";
				break;
			case RECENTLY_PLAYED:
				orderBy = "last_played_d DESC";
				break;
			case LONGEST_PLAY:
				orderBy = "duration_v DESC";
				break;
			case SHORTER_PLAY:
				orderBy = "duration_v ASC";
				break;
			default:
				orderBy = "name_sort ASC";
				break;	
		}
		return orderBy;
	}
	/**
	 * Carries dbGetList's arguments into the database callback, which accepts a single parameter
	 * object.
	 */
	private static class ArtistRequest
	{
		public int Limit;
		public int Offset;
		public OrderBy.OrderByEnum OrderBy;
		public String SearchText;
		public int GenreId;
	}
	/**
	 * Runs two queries with the same filter through DB.Execute: a COUNT of all matching rows,
	 * stored in c, and a paged SELECT whose rows fill v. For example, 250 matching artists with
	 * limit 50 and offset 100 give c = 250, and v holds the 50 artists at positions 101 to 150 in
	 * the chosen order.
	 */
	public static ArtistResponse dbGetList(int genreId, String searchText, int offset, int limit, OrderBy.OrderByEnum orderBy)
	{
		// The IsEnabled check skips building the format string when info logging is off.
		if(Logger.I.IsEnabled)
			Logger.I.Write("dbGetList", String.format("Artist DB Load: %s, %d, %d, %s", searchText, offset, limit, orderBy));

		ArtistRequest request = new ArtistRequest();
		request.Limit = limit;
		request.Offset = offset;
		request.OrderBy = orderBy;
		request.GenreId = genreId;
		request.SearchText = searchText;
		
		return DB.Execute("ArtistService:dbGetList", request, new OnParameterizedDbExecute<ArtistResponse, ArtistRequest>()
			{
				@Override
				public ArtistResponse run(SQLiteDatabase db, ArtistRequest param)
				{
					ArtistResponse response = new ArtistResponse();
					List<Artist> artists = new ArrayList<Artist>();
					String selection = StringUtil.join(",", VIEW_SELECTION);
					String sql = "SELECT " + selection + " FROM " + DB.VIEW_ARTISTS;
					String countSql = "SELECT COUNT(1) FROM " + DB.VIEW_ARTISTS;
					// A non-zero genre id wins over search text, so when both are given only the
					// genre filter applies. Genre 0 means no genre filter.
					if(param.GenreId != 0)
					{
						sql += " WHERE _id in (SELECT artist_id FROM " + DB.VIEW_GENRE_ARTIST + " WHERE genre_id = ?)";
						countSql += " WHERE _id in (SELECT artist_id FROM " + DB.VIEW_GENRE_ARTIST + " WHERE genre_id = ?)";
					}
					else if(!TextUtils.isEmpty(param.SearchText))
					{
						// No wildcards are added, so the LIKE pattern is exactly the text the
						// caller supplied, upper-cased below.
						sql += " WHERE name_sort LIKE ?";
						countSql += " WHERE name_sort LIKE ?";
					}
					// Limit and offset are concatenated into the SQL as integers rather than
					// bound, and the sort clause comes only from GetOrderBy's fixed strings.
					sql += " ORDER BY " + GetOrderBy(param.OrderBy) + " LIMIT " + param.Limit + " OFFSET " + param.Offset;
					Cursor cur = null;
					try
					{
						// Binding follows the same branch order as the WHERE clauses above, so
						// each query gets exactly one argument when it has a placeholder and none
						// otherwise.
						if(param.GenreId != 0)
						{
							SQLiteStatement stmt = db.compileStatement(countSql);
							stmt.bindLong(1, param.GenreId);
							// The count is narrowed from long to int.
							response.c = (int)stmt.simpleQueryForLong();
							cur = db.rawQuery(sql, new String[] { "" + param.GenreId } );
						}
						else if(!TextUtils.isEmpty(param.SearchText))
						{
							SQLiteStatement stmt = db.compileStatement(countSql);
							// The same upper-cased text is bound to both the count query and the
							// page query.
							stmt.bindString(1, param.SearchText.toUpperCase());
							response.c = (int)stmt.simpleQueryForLong();
							cur = db.rawQuery(sql, new String[] { param.SearchText.toUpperCase() } );
						}
						else
						{
							response.c = (int)db.compileStatement(countSql).simpleQueryForLong();
							cur = db.rawQuery(sql, null);
						}
						// When moveToFirst returns false the page is empty, and v becomes an empty
						// array rather than null.
						if(cur.moveToFirst())
						{
							do
							{
								Artist artist = new Artist();
								FillFromStandardCursor(artist, cur);
								artists.add(artist);
								
							}while(cur.moveToNext());
						}
						response.v = artists.toArray(new Artist[artists.size()]);
						if(Logger.I.IsEnabled)
							Logger.I.Write("dbGetList", String.format("Artist DB Load found %d artists", response.v.length));
					}
					catch (Exception ex)
					{
						// Failures are logged and recorded in em instead of thrown. If the failure
						// happens before v is assigned, v is left unset, and the public list
						// methods check ErrorMessage() before returning the result.
						response.em = ex.getMessage();
						Logger.Error.Write(ex);
					}
					finally
					{
						if(cur != null)
							cur.close();
					}
					return response;
				}
			});
	}
	
	/**
	 * Looks up one artist by id and throws a RuntimeException when no row matches instead of
	 * returning null. In its offline branch, the public Get wraps that exception into
	 * ServerDataRequestException.
	 */
	public static Artist dbGet(final int artistId)
	{
		if(Logger.I.IsEnabled)
			Logger.I.Write("dbGetList", String.format("Artist DB Load for artist: %d", artistId));

		return DB.Execute("ArtistService:dbGet", artistId, new OnParameterizedDbExecute<Artist, Integer>()
		{
			@Override
			public Artist run(SQLiteDatabase db, Integer param)
			{
				String selection = StringUtil.join(",", VIEW_SELECTION);
				String sql = "SELECT " + selection + " FROM " + DB.VIEW_ARTISTS;
				// The id is an Integer, so concatenating it into the SQL yields only a number.
				sql += " WHERE _id = " + param;
				Cursor cur = null;
				try
				{
					cur = db.rawQuery(sql , null);
					if(!cur.moveToFirst())
						throw new RuntimeException(String.format("Artist %d not found.", param));
					else
					{
						Artist a = new Artist();
						ArtistService.FillFromStandardCursor(a, cur);
						return a;
					}
				}
				finally
				{
					if(cur != null)
						cur.close();
				}
			}
		});
	}
	
	/**
	 * Matches artist_name exactly, with the name bound as a parameter. Only the first matching row
	 * is returned, and when no row matches it throws a RuntimeException, as dbGet does.
	 */
	public static Artist dbGetByName(final String artistName)
	{
		if(Logger.I.IsEnabled)
			Logger.I.Write("dbGetList", String.format("Artist DB Load for artist: %s", artistName));

		return DB.Execute("ArtistService:dbGet", artistName, new OnParameterizedDbExecute<Artist, String>()
		{
			@Override
			public Artist run(SQLiteDatabase db, String param)
			{
				String selection = StringUtil.join(",", VIEW_SELECTION);
				String sql = "SELECT " + selection + " FROM " + DB.VIEW_ARTISTS;
				sql += " WHERE artist_name = ?";
				Cursor cur = null;
				try
				{
					cur = db.rawQuery(sql, new String[] { param });
					if(!cur.moveToFirst())
						throw new RuntimeException(String.format("Artist %s not found.", param));
					else
					{
						Artist a = new Artist();
						ArtistService.FillFromStandardCursor(a, cur);
						return a;
					}
				}
				finally
				{
					if(cur != null)
						cur.close();
				}
			}
		});
	}
	
	/**
	 * Unlike the other entry points, this method neither catches nor wraps exceptions, and it has
	 * no offline check. When the radio-mix preference is set, the request goes to WebApiArtist
	 * with 0 and 0L as its second and third arguments, instead of this service's GetRandomSongs
	 * request.
	 */
	public static RandomTrackInfo[] GetRandomSongs(int artistId, int count) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		RandomTrackInfo[] result = null;
		if(Preferences.Current().IsRadioMixStyle())
		{
			result = WebApiArtist.GetRandomSongsByArtist(artistId, 0, 0L, count);
		}
		else
		{
            ArtistService service = null;
			try
			{
				service = new ArtistService();
				result = service._GetRandomSongs(artistId, count);
			}
	        finally
	        {
	            // The instance is disposed whether or not the request threw, and a failed
	            // constructor leaves service null, so nothing is disposed in that case.
	            if(service != null)
	                service.dispose();
	        }
		}
		return result;
	}
}
