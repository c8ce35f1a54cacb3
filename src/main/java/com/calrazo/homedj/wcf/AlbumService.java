/*
 * Loads album data for the app, mostly from a remote web service and in some cases from the local
 * SQLite database. Each public static entry point creates a short-lived AlbumService, calls a
 * private instance method that issues a request through the inherited Get, and disposes the
 * instance in a finally block. Thrown failures are logged and rethrown as
 * ServerDataRequestException, and responses that carry an error message are converted the same
 * way. When offline, or when the service raises InvalidOperationInOfflineModeException, Get and
 * GetList read from the database instead, and the letter lookups return null. The db methods build
 * SQL against the album and artist views, and GetOrderBy supplies the sort clause.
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
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.AlbumResponse;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.RandomTrackInfo;
import com.calrazo.homedj.Model.TrackResponse;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.WebApiArtist;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AlbumService extends WebServiceBase
{
	/**
	 * Private, so instances exist only inside the static methods below, each of which disposes its
	 * instance when done. Construction itself can fail with NoInternetConnectionException or
	 * WiFiOnlyModeException, which the callers catch as Throwable.
	 */
	private AlbumService() throws NoInternetConnectionException, WiFiOnlyModeException
	{
		super("AlbumService");
	}

	public int[] _GetDisks( int id) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		// Returns the raw disk numbers for the album; GetDisks turns them into selectable labels.
		int[] result = Get( false, int[].class, "GetDisks", new WCFClient.UrlParameter( "id", id ) );
		return result;
	}

	public RandomTrackInfo[] _GetRandomSongs( int albumId, int count ) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		// The album id is sent as "id" and the requested number of songs as "c".
		RandomTrackInfo[] result = Get( false, RandomTrackInfo[].class, "GetRandomSongs", new WCFClient.UrlParameter( "id", albumId ), new WCFClient.UrlParameter( "c", count ) );
		return result;
	}
	
	private Album _Get( int album ) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		AlbumResponse a = Get( true, AlbumResponse.class, "Get", new WCFClient.UrlParameter( "id", album ) );

		// Only a response holding exactly one album yields a result; zero or several give null,
		// which Get reports as "Album not found."
		return a.Value().length == 1 ? a.Value()[ 0 ] : null  ;
	}
	
	private AlbumResponse _GetList( int offset, int limit, OrderBy.OrderByEnum orderBy, int artist, int genre_, String searchText ) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		// The fav parameter is read from the shared static MyApp.FavOnly at call time, so the
		// remote list follows the global favourites setting.
		AlbumResponse a = Get( false, AlbumResponse.class, "GetList", 
			new WCFClient.UrlParameter( "o", offset ), 
			new WCFClient.UrlParameter( "l", limit ), 
			new WCFClient.UrlParameter( "sort", orderBy.toString() ), 
			new WCFClient.UrlParameter( "a", artist ), 
			new WCFClient.UrlParameter( "g", genre_ ), 
			new WCFClient.UrlParameter( "s", searchText ), 
			new WCFClient.UrlParameter( "fav", MyApp.FavOnly ) );
		
		return a;		
	}
	
	private AlbumResponse _GetListByGenreGroup( int offset, int limit, OrderBy.OrderByEnum orderBy, long genreGroupId, String searchText ) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		// Unlike GetList, this request sends no fav parameter.
		AlbumResponse a = Get( false, AlbumResponse.class, "GetListByGenreGroup", 
			new WCFClient.UrlParameter( "o", offset ), 
			new WCFClient.UrlParameter( "l", limit ), 
			new WCFClient.UrlParameter( "sort", orderBy.toString() ), 
			new WCFClient.UrlParameter( "ggid", genreGroupId ), 
			new WCFClient.UrlParameter( "s", searchText ) );
		
		return a;		
	}
	
	private LetterResponse _GetLetters( int artistId, int genreId, String searchText ) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		LetterResponse a = Get( false, LetterResponse.class, "GetLetters", 
			new WCFClient.UrlParameter( "s", searchText ), 
			new WCFClient.UrlParameter( "a", artistId ), 
			new WCFClient.UrlParameter( "g", genreId ), 
			new WCFClient.UrlParameter( "fav", MyApp.FavOnly ) );
		
		return a;		
	}

	private LetterResponse _GetLettersByGenreGroup( long genreGroupId, String searchText ) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		LetterResponse a = Get( false, LetterResponse.class, "GetLettersByGenreGroup", 
			new WCFClient.UrlParameter( "s", searchText ),
			new WCFClient.UrlParameter( "ggid", genreGroupId ) );
		
		return a;		
	}

	public static Album Get( int album ) throws ServerDataRequestException
	{
		AlbumService s = null;
		Album result = null;
		try
		{
			try
			{
				// Offline, the album is read straight from the database; a missing row makes dbGet
				// throw, and the catch below wraps that in ServerDataRequestException.
				if( IsOffline() )
				{
					result = dbGet( album );
				}
				else
				{
					s = new AlbumService();
					result = s._Get( album );
				}
			}
			catch( InvalidOperationInOfflineModeException wex )
			{
				Logger.Warn.Write( "GetList", wex.getMessage() );
				// The database fallback runs inside a catch block, so an exception it throws is
				// not caught by the sibling Throwable handler and propagates as is.
				result = dbGet( album );
			}
			catch( Throwable tr )
			{
				Logger.Error.Write( tr );								
				throw new ServerDataRequestException( tr .getMessage() );
			}
		}
		finally
		{
			// The outer finally disposes the service whichever branch ran; s stays null on the
			// offline path, so nothing is disposed there.
			if( s != null )
			{
				s.dispose();
			}
		}

		// Reached when _Get saw zero or several albums.
		if( result == null )
		{
			throw new ServerDataRequestException( "Album not found." + StringUtil.CRLF2 + "Try to use Search to find Album by name." );
		}

		return result;
	}

	public static AlbumResponse GetList( int offset, int limit, OrderBy.OrderByEnum orderBy, int artist, int genre_, String searchText ) throws ServerDataRequestException
	{
		AlbumResponse result = null;
		if( IsOffline() )
		{
			result = dbGetList( artist, genre_, searchText, offset, limit, orderBy );
		}
		else
		{
			AlbumService s = null;
			try
			{
				s = new AlbumService();
				result = s._GetList( offset, limit, orderBy, artist, genre_, searchText );
			}
			catch( InvalidOperationInOfflineModeException wex )
			{
				Logger.Warn.Write( "GetList", wex.getMessage() );
				// This fallback passes an empty search text, so the local query filters only by
				// artist or genre, unlike the offline branch above.
				result = dbGetList( artist, genre_, "", offset, limit, orderBy );
			}				
			catch( Throwable tr )
			{
				Logger.Error.Write( tr );								
				throw new ServerDataRequestException( tr .getMessage() );
			}
			finally
			{
				if( s != null )
				{
					s.dispose();
				}
			}				
		}

		// dbGetList catches its own exceptions and returns a response instead of throwing, so this
		// check is where a local failure also becomes ServerDataRequestException.
		if( !TextUtils.isEmpty( result.ErrorMessage() ) )
		{
			throw new ServerDataRequestException( result.ErrorMessage(), result.ErrorType() );
		}

		return result;
	}

	public static AlbumResponse GetListByGenreGroup( int offset, int limit, OrderBy.OrderByEnum orderBy, long genreGroupId, String searchText ) throws ServerDataRequestException
	{
		AlbumResponse result = null;
		AlbumService s = null;
		// There is no offline check here; an offline-mode exception is caught as Throwable and
		// wrapped like any other failure.
		try
		{
			s = new AlbumService();
			result = s._GetListByGenreGroup( offset, limit, orderBy, genreGroupId, searchText );
		}
		catch( Throwable tr )
		{
			Logger.Error.Write( tr );								
			throw new ServerDataRequestException( tr .getMessage() );
		}
		finally
		{
			if( s != null )
			{
				s.dispose();
			}
		}				

		if( !TextUtils.isEmpty( result.ErrorMessage() ) )
		{
			throw new ServerDataRequestException( result.ErrorMessage(), result.ErrorType() );
		}

		return result;
	}

	public static LetterResponse GetLetters( int artist, int genre_, String searchText ) throws ServerDataRequestException
	{
		LetterResponse result = null;
		// Offline, no request is made and the method returns null, so callers must handle a null
		// result.
		if( ! IsOffline() )
		{
			AlbumService s = null;
			try
			{
				s = new AlbumService();
				result = s._GetLetters( artist, genre_, searchText );
			}
			catch( InvalidOperationInOfflineModeException wex )
			{
				// no letters available in offline mode
			}				
			catch( Throwable tr )
			{
				Logger.Error.Write( tr );								
				throw new ServerDataRequestException( tr .getMessage() );
			}
			finally
			{
				if( s != null )
				{
					s.dispose();
				}
			}
		}

		// The null guard covers the offline case and an InvalidOperationInOfflineModeException
		// swallowed above.
		if( result != null && !TextUtils.isEmpty( result.ErrorMessage() ) )
		{
			throw new ServerDataRequestException( result.ErrorMessage(), result.ErrorType() );
		}

		return result;
	}

	public static LetterResponse GetLettersByGenreGroup( long genreGroupId, String searchText ) throws ServerDataRequestException
	{
		LetterResponse result = null;
		AlbumService s = null;
		try
		{
			s = new AlbumService();
			// With no IsOffline check, an offline-mode exception from the call leaves result null,
			// which is returned without error.
			result = s._GetLettersByGenreGroup( genreGroupId, searchText );
		}
		catch( InvalidOperationInOfflineModeException wex )
		{
			// no letters available in offline mode
		}				
		catch( Throwable tr )
		{
			Logger.Error.Write( tr );								
			throw new ServerDataRequestException( tr .getMessage() );
		}
		finally
		{
			if( s != null )
			{
				s.dispose();
			}
		}

		if( result != null && !TextUtils.isEmpty( result.ErrorMessage() ) )
		{
			throw new ServerDataRequestException( result.ErrorMessage(), result.ErrorType() );
		}

		return result;
	}

	/**
	 * Maps the sort choice to an ORDER BY fragment on the A alias used by dbGetList; unknown
	 * values fall back to alphabetical. For example YEAR_RELEASED gives newest year first and
	 * sorts albums of the same year by name.
	 */
	private static String GetOrderBy( OrderBy.OrderByEnum orderBy )
	{
		String s = "A.name_sort ASC";
		switch( orderBy )
		{
			case ALPHABETICAL:
				s = "A.name_sort ASC";
				break;

			case YEAR_RELEASED:
				s = "A.year_v DESC, A.name_sort ASC";
				break;

			case LONGEST_PLAY:
				s = "A.duration_v DESC";
				break;
				
			case SHORTER_PLAY:
				s = "A.duration_v ASC";
				break;
				
			case RECENTLY_ADDED:
				s = "A.created_d DESC, A.name_sort ASC";
				break;

			case RECENTLY_PLAYED:
				s = "A.last_played_d DESC";
				break;

			case RECENTLY_USED:
				s = "A.last_used_d DESC";
				break;

			case MOST_PLAYED:
				s = "A.play_count DESC";
				break;
				
			case MOST_TRACKS:
				s = "A.track_count DESC";
				break;
				
			default:
				s = "A.name_sort ASC";
				break;
		}
		return s;
	}
	
	public static AlbumResponse dbGetList( int artistId, int genreId, String searchText, int offset, int limit, OrderBy.OrderByEnum orderBy )
	{
		if( Logger.I.IsEnabled )
		{
			Logger.I.Write( "dbGetList", String.format( "Album DB Load: %d, %d, %s", offset, limit, orderBy ) );
		}

		// DB.Execute passes a single parameter to its callback, so all filters and paging values
		// travel in one AlbumRequest.
		AlbumRequest preq = new AlbumRequest();
		preq.Limit = limit;
		preq.Offset = offset;
		preq.OrderBy = orderBy;
		preq.ArtistId = artistId;
		preq.GenreId = genreId;
		preq.SearchText = searchText;

		return DB.Execute( "AlbumService:dbGetList", preq, new OnParameterizedDbExecute<AlbumResponse, AlbumRequest>()
		{
			@Override
			public AlbumResponse run( SQLiteDatabase db, AlbumRequest param )
			{

				AlbumResponse r;

				r = new AlbumResponse();

				List<Album> feed = new ArrayList<Album>();

				// The join on A.artist_id is what supplies B.artist_name in VIEW_SELECTION.
				String parentSql = "SELECT " + StringUtil.join( ",", VIEW_SELECTION ) + " FROM " + DB.VIEW_ALBUMS + " AS A INNER JOIN " + DB.VIEW_ARTISTS
						+ " AS B ON B._id = A.artist_id ";

				// The count runs on the album view alone, without LIMIT or OFFSET, so it gives the
				// total number of matches for paging, not the size of the page.
				String countSql = "SELECT COUNT(1) FROM " + DB.VIEW_ALBUMS;

				// The filters are exclusive: an artist id wins over a genre id, which wins over
				// search text, so at most one placeholder is ever bound. With ArtistId 7 and
				// GenreId 3, only artist 7 filters the list.
				if( param.ArtistId != 0 )
				{
					// Albums are matched through the artist-album view, not by A.artist_id, so the
					// filter uses that link rather than the joined artist.
					parentSql += " WHERE A._id in (SELECT album_id FROM " + DB.VIEW_ARTIST_ALBUM + " WHERE artist_id = ?)";
					countSql += " WHERE _id in (SELECT album_id FROM " + DB.VIEW_ARTIST_ALBUM + " WHERE artist_id = ?)";
				}
				else if( param.GenreId != 0 )
				{
					parentSql += " WHERE A._id in (SELECT DISTINCT album_id FROM " + DB.TABLE_TRACKS + " WHERE genre_id = ?)";
					countSql += " WHERE _id in (SELECT album_id FROM " + DB.TABLE_TRACKS + " WHERE genre_id = ?)";
				}
				else if( !TextUtils.isEmpty( param.SearchText ) )
				{
					// The search text is bound as given, uppercased, with no wildcards added, so
					// any pattern comes from the caller; "ab%" is bound as "AB%".
					parentSql += " WHERE A.name_sort LIKE ?";
					countSql += " WHERE name_sort LIKE ?";
				}
				// Paging values are plain ints appended to the SQL; limit 50 with offset 100
				// returns matches 101 to 150.
				parentSql += " ORDER BY " + GetOrderBy( param.OrderBy ) + " LIMIT " + param.Limit + " OFFSET " + param.Offset;

				Cursor cur = null;
				try
				{
					if( param.ArtistId != 0 )
					{
						SQLiteStatement st = db.compileStatement( countSql );
						st.bindLong( 1, param.ArtistId );

						// The count query runs before the page query and binds the same filter
						// value.
						r.c = (int )st.simpleQueryForLong();
						
						// rawQuery binds only strings, so the numeric id is passed as text.
						cur = db.rawQuery( parentSql, new String[] { "" + param.ArtistId } );
					}
					else if( param.GenreId != 0 )
					{
						SQLiteStatement st = db.compileStatement( countSql );
						st.bindLong( 1, param.GenreId );

						r.c = (int )st.simpleQueryForLong();
						
						cur = db.rawQuery( parentSql, new String[] { "" + param.GenreId } );
					}
					else if( !TextUtils.isEmpty( param.SearchText ) )
					{
						SQLiteStatement st = db.compileStatement( countSql );
						st.bindString( 1, param.SearchText.toUpperCase() );

						r.c = (int )st.simpleQueryForLong();

						cur = db.rawQuery( parentSql, new String[] { param.SearchText.toUpperCase() } );
					}
					else
					{
						r.c = (int )db.compileStatement( countSql ).simpleQueryForLong();
						cur = db.rawQuery( parentSql, null );
					}
					
					// An empty cursor leaves feed empty, so the result holds an empty array rather
					// than null.
					if( cur.moveToFirst() )
					{
						do
						{
							Album a = new Album();
							Album.FillFromStandardCursor( a, cur );
							feed.add( a );
						}
						while( cur.moveToNext() );
					}

					r.v = feed.toArray( new Album[ feed.size() ] );
						
					if( Logger.I.IsEnabled )
					{
						Logger.I.Write( "dbGetList", String.format( "Album DB Load found %d albums", r.v.length) );
					}
				}
				catch( Exception ex )
				{
					// The error message is kept in the response instead of being thrown, and the
					// cursor is still closed in finally.
					r.em = ex.getMessage();
					Logger.Error.Write( ex );
				}
				finally
				{
					if( cur != null )
					{
						cur.close();
					}
				}

				return r; 
			}
		} );
	}

	/**
	 * dbGetList and dbGet both select these columns, so Album.FillFromStandardCursor always
	 * receives the same column set; changing this list changes what that method reads in both
	 * places.
	 */
	private static final String[] VIEW_SELECTION =
	{"A._id", "A.album_name", "A.album_hash", "A.year_v", "B.artist_name", "A.genre_name", "A.track_count", "A.duration_v", "A.play_count" };
	
	public static Album dbGet( int album ) throws ServerDataRequestException
	{
		if( Logger.I.IsEnabled )
		{
			Logger.I.Write( "dbGetList", String.format( "Album DB Get: %d", album ) );
		}

		return DB.Execute( "AlbumService:dbGet", album, new OnParameterizedDbExecute<Album, Integer>() {
			@Override
			public Album run( SQLiteDatabase db, Integer album )
			{
				String parentSql = "SELECT " + StringUtil.join( ",", VIEW_SELECTION ) + " FROM " + DB.VIEW_ALBUMS + " AS A INNER JOIN " + DB.VIEW_ARTISTS
						+ " AS B ON B._id = A.artist_id ";
				
				Album a = null;
				Cursor cur = null;
				try {
					// The id is an int, so it is appended directly rather than bound.
					parentSql += " WHERE A._id = " + album;
					cur = db.rawQuery( parentSql, null );
					if( cur.moveToFirst() )
					{
						 a = new Album();
						 Album.FillFromStandardCursor( a, cur );
					}
					else
					{
						// A missing album is reported by throwing rather than by returning null.
						throw new RuntimeException( String.format( "Album %d not found.", album ) );
					}
				} finally {
					if( cur != null )
					{
						cur.close();
					}
				}
						
				return a;
			}
		} );
	}

	public static RandomTrackInfo[] GetRandomSongs( int albumId, int limit ) throws ServerDataRequestException, UnsupportedEncodingException, LoginException, WCFException, InvalidOperationInOfflineModeException, Exception
	{
		RandomTrackInfo[] result = null;
		// In radio-mix style, the first track of the album in alphabetical order (offset 0, limit
		// 1) supplies an artist id, and random songs are requested for that artist rather than for
		// the album.
		if( Preferences.Current().IsRadioMixStyle() )
		{
			TrackResponse q = TrackService.GetListByAlbum( albumId, 0, 1, OrderBy.OrderByEnum.ALPHABETICAL );
			if( q != null && q.Value() != null && q.Value().length > 0 )
			{
				result = WebApiArtist.GetRandomSongsByArtist( q.Value()[ 0 ].ArtistId(), 0, 0L, limit );
			}
			else
			{
				// Reached when the album's track list comes back null or empty.
				throw new ServerDataRequestException( "Failed to create radio mix" );
			}
		}
		else
		{
			AlbumService s = null;
			try {
				s = new AlbumService();
				result = s._GetRandomSongs( albumId, limit );
			} catch( Throwable tr ) {
				Logger.Error.Write( tr );								
				throw new ServerDataRequestException( tr .getMessage() );
			} finally {
				if( s != null )
				{
					s.dispose();
				}
			}
		}
		return result;
	}

	public static String[] GetDisks( int albumId, int quality ) throws ServerDataRequestException
	{
		AlbumService s = null;
		try {
			s = new AlbumService();
			int[] arr = s._GetDisks( albumId );
			// A missing array or a single disk gives null, meaning there is no disk choice. For
			// [1, 2] the result is ["A", "1", "2"].
			if( arr == null || arr.length <= 1 )
			{
				return null;				
			}
			
			// first entry stands for all disks
			String[] result = new String[ arr.length + 1 ];
			result[ 0 ] = "A";
			for( int i = 0; i < arr.length; i++ )
			{
				result[ i + 1] = "" + arr[ i ];
			}
			return result;
		} catch( Throwable tr ) {
			// Failures are logged but not rethrown, so callers get null, just as for a single-disk
			// album.
			Logger.Error.Write( tr );								
		} finally {
			if( s != null )
			{
				s.dispose();
			}
		}

		return null;
	}

	/**
	 * Carries the filter and paging values for a local album list into the DB.Execute callback.
	 */
	private static class AlbumRequest
	{
		public OrderBy.OrderByEnum OrderBy;
		public int Offset;
		public int Limit;
		public int ArtistId;
		public int GenreId;
		public String SearchText;
	}
}
