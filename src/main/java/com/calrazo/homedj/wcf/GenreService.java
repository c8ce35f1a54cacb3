/*
 * Serves genre data either from a remote web service through the inherited Get helper or from the
 * local SQLite genre view, choosing by IsOffline(). When the service throws
 * InvalidOperationInOfflineModeException, most list and lookup calls fall back to the database.
 * Each public static entry point creates a short-lived GenreService, calls one private underscore
 * method that names a remote operation and its URL parameters, and disposes the instance in a
 * finally block. Local reads select VIEW_SELECTION and map each row through
 * FillFromStandardCursor, so the column order in both places must match. Failures are logged and
 * rethrown as ServerDataRequestException, and list responses that carry an error message are
 * turned into that exception as well.
 */
package com.calrazo.homedj.wcf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient.UrlParameter;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.StringUtil;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreResponse;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy.OrderByEnum;
import com.calrazo.homedj.Model.RandomTrackInfo;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.WebApiArtist;

import java.util.ArrayList;
import java.util.List;

public class GenreService extends WebServiceBase
{
	/**
	 * Copies one row into genre by column position: 0 is the id, 1 the name, 2 the artist count, 3
	 * the album count and 4 the track count. The cursor must already sit on a row whose columns
	 * were selected in VIEW_SELECTION order.
	 */
	static public void FillFromStandardCursor(Genre genre, Cursor cur)
	{
		genre.id = cur.getInt(0);
		genre.n = cur.getString(1);
		genre.ac = cur.getInt(2);
		genre.alc = cur.getInt(3);
		genre.sc = cur.getInt(4);
	}

	/**
	 * Order matters because FillFromStandardCursor reads by index; reordering entries here without
	 * changing the mapper would put counts into the wrong fields.
	 */
	private static final String[] VIEW_SELECTION = new String[] { 
		"_id",
	  "genre_name",
	  "artist_count",
	  "album_count",
	  "track_count"};
	
	/**
	 * Any enum value not listed falls back to alphabetical order; orderId must not be null, since
	 * switching on a null enum throws NullPointerException.
	 */
	static public String GetOrderBy(OrderByEnum orderId)
	{
		switch (orderId)
		{
			case ALPHABETICAL:
				return "genre_name ASC";
			case MOST_TRACKS:
				return "track_count DESC";
			case MOST_ALBUMS:
				return "album_count DESC";
			case MOST_ARTISTS:
				return "artist_count DESC";
			default:
				return "genre_name ASC";
		}
	}
	
	/**
	 * Search text takes priority over trackId, a trackId of 0 means no track filter, and both
	 * empty returns every genre. Errors are caught and stored in em instead of being thrown, so
	 * callers must inspect the response; e.g. searchText "rock" yields WHERE genre_name LIKE ?
	 * bound to "ROCK".
	 */
	static public GenreResponse dbGetList(final String searchText, final long trackId,final OrderByEnum orderBy)
	{
		if (Logger.I.IsEnabled)
			Logger.I.Write("dbGetList", String.format("Genre DB Load: %s", orderBy));

		// DB.Execute hands the callback a single parameter, so the three arguments travel together
		// in one holder object.
		GenreRequest reqData = new GenreRequest();
		reqData.OrderBy = orderBy;
		reqData.SearchText = searchText;
		reqData.TrackId = trackId;
		return DB.Execute("GenreService:dbGetList", reqData, new OnParameterizedDbExecute<GenreResponse, GenreRequest>()
		{

			@Override
			public GenreResponse run(SQLiteDatabase db, GenreRequest param)
			{
				GenreResponse response = new GenreResponse();
				List<Genre> list = new ArrayList<Genre>();

				String columns = StringUtil.join(",", VIEW_SELECTION );
				String sql = "SELECT "+columns + " FROM " + DB.VIEW_GENRES; 
				// This branch must match the binding below: the ? placeholder exists only when
				// search text is non-empty.
				if (!TextUtils.isEmpty(param.SearchText))
					sql += " WHERE genre_name LIKE ?";
				else if (param.TrackId!=0)
					sql += " WHERE _id IN (SELECT genre_id FROM "+DB.TABLE_TRACKS+" WHERE track_id = "+String.valueOf(param.TrackId)+")";

				sql +=" ORDER BY "+GetOrderBy(param.OrderBy); 
				Cursor cur = null;
				try
				{
					// Arguments are passed only in the search case, mirroring the WHERE choice
					// above; the text is upper-cased before binding.
					if (!TextUtils.isEmpty(param.SearchText))
						cur =db.rawQuery(sql, new String[] {param.SearchText.toUpperCase()});
					else
						cur =db.rawQuery(sql, null);

					response.c = cur.getCount();

					// On an empty result moveToFirst returns false, leaving the list empty so v
					// becomes a zero-length array and c is 0.
					if (cur.moveToFirst())
					{
						do
						{
							Genre genre = new Genre();
							FillFromStandardCursor(genre, cur);
							
							list.add(genre);
						}while(cur.moveToNext());
					}

					response.v = list.toArray(new Genre[list.size()]);

					if (Logger.I.IsEnabled)
						Logger.I.Write("dbGetList", String.format("Genre DB Load found %d genres", response.v.length));

				}
				catch (Exception e)
				{
					// If the failure happens before v is assigned, the response comes back with
					// only em and possibly c set.
					response.em = e.getMessage();
					Logger.Error.Write(e);
				}
				finally
				{
					// Runs on both success and failure, so the cursor is closed even when an
					// exception was caught.
					if (cur!=null)
						cur.close();
				}
				return response;
			}
		});

	}

	/**
	 * Unlike dbGetList, errors here propagate to the caller, including a RuntimeException when no
	 * row matches the id.
	 */
	static public Genre dbGet(final int genreId)
	{
		if (Logger.I.IsEnabled)
			Logger.I.Write("dbGetList", String.format("Genre DB Load %d", genreId));

		return DB.Execute("GenreService:dbGet", genreId, new OnParameterizedDbExecute<Genre, Integer>()
		{
			@Override
			public Genre run(SQLiteDatabase db, Integer param)
			{
				String columns = StringUtil.join(",", VIEW_SELECTION );
				String sql = "SELECT "+columns + " FROM " + DB.VIEW_GENRES +" WHERE _id = "+ param;
				Cursor cur = null;
				try
				{
					cur = db.rawQuery(sql, null);
					if (cur.moveToFirst())
					{
						Genre item = new Genre();
						FillFromStandardCursor(item, cur);
						return item;
					}
					// The finally block still closes the cursor before this exception leaves the
					// callback.
					throw new RuntimeException(String.format("Genre %d not found.", param));
				}
				finally
				{
					if (cur!=null)
						cur.close();
				}
			}
		});

	}
	
	/**
	 * Carries dbGetList's arguments into its database callback.
	 */
	static private class GenreRequest
	{
		public OrderByEnum OrderBy;
		public String SearchText;
		public long TrackId;
	}
	
	/**
	 * Private, so instances come only from the static methods below; construction itself can fail
	 * with NoInternetConnectionException or WiFiOnlyModeException.
	 */
	private GenreService() throws NoInternetConnectionException, WiFiOnlyModeException
	{
		super("GenreService");
	}
	
	private RandomTrackInfo[] _GetRandomSongs(int genreId, int count) throws LoginException, Exception, WCFException,
	    InvalidOperationInOfflineModeException
	{
		return Get(false, RandomTrackInfo[].class, "GetRandomSongs", 
				new UrlParameter("id", genreId),
				new UrlParameter("c", count));
	}
	
	/**
	 * forceMixed is sent as the "m" URL parameter alongside the group id and count.
	 */
	private RandomTrackInfo[] _GetRandomSongsByGenreGroup(long groupId, int count, boolean forceMixed) throws LoginException, Exception, WCFException, 
		InvalidOperationInOfflineModeException
	{
		return Get(false, RandomTrackInfo[].class, "GetRandomSongsByGenreGroup", 
				new UrlParameter("id", groupId),
				new UrlParameter("c", count),
				new UrlParameter("m", forceMixed));
	}
	
	/**
	 * The service returns a boxed Long, unboxed here to a track id.
	 */
	private long _GetRandomSong(int genreId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		return Get(true, Long.class, "GetRandomSong",
				new UrlParameter("id", genreId)).longValue();
	}
	
	private long _GetRandomSongByGenreGroup(long groupId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		return Get(true, Long.class, "GetRandomSongByGenreGroup",
				new UrlParameter("id", groupId)).longValue();
	}

	/**
	 * Returns the genre only when exactly one is returned; zero or several give null, which
	 * Get(int) reports as not found.
	 */
	private Genre _Get(int genreId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		GenreResponse r = Get(true, GenreResponse.class, "Get",
				new UrlParameter("id", genreId));

		if (r.Value().length == 1)
			return r.Value()[0];
		else
			return null;
	}

	/**
	 * The "fav" parameter takes MyApp.FavOnly as it is at call time, so results depend on that
	 * global flag.
	 */
	private GenreResponse _GetList(OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		GenreResponse r = Get(false, GenreResponse.class, "GetList", 
				new UrlParameter("sort", orderBy.toString()),
				new UrlParameter("fav", MyApp.FavOnly));

		return r;
	}

	private GenreResponse _Search(String searchPattern, OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		GenreResponse r = Get(false, GenreResponse.class,"Search",
				new UrlParameter("s", searchPattern),
				new UrlParameter("sort", orderBy.toString()),
				new UrlParameter("fav", MyApp.FavOnly));

		return r;
	}
	private GenreResponse _GetListByTrackId(long trackId, OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		GenreResponse r = Get(false, GenreResponse.class,"GetListByTrackId",
				new UrlParameter("tid", trackId),
				new UrlParameter("sort", orderBy.toString()));

		return r;
	}

	private LetterResponse _GetLetters(String startsWith) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		LetterResponse r = Get(false, LetterResponse.class, "GetLetters",
				new UrlParameter("s", startsWith),
				new UrlParameter("fav", MyApp.FavOnly));

		return r;
	}

	/**
	 * Any Throwable, including one from the constructor, is logged and wrapped; there is no
	 * database fallback for random songs.
	 */
	static public long GetRandomSong(int genreId) throws ServerDataRequestException
	{
		GenreService srv = null;
		try
		{
			srv = new GenreService();
			return srv._GetRandomSong(genreId);
		}
		catch (Throwable e)
		{
			Logger.Error.Write(e);
			throw new ServerDataRequestException(e.getMessage());
		}
		finally
		{
			if (srv!=null)
				srv.dispose();
		}
	}
	
	static public long GetRandomSongByGenreGroup(long groupId) throws ServerDataRequestException
	{
		GenreService srv = null;
		try
		{
			srv = new GenreService();
			return srv._GetRandomSongByGenreGroup(groupId);
		}
		catch (Throwable e)
		{
			Logger.Error.Write(e);
			throw new ServerDataRequestException(e.getMessage());
		}
		finally
		{
			if (srv!=null)
				srv.dispose();
		}
	}
	/**
	 * Uses the database when offline or when the service reports offline mode; other failures are
	 * logged and wrapped.
	 */
	static public Genre Get(int id) throws ServerDataRequestException
	{
		GenreService srv = null;
		Genre result = null;
		try
		{
			try
			{
				if (IsOffline())
				{
					result = dbGet(id);
				}
				else
				{
					srv = new GenreService();
					result = srv._Get(id);
				}
			}
			catch (InvalidOperationInOfflineModeException e)
			{
				Logger.Warn.Write("GetList", e.getMessage());
				result = dbGet(id);
			}
			catch (Throwable e)
			{
				Logger.Error.Write(e);
				throw new ServerDataRequestException(e.getMessage());
			}
		}
		finally
		{
			if (srv!=null)
				srv.dispose();
		}

		// A null from _Get becomes an error that suggests searching by name instead.
		if (result == null)
			throw new ServerDataRequestException("Genre not found." + StringUtil.CRLF2 + "Try to use Search to find Genre by name.");

		return result;

	}

	/**
	 * Offline, the empty text and trackId 0 make dbGetList return every genre unfiltered.
	 */
	static public GenreResponse GetList(OrderByEnum orderBy) throws ServerDataRequestException
	{
		GenreService srv = null;
		GenreResponse r = null;
		try
		{
			if (IsOffline())
			{
				r = dbGetList("", 0, orderBy);
			}
			else
			{
				try
				{
					srv = new GenreService();
					r = srv._GetList(orderBy);
				}
				catch (InvalidOperationInOfflineModeException e)
				{
					Logger.Warn.Write("GetList", e.getMessage());
					r = dbGetList("", 0, orderBy);
				}
				catch (Throwable e)
				{
					Logger.Error.Write(e);
					throw new ServerDataRequestException(e.getMessage());
				}
			}
		}
		finally
		{
			if (srv!=null)
				srv.dispose();
		}
		// Applies to both remote and local responses, so an error that dbGetList recorded in em
		// surfaces here as an exception.
		if (!TextUtils.isEmpty(r.ErrorMessage()))
			throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
		return r;
	}

	/**
	 * Offline, the pattern goes to dbGetList, which upper-cases it and matches it with LIKE.
	 */
	static public GenreResponse Search(String searchPattern, OrderByEnum orderBy) throws ServerDataRequestException
	{
		GenreService srv = null;
		GenreResponse r = null;
		try
		{
			if (IsOffline())
			{
				r = dbGetList(searchPattern, 0,orderBy);
			}
			else
			{
				try
				{
					srv = new GenreService();
					r =  srv._Search(searchPattern,orderBy);
				}
				catch (InvalidOperationInOfflineModeException e)
				{
					Logger.Warn.Write("GetList", e.getMessage());
					r = dbGetList(searchPattern, 0,orderBy);
				}
				catch (Throwable e)
				{
					Logger.Error.Write(e);
					throw new ServerDataRequestException(e.getMessage());
				}
			}
		}
		finally
		{
			if (srv!=null)
				srv.dispose();
		}

		if (!TextUtils.isEmpty(r.ErrorMessage()))
			throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
		return r;
	}

	/**
	 * Offline or on fallback, dbGetList filters by the track's genre_id rows in the tracks table.
	 */
	static public GenreResponse GetListByTrackId(long trackId, OrderByEnum orderBy) throws ServerDataRequestException
	{
		GenreService srv = null;
		GenreResponse r = null;
		try
		{
			if (IsOffline())
			{
				r = dbGetList("", trackId,orderBy);
			}
			else
			{
				try
				{
					srv = new GenreService();
					r =  srv._GetListByTrackId(trackId,orderBy);
				}
				catch (InvalidOperationInOfflineModeException e)
				{
					Logger.Warn.Write("GetList", e.getMessage());
					r = dbGetList("", trackId,orderBy);
				}
				catch (Throwable e)
				{
					Logger.Error.Write(e);
					throw new ServerDataRequestException(e.getMessage());
				}
			}
		}
		finally
		{
			if (srv!=null)
				srv.dispose();
		}

		if (!TextUtils.isEmpty(r.ErrorMessage()))
			throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
		return r;
	}

	/**
	 * Returns null both when offline and when the service reports offline mode, since letters have
	 * no local source; callers must handle null.
	 */
	static public LetterResponse GetLetters(String startsWith) throws ServerDataRequestException
	{
		GenreService srv = null;
		LetterResponse r = null;
		try
		{
			if (!IsOffline())
			{
				try
				{
					srv = new GenreService();
					r = srv._GetLetters(startsWith);
				}
				catch (InvalidOperationInOfflineModeException e)
				{
					return null;
				}
				catch (Throwable e)
				{
					Logger.Error.Write(e);
					throw new ServerDataRequestException(e.getMessage());
				}
				// Only the remote result is checked; the offline path skips straight to returning
				// null.
				if (!TextUtils.isEmpty(r.ErrorMessage()))
					throw new ServerDataRequestException(r.ErrorMessage(), r.ErrorType());
			}
			return r;
		}
		finally
		{
			if (srv!=null)
				srv.dispose();
		}
	}
	
	/**
	 * With radio mix style on, the request goes to WebApiArtist with genreId in the second
	 * argument and zero for the others. Unlike most public methods here, exceptions propagate
	 * unwrapped.
	 */
	static public RandomTrackInfo[] GetRandomSongs(int genreId, int count) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		
		if (Preferences.Current().IsRadioMixStyle())
		{
			return WebApiArtist.GetRandomSongsByArtist(0, genreId,0, count);
		}
		else
		{
			GenreService srv = null;
			try
			{
				srv = new GenreService();
				return srv._GetRandomSongs(genreId, count);
			}
			finally
			{
				if (srv != null)
					srv.dispose();
			}
		}
	}
	
	/**
	 * forceMixed is the negation of the radio mix preference, so with mix style off the service is
	 * asked for mixed results.
	 */
	static public RandomTrackInfo[] GetRandomSongsByGenreGroup(long groupId, int count) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{

		GenreService srv = null;
		try
		{
			srv = new GenreService();
			return srv._GetRandomSongsByGenreGroup(groupId, count, !Preferences.Current().IsRadioMixStyle());
		}
		finally
		{
			if (srv != null)
				srv.dispose();
		}
	}

}
