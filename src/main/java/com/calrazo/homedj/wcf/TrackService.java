/*
 * Wraps a remote track web service and a local SQLite track store behind static methods that the
 * rest of the app calls to list, search, shuffle, mix, rate and share tracks. Most network-backed
 * static methods build a fresh TrackService, call one private underscore method that forwards
 * named URL parameters to the inherited Get, and dispose the instance in a finally block. Several
 * of them check IsOffline() first, or catch InvalidOperationInOfflineModeException, and then
 * answer from the db-prefixed methods, which run SQL through DB.Execute and pack the rows into
 * TrackResponse objects. Failures are logged and rethrown as ServerDataRequestException, and a
 * response whose ErrorMessage() is non-empty is turned into that exception too. The rating methods
 * run on their own thread and only log failures.
 */
package com.calrazo.homedj.wcf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NoInternetConnectionException;
import com.calrazo.ServiceModel.WCFClient.UrlParameter;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.StringUtil;
import com.calrazo.ThreadWith2Parameters;
import com.calrazo.homedj.DB;
import com.calrazo.homedj.Exceptions.FailedToResolveTrackIdException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.AutoCompleteItem;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.ReplayGain;
import com.calrazo.homedj.Model.SearchCountsItem;
import com.calrazo.homedj.Model.ServerTrackInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.TrackResponse;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.OnDbExecute;
import com.calrazo.homedj.OnParameterizedDbExecute;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Security.Enc;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances exist only briefly inside the static methods below: each one is created, used for one
 * or a few requests, and disposed in a finally block, so no connection state outlives a single
 * public call.
 */
public class TrackService extends WebServiceBase {
	/**
	 * The constructor is private, so callers reach the server only through the static wrappers. It
	 * declares NoInternetConnectionException and WiFiOnlyModeException, which the wrappers mostly
	 * catch as Throwable and convert to ServerDataRequestException.
	 */
	private TrackService() throws NoInternetConnectionException, WiFiOnlyModeException {
		super ("TrackService");
	}
	
	public ServerTrackInfo _GetServerTrackInfo(long trackId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Returns whatever the inherited Get deserialises for the GetServerTrackInfo call, with
		// the track id sent as parameter "id".
		return Get(false, ServerTrackInfo.class, "GetServerTrackInfo", new UrlParameter("id", trackId));
    }	
	
	public boolean _ClearCache() throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		// The null UrlParameter is cast so the call binds to Get's parameter list with no URL
		// parameters.
		return Get(false, Boolean.class, "ClearCache", (UrlParameter) null);
	}
	
	public String _CreateShareUrl(String id) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		return Get(false, String.class, "CreateShareUrl", new UrlParameter("id", id));
	}	
	
	/**
	 * Asks the server for the replay gain of one track and treats the reply's f field as a status
	 * marker rather than as part of the gain.
	 */
	public ReplayGain _GetReplayGain(long trackId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException, ServerDataRequestException
	{
		ReplayGain gain = Get(false, ReplayGain.class, "GetReplayGain", new UrlParameter("id", trackId));
		
		// An empty or missing f keeps the gain as returned. A non-empty f either raises an
		// exception (the exact text "FAILED") or discards the gain, so the caller gets null. For
		// example, f = "FAILED" throws, while f = "X" returns null.
		if (gain != null && !TextUtils.isEmpty(gain.f)) {
			if (gain.f.equals("FAILED"))
				throw new ServerDataRequestException("Service failed to get ReplayGain");
			gain = null;
		}
		
		return gain;
	}	
	
	public TrackResponse _GetTracks(String trackIds) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// The ids are sent in parameter "k"; GetTracks passes them here already encrypted and
		// Base64 encoded, not as a plain list.
		return Get(false, TrackResponse.class, "GetTracks", new UrlParameter("k", trackIds));
    }	

	public TrackResponse _CreateMix(String trackIds, int style, int variety, boolean mixGenre, int psize, int rejectsize, long genreGroupId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// The log line omits genreGroupId even though it is sent to the server as "ggid".
		if (Logger.I.IsEnabled)
            Logger.I.Write (this, "", String.format("Tracks: %s, Style: %d, Variety: %d, MixGenre: %b, Size: %d, Reject: %d", trackIds, style,variety,mixGenre, psize, rejectsize));	
		
		// CreateMix calls this more than once with a lowered style while relaxing the mix, so it
		// must not keep any state between calls.
		return Get(false, TrackResponse.class, "CreateMix2",  new UrlParameter("id", trackIds), new UrlParameter("s", style), new UrlParameter("v", variety), new UrlParameter("g", mixGenre), new UrlParameter("size", psize), new UrlParameter("rs", rejectsize), new UrlParameter("ggid", genreGroupId));
    }	
	
	private Track _Get(long trackId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Requests a single track by id through the same TrackResponse shape used for lists.
		final TrackResponse response = Get(false, TrackResponse.class, "Get", new UrlParameter("id", trackId));
		
		// Only a reply with exactly one track counts as a match. Zero or several tracks give null,
		// which the static Get turns into a "Song not found" error.
		return response.Value().length == 1 ? response.Value()[0] : null;
    }	
	
	private TrackResponse _GetList(int offset, int limit, OrderBy.OrderByEnum orderBy, boolean favOnly, int cutoffDays) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Unlike the genre, artist and search variants, this request takes the favourites flag and
		// the cutoff in days from the caller instead of reading MyApp.FavOnly.
		final TrackResponse result = Get(false, TrackResponse.class, "GetList", new UrlParameter("o", offset), new UrlParameter("l", limit), new UrlParameter("sort", orderBy.toString()), new UrlParameter("fav", favOnly), new UrlParameter("d", cutoffDays));
		
		return result;
    }
	
	private TrackResponse _GetFavList(int offset, int limit) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Paging is by offset "o" and limit "l"; with offset 40 and limit 20 the server is asked
		// for its 41st to 60th favourites.
		final TrackResponse result = Get(false, TrackResponse.class, "GetFav", new UrlParameter("o", offset), new UrlParameter("l", limit));
		
		return result;
    }	
	
	private TrackResponse _GetFavListByGenre(int genreId, int offset, int limit) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Same paging as _GetFavList, narrowed to one genre sent as "g".
		final TrackResponse result = Get(false, TrackResponse.class, "GetFavByGenre", new UrlParameter("o", offset), new UrlParameter("l", limit), new UrlParameter("g", genreId));
		
		return result;
    }		
	
	private TrackResponse _GetListByGenre(int genreId, int offset, int limit, OrderBy.OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// The favourites filter comes from the global MyApp.FavOnly, so the same call can return
		// different lists depending on that setting.
		final TrackResponse result = Get(false, TrackResponse.class, "GetListByGenre", new UrlParameter("o", offset), new UrlParameter("l", limit), new UrlParameter("g", genreId), new UrlParameter("sort", orderBy.toString()), new UrlParameter("fav", MyApp.FavOnly));
		
		return result;
    }		
	
	private TrackResponse _GetFavListByArtist(int artistId, int offset, int limit) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Paged favourites for one artist, with the artist id sent as "a".
		final TrackResponse result = Get(false, TrackResponse.class, "GetFavByArtist", new UrlParameter("o", offset), new UrlParameter("l", limit), new UrlParameter("a", artistId));
		
		return result;
    }	
	
	private TrackResponse _GetFavListByAlbum(int artistId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Sends its single id as parameter "a" without paging; the public GetFavListByAlbum passes
		// an album id here.
		final TrackResponse result = Get(false, TrackResponse.class, "GetFavByAlbum", new UrlParameter("a", artistId));
		
		return result;
    }		
	
	private TrackResponse _GetListByArtist(int artistId, int offset, int limit, String startsWith, OrderBy.OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// The startsWith prefix is sent as "s" and is only honoured on the server path; the
		// offline fallback in GetListByArtist does not filter by it.
		final TrackResponse result = Get(false, TrackResponse.class, "GetListByArtist", new UrlParameter("a", artistId), new UrlParameter("o", offset), new UrlParameter("l", limit), new UrlParameter("sort", orderBy.toString()), new UrlParameter("s", startsWith), new UrlParameter("fav", MyApp.FavOnly) );
		
		return result;
    }	
	
	private TrackResponse _GetListByFolder(long folderId, int offset, int limit, OrderBy.OrderByEnum sort) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// The sort value is handed to UrlParameter as the enum itself, while the other list
		// requests send orderBy.toString().
		final TrackResponse result = Get(false, TrackResponse.class, "GetListByFolder", new UrlParameter("f", folderId), new UrlParameter("o", offset), new UrlParameter("l", limit), new UrlParameter("fav", MyApp.FavOnly), new UrlParameter("s", sort));
		
		return result;
    }		
	
	/**
	 * This overload fetches a whole album, optionally a single disk ("dn") and with an explicit
	 * favourites flag; the other overload below pages through the album with offset and limit
	 * instead.
	 */
	private TrackResponse _GetListByAlbum(int albumId, OrderBy.OrderByEnum orderBy, boolean favOnly, int diskNum) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		final TrackResponse result = Get(false, TrackResponse.class, "GetListByAlbum", new UrlParameter("a", albumId), new UrlParameter("sort", orderBy.toString()), new UrlParameter("fav", favOnly), new UrlParameter("dn", diskNum) );
		
		return result;
    }	
	
	private TrackResponse _GetListByAlbum(int albumId, int offset, int limit, OrderBy.OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Uses the GetListByAlbum2 operation and reads the favourites filter from MyApp.FavOnly,
		// unlike the overload above.
		final TrackResponse result = Get(false, TrackResponse.class, "GetListByAlbum2", new UrlParameter("a", albumId), new UrlParameter("sort", orderBy.toString()), new UrlParameter("o", offset), new UrlParameter("l", limit), new UrlParameter("fav", MyApp.FavOnly) );
		
		return result;
    }	
	
	private TrackResponse _GetListByGenreGroup(long genreGroupId, String searchText, int offset, int limit, OrderBy.OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// The search text "s" narrows the tracks within the genre group on the server side.
		final TrackResponse result = Get(false, TrackResponse.class, "GetListByGenreGroup", new UrlParameter("g", genreGroupId), new UrlParameter("sort", orderBy.toString()), new UrlParameter("s", searchText), new UrlParameter("o", offset), new UrlParameter("l", limit) );
		
		return result;
    }	
	
	private int _GetFolderSongCount(long folderId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// The Integer reply is unboxed into an int; the count honours the global MyApp.FavOnly
		// filter.
		final int result = Get(false, Integer.class, "GetFolderSongCount", new UrlParameter("f", folderId), new UrlParameter("fav", MyApp.FavOnly) );
		
		return result;
    }	
	
	/**
	 * Server-side search; the offline equivalent is dbGetList with the same pattern.
	 */
	private TrackResponse _Search(int offset, int limit, String searchPattern, OrderBy.OrderByEnum orderBy) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		final TrackResponse result = Get(false, TrackResponse.class, "Search", new UrlParameter("o", offset), new UrlParameter("l", limit), new UrlParameter("s", searchPattern), new UrlParameter("sort", orderBy.toString()), new UrlParameter("fav", MyApp.FavOnly) );
		
		return result;
    }		
	
	public SearchCountsItem[] _SearchCounts(String searchPattern) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// With a null or empty pattern the "s" parameter is left out entirely, so the server
		// receives only the favourites flag.
		if (TextUtils.isEmpty(searchPattern))
			return Get(false, SearchCountsItem[].class, "SearchCounts", new UrlParameter("fav", MyApp.FavOnly) );
		
		return Get(false, SearchCountsItem[].class, "SearchCounts", new UrlParameter("s", searchPattern), new UrlParameter("fav", MyApp.FavOnly));
    }	
	
	public AutoCompleteItem[] _SearchAutoComplete(String searchPattern) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// This request and _GetTrackIdByName pass true as Get's first argument, where every other
		// request in this class passes false.
		return Get(true, AutoCompleteItem[].class, "SearchAutoComplete", new UrlParameter("s", searchPattern), new UrlParameter("fav", MyApp.FavOnly));
    }	
	
	public Long _GetTrackIdByName(String artist, String album, String title) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Artist, album and title go out as "ar", "al" and "n"; the caller treats a reply of 0 as
		// "not found".
		return Get(true, Long.class, "GetTrackIdByName", new UrlParameter("ar", artist), new UrlParameter("al", album), new UrlParameter("n", title));
    }	
	
	private TrackResponse _ShuffleByArtist(int artistId, int offset, int limit, boolean plikes) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// The likes flag is chosen by the caller here, whereas _ShuffleByGenre reads it from
		// MyApp.FavOnly.
		final TrackResponse result = Get(false, TrackResponse.class, "ShuffleByArtist", new UrlParameter("a", artistId), new UrlParameter("o", offset), new UrlParameter("l", limit), new UrlParameter("likes", plikes) );
		
		return result;
    }		
	
	private TrackResponse _ShuffleByGenre(int genreId, int offset, int limit) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Sends MyApp.FavOnly as "likes", so the genre shuffle follows the global favourites
		// setting.
		final TrackResponse result = Get(false, TrackResponse.class, "ShuffleByGenre", new UrlParameter("g", genreId), new UrlParameter("o", offset), new UrlParameter("l", limit), new UrlParameter("likes", MyApp.FavOnly) );
		
		return result;
    }	
	
	private TrackResponse _ShuffleByGenreGroup(long genreGroupId, int offset, int limit) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// No likes parameter is sent for genre groups.
		final TrackResponse result = Get(false, TrackResponse.class, "ShuffleByGenreGroup", new UrlParameter("g", genreGroupId), new UrlParameter("o", offset), new UrlParameter("l", limit) );
		
		return result;
    }	
	
	private TrackResponse _ShuffleAllFavoriteSongs(int offset, int limit) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
	{
		// Always sends likes = true, so this shuffle only ever asks for liked songs regardless of
		// MyApp.FavOnly.
		final TrackResponse result = Get(false, TrackResponse.class, "ShuffleAll", new UrlParameter("o", offset), new UrlParameter("l", limit), new UrlParameter("likes", true) );
		
		return result;
	}
	
	private TrackResponse _ShuffleByFolder(long folderId, int offset, int limit, boolean plikes) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Folder shuffle, with the folder id sent as "f" and the likes flag supplied by the
		// caller.
		final TrackResponse result = Get(false, TrackResponse.class, "ShuffleByFolder", new UrlParameter("f", folderId), new UrlParameter("o", offset), new UrlParameter("l", limit), new UrlParameter("likes", plikes) );
		
		return result;
    }	
	
	private Long _GenerateShuffleBySearchFolder(String searchText, boolean plikes) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Returns the server's Long reply as is; the public wrapper unboxes it into a long.
		return Get(false, Long.class, "GenerateShuffleBySearchFolder", new UrlParameter("s", searchText), new UrlParameter("likes", plikes) );
    }	
	
	private Integer _GenerateShuffleBySearchAlbum(String searchText, boolean plikes) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Same request shape as the folder variant, but the reply is read as an Integer.
		return Get(false, Integer.class, "GenerateShuffleBySearchAlbum", new UrlParameter("s", searchText), new UrlParameter("likes", plikes) );
    }	
	
	private TrackResponse _GetShuffleList(Long seedId, int offset, String type, int limit) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// The parameter order here is seedId, offset, type, limit, which differs from the public
		// GetShuffleList (type, seedId, offset, limit); the wrapper reorders the arguments when it
		// calls this.
		final TrackResponse result = Get(false, TrackResponse.class, "GetShuffleList", new UrlParameter("s", seedId), new UrlParameter("y", type), new UrlParameter("o", offset), new UrlParameter("l", limit) );
		
		return result;
    }		
	
	private LetterResponse _GetLetters(String startsWith, int entityType, long entityId, boolean favOnly) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Sends the prefix, entity type, entity id and favourites flag and returns the
		// LetterResponse unchanged.
		final LetterResponse result = Get(false, LetterResponse.class, "GetLetters", new UrlParameter("s", startsWith), new UrlParameter("et", entityType), new UrlParameter("eid", entityId), new UrlParameter("fav", favOnly) );
		
		return result;
    }		
		
	private String _RateSong(long trackId, int rate) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// The server replies with a string; RateSong treats any non-empty reply as an error
		// message.
		final String result = Get(false, String.class, "RateSong", new UrlParameter("id", trackId), new UrlParameter("v", rate) );
		
		return result;
    }	

	private String _RateSongs(String trackIds, int rate) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException
    {
		// Multi-track variant of _RateSong; the ids go out as a single string in parameter "ids".
		final String result = Get(false, String.class, "RateSongs", new UrlParameter("ids", trackIds), new UrlParameter("v", rate));
		
		return result;
    }	
	
	// PUBLIC
	
	public static Long GetTrackIdByName(String artist, String album, String title) throws ServerDataRequestException, FailedToResolveTrackIdException {
		// Starts at 0 so that an offline-mode exception, which is only logged, falls through to
		// the "not found" check below instead of returning an unset value.
		Long result = 0L;
		
		TrackService service = null;
		
		try {
			service = new TrackService();
			
			result = service._GetTrackIdByName(artist, album, title);
		} catch (InvalidOperationInOfflineModeException e) {
			Logger.Warn.Write("GetList", e.getMessage());

		} catch (Throwable e) {
			Logger.Error.Write (e);
			// Every failure other than offline mode is logged and rethrown with just its message,
			// dropping the original exception type.
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}
		
		// Zero is the "not found" value: both an offline-mode failure and a server reply of 0 end
		// here with the same message telling the user to search by name.
		if (result == 0)
			throw new FailedToResolveTrackIdException("Song not found." + StringUtil.CRLF2 + "Try to use Search to find Song by name.");
		
		return result;
	}
	
	public static Track[] GetTracks(List<Long> trackIds) {
		Track[] result = null;
		
		TrackService service = null;
		
		try {
			
			// Joins the ids with commas, for example [5, 9] becomes "5,9", before they are
			// encoded.
			String ids = TextUtils.join(",", trackIds.toArray());
			
			// The joined ids are turned into UTF-8 bytes and passed through
			// Enc.light().encryptAsBase64, and the result is sent in place of the plain list.
			final String keys = Enc.light().encryptAsBase64(ids.getBytes("UTF-8"));
			
			service = new TrackService();
			
			final TrackResponse r = service._GetTracks(keys);
			// A null response leaves result null; so does every caught exception below, because
			// each catch only logs and this method has no throws clause.
			if (r != null)
				result = r.v;
			
		} catch (NoInternetConnectionException e) {
			Logger.Error.Write (e);

		} catch (WiFiOnlyModeException e) {
			Logger.Error.Write (e);
			
		} catch (LoginException e) {
			Logger.Error.Write (e);

		} catch (Exception e) {
			Logger.Error.Write (e);
			
		} catch (WCFException e) {
			Logger.Error.Write (e);
			
		} catch (InvalidOperationInOfflineModeException e) {
			Logger.Error.Write (e);
			
		} finally {
			if (service != null)
				service.dispose();
		}
		
		return result;
	}	

	public static Track Get(long trackId) throws ServerDataRequestException {
		Track result = null;
		
		TrackService service = null;
		
		try {
			// Offline reads the local copy directly; dbGet throws from inside this try when the
			// row is missing, and that failure is rethrown as ServerDataRequestException by the
			// Throwable catch.
			if (IsOffline())
				result = dbGet(trackId);
			else  {
				service = new TrackService();
				
				result = service._Get(trackId);
			}
			
		} catch (InvalidOperationInOfflineModeException e) {
			// When the server reports offline mode, the same track is read from the local database
			// instead.
			Logger.Warn.Write("GetList", e.getMessage());
			
			result = dbGet(trackId);
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}
		
		// A null result from _Get (no match or more than one) becomes an error that includes the
		// requested id, for example "Song not found. (42)" followed by the search hint.
		if (result == null)
			throw new ServerDataRequestException(String.format ("Song not found. (%d)" + StringUtil.CRLF2 + "Try to use Search to find Song by name.", trackId));
		
		return result;
	}
	
	/// <summary>
    /// Fixes track id in all internal tables and return new track id
    /// </summary>
	public static long FixTrackId(long oldTrackId) throws FailedToResolveTrackIdException {
		long newTrackId = 0;
		
		// Logged only when the warning level is enabled, since this path means a stored id no
		// longer matched on the server.
		if (Logger.Warn.IsEnabled)
		    Logger.Warn.Write("GetFullInfo", "Trying to resolve track id by it's name");
		
		TrackService service = null;
		
		try {
			// The names come from the local tracks table; without a local row there is nothing to
			// look up by name, so the method fails at once.
			Track track = dbGetTrackNamesById(oldTrackId);
			
			if (track == null)
				throw new FailedToResolveTrackIdException(String.format("Unable to resolve track id %d. Please use Search to locate it by name.", oldTrackId));
			
			service = new TrackService();
			
			// Looks the track up by artist, album and title (track.n) on the server to get its
			// current id.
			newTrackId = service._GetTrackIdByName(track.ArtistName(), track.AlbumName(), track.n);
			
			// A reply of 0 means the server found no track with those names.
			if (newTrackId == 0)
				throw new FailedToResolveTrackIdException(String.format("Unable to resolve track id %d. Please use Search to locate it by name.", oldTrackId));
			
			// Runs only after a non-zero id is found. dbReplaceTrackId logs and swallows its own
			// SQL failures, so the new id is still returned even if the local rewrite was rolled
			// back.
			dbReplaceTrackId (oldTrackId, newTrackId);
			
		} catch (LoginException e) {
			// Each caught failure is reported as FailedToResolveTrackIdException with the cause's
			// message, so callers handle a single exception type.
			throw new FailedToResolveTrackIdException(String.format("Failed to resolve track id because %s", e.getMessage()));
		} catch (Exception e) {
			throw new FailedToResolveTrackIdException(String.format("Failed to resolve track id because %s", e.getMessage()));
		} catch (WCFException e) {
			throw new FailedToResolveTrackIdException(String.format("Failed to resolve track id because %s", e.getMessage()));
		} catch (InvalidOperationInOfflineModeException e) {
			throw new FailedToResolveTrackIdException(String.format("Failed to resolve track id because %s", e.getMessage()));
		} finally {
			if (service != null)
				service.dispose();
		}
		
		return newTrackId;
	}	
	
	public static TrackResponse GetList(int offset, int limit, OrderBy.OrderByEnum orderBy, boolean favOnly, int cutoffDays) throws ServerDataRequestException {
		TrackResponse result;
		
		// The local path passes an empty search text and ignores favOnly and cutoffDays, because
		// dbGetList supports neither filter.
		if (IsOffline())
			result = dbGetList("", offset, limit, orderBy);
		else {
			TrackService service = null;
			
			try {
				service = new TrackService();
				
				result = service._GetList(offset, limit, orderBy, favOnly, cutoffDays);
				
			} catch (InvalidOperationInOfflineModeException e) {
				Logger.Warn.Write("GetList", e.getMessage());
				
				// get offline
				result = dbGetList("", offset, limit, orderBy); 
				
			} catch (Throwable e) {
				Logger.Error.Write (e);
				throw new ServerDataRequestException(e.getMessage());
			} finally {
				if (service != null)
					service.dispose();
			}
		}
		
		// Covers both paths: server replies and local query errors, which dbGetList stores in the
		// response rather than throwing.
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());		
		
		return result;
	}	

	// internal table: download_queue

	public static TrackResponse GetDownloadQueueList(int offset, int limit) {
		// Reads only the local download queue; there is no server call and no offline check.
		return dbGetDownloadList (offset, limit);
	}	
	
	public static TrackResponse Search(int offset, int limit, String searchPattern, OrderBy.OrderByEnum orderBy) throws ServerDataRequestException {
		TrackResponse result = null;
		
		// Offline search binds the pattern upper-cased to LIKE exactly as given, so any %
		// wildcards must already be in searchPattern.
		if (IsOffline())
			result = dbGetList(searchPattern, offset, limit, orderBy);
		else {
			TrackService service = null;
			
			try {
				service = new TrackService();
				
				result = service._Search(offset, limit, searchPattern, orderBy);
				
			} catch (InvalidOperationInOfflineModeException e) {
				Logger.Warn.Write("GetList", e.getMessage());
				
				result = dbGetList(searchPattern, offset, limit, orderBy); 
				
			} catch (Throwable e) {
				Logger.Error.Write (e);
				throw new ServerDataRequestException(e.getMessage());
			} finally {
				if (service != null)
					service.dispose();
			}
		}
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());			
		
		return result;
	}	
	
	public static TrackResponse GetListByArtist(int artistId, int offset, int limit,  String startsWith, OrderBy.OrderByEnum orderBy) throws ServerDataRequestException {
		TrackResponse result;
		
		// The local fallback cannot filter by startsWith, so offline results include every
		// downloaded track of the artist.
		if (IsOffline())
			result = dbGetListByArtist(artistId, offset, limit, orderBy);
		else {
			TrackService service = null;
			
			try {
				service = new TrackService();
				
				result = service._GetListByArtist(artistId, offset, limit, startsWith, orderBy);
				
			} catch (InvalidOperationInOfflineModeException e) {
				Logger.Warn.Write("GetListByArtist", e.getMessage());
				result = dbGetListByArtist(artistId, offset, limit, orderBy);
				
			} catch (Throwable e) {
				Logger.Error.Write (e);
				throw new ServerDataRequestException(e.getMessage());
			} finally {
				if (service != null)
					service.dispose();
			}	
		}
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());			
		
		return result;
	}	
	
	public static TrackResponse ShuffleByArtist(int artistId, int offset, int limit,  boolean likes) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
		TrackResponse result = null;
	
		// Artist shuffles have no local equivalent, so offline mode is refused before any
		// connection is made.
		if (IsOffline())
			throw new InvalidOperationInOfflineModeException();
		
		TrackService service = null;
		
		try {
			service = new TrackService();
			
			// An offline-mode exception raised by the server here is caught as Throwable below, so
			// it reaches the caller as ServerDataRequestException rather than
			// InvalidOperationInOfflineModeException.
			result = service._ShuffleByArtist(artistId, offset, limit, likes);
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}	
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());		
		
		return result;
	}		
	
	public static TrackResponse ShuffleByGenre(int genreId, int offset, int limit) throws ServerDataRequestException {
		TrackResponse result;
		
		// Offline reads the local shuffle table joined with tracks and filtered to the genre; the
		// online branch has no offline fallback.
		if (IsOffline())
			result = dbGetShuffledListByGenre(offset, limit, genreId);
		else {
			
			TrackService service = null;
			
			try {
				service = new TrackService();
				
				result = service._ShuffleByGenre(genreId, offset, limit);
				
			} catch (Throwable e) {
				Logger.Error.Write (e);
				
				throw new ServerDataRequestException(e.getMessage());
			} finally {
				if (service != null)
					service.dispose();
			}	
		}
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());		
		
		return result;
	}	
	
	public static TrackResponse ShuffleByGenreGroup(long genreGroupId, int offset, int limit) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
		TrackResponse result = null;
		
		// Genre groups have no local shuffle query, so offline mode is refused up front.
		if (IsOffline())
			throw new InvalidOperationInOfflineModeException();
			
		TrackService service = null;
		
		try {
			service = new TrackService();
			
			result = service._ShuffleByGenreGroup(genreGroupId, offset, limit);
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}	
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());		
		
		return result;
	}		
	
	public static TrackResponse ShuffleAllFavoriteSongs(int offset, int limit) throws ServerDataRequestException {
		TrackResponse result = null;
		
		if (IsOffline()) {
			// Uses the whole local shuffle table, with no genre filter and no likes filter.
			result = dbGetShuffledList(offset, limit);
		} else {
			TrackService service = null;
			
			try {
				service = new TrackService();
				
				result = service._ShuffleAllFavoriteSongs(offset, limit);
				
			} catch (Throwable e) {
				Logger.Error.Write (e);
				throw new ServerDataRequestException(e.getMessage());
			} finally {
				if (service != null)
					service.dispose();
			}	
		}
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());		
		
		return result;
	}
	
	public static TrackResponse GetListByFolder(long folderId, int offset, int limit,  OrderBy.OrderByEnum sort) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
		TrackResponse result;
		
		TrackService service = null;
		
		// There is no offline check or local fallback for folders; any failure, including offline
		// mode, reaches the caller as ServerDataRequestException.
		try {
			service = new TrackService();
			
			result = service._GetListByFolder(folderId, offset, limit, sort);
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}	
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());		
		
		return result;
	}	
	
	public static TrackResponse ShuffleByFolder(long folderId, int offset, int limit,  boolean plikes) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
		TrackResponse result;
		
		TrackService service = null;
		
		try {
			// Same pattern as GetListByFolder: server only, with every failure wrapped as
			// ServerDataRequestException.
			service = new TrackService();
			
			result = service._ShuffleByFolder(folderId, offset, limit, plikes);
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}	
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());			
		
		return result;
	}	
	
	public static long GenerateShuffleBySearchFolder(String searchText, boolean plikes) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
		long result;
		
		TrackService service = null;
		
		try {
			service = new TrackService();
			
			// The Long reply is unboxed into the primitive result.
			result = service._GenerateShuffleBySearchFolder(searchText, plikes);
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}	
		
		return result;
	}	
	
	public static int GenerateShuffleBySearchAlbum(String searchText, boolean plikes) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
		int result;
		
		TrackService service = null;
		
		try {
			service = new TrackService();
			
			// The Integer reply is unboxed into the primitive result.
			result = service._GenerateShuffleBySearchAlbum(searchText, plikes);
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}	
		
		return result;
	}	
	
	public static TrackResponse GetShuffleList(String type, long seedId, int offset, int limit) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
		TrackResponse result;
		
		TrackService service = null;
		
		try {
			service = new TrackService();
			
			// The arguments are reordered to match _GetShuffleList's signature.
			result = service._GetShuffleList(seedId, offset, type, limit);
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}	
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());		
		
		return result;
	}	
	
	public static int GetFolderSongCount(long folderId) throws ServerDataRequestException, InvalidOperationInOfflineModeException {
		int count;
		
		TrackService service = null;
		
		try {
			service = new TrackService();
			
			// Server only; the count follows MyApp.FavOnly inside _GetFolderSongCount.
			count = service._GetFolderSongCount(folderId);

			if (Logger.I.IsEnabled)
	        	Logger.I.Write ("GetFolderSongCount", "Total song count in folder ("+ folderId + ") is " + count);			
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}	
		
		return count;
	}	
	
	public static TrackResponse GetListByAlbum(int albumId, OrderBy.OrderByEnum orderBy, boolean favOnly, int diskNum) throws ServerDataRequestException {
		TrackResponse result;
		
		// The local path ignores favOnly and diskNum and returns every downloaded track of the
		// album.
		if (IsOffline())
			result = dbGetListByAlbum(albumId, orderBy);
		else {
			TrackService service = null;
			
			try {
				service = new TrackService();
				
				result = service._GetListByAlbum(albumId, orderBy, favOnly, diskNum);
			} catch (InvalidOperationInOfflineModeException e) {
				Logger.Warn.Write("GetList", e.getMessage());
				
				// get offline
				result = dbGetListByAlbum(albumId, orderBy); 
			} catch (Throwable e) {
				Logger.Error.Write (e);
				throw new ServerDataRequestException(e.getMessage());
			} finally {
				if (service != null)
					service.dispose();
			}	
		}
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());			

		return result;
	}
	
	public static TrackResponse GetListByAlbum(int albumId, int offset, int limit, OrderBy.OrderByEnum orderBy) throws ServerDataRequestException {
		TrackResponse result;
		
		TrackService service = null;
		
		try{
			// The paged album list has no offline path; the sort, offset and limit go to the
			// server as given.
			service = new TrackService();
			
			result = service._GetListByAlbum(albumId, offset, limit, orderBy);
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());			

		return result;
	}
	
	public static TrackResponse GetListByGenreGroup(long genreGroupId, String searchText, int offset, int limit, OrderBy.OrderByEnum orderBy) throws ServerDataRequestException {
		TrackResponse result;
		
		TrackService service = null;
		
		try{
			// Server only; the search text is applied within the genre group.
			service = new TrackService();
			
			result = service._GetListByGenreGroup(genreGroupId, searchText, offset, limit, orderBy);
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());			

		return result;
	}
	
	// PUBLIC

	public static SearchCountsItem[] SearchCounts(String searchPattern) throws ServerDataRequestException {
		
		SearchCountsItem[] result;
		
		// Offline returns the local counts immediately, skipping the service and the finally block
		// that disposes it.
		if (IsOffline())
			return dbSearchCounts(searchPattern);
		
		TrackService service = null;
		
		try{
			
			service = new TrackService();
			
			result = service._SearchCounts (searchPattern);
			
		} catch (InvalidOperationInOfflineModeException e) {
			Logger.Warn.Write("GetList", e.getMessage());
			
			// get offline
			result = dbSearchCounts(searchPattern); 

		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}
		
		return result;
	}
	
	// PUBLIC
	
	public static AutoCompleteItem[] SearchAutoComplete(String searchPattern) throws ServerDataRequestException {
		
		AutoCompleteItem[] result;
		
		TrackService service = null;
		
		try{
			// The offline check sits inside the try, but returning here leaves service null, so
			// the finally block has nothing to dispose.
			if (IsOffline())
				return dbSearchAutoComplete(searchPattern);
			
			service = new TrackService();
			
			result = service._SearchAutoComplete (searchPattern);
			
		} catch (InvalidOperationInOfflineModeException e) {
			Logger.Warn.Write("GetList", e.getMessage());
			
			// get offline
			result = dbSearchAutoComplete(searchPattern); 

		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}
		
		return result;
	}	
	
	// PUBLIC
	
	public static Track[] CreateMix(String trackIds, int style, int variety, boolean mixGenre, int psize, int rejectsize, long genreGroupId) throws ServerDataRequestException {
		
		Track[] result = null;
		
		TrackService service = null;
		
		try{
			
			// Target length for the relaxation loop: the preferred mix size plus 2. With MixSize()
			// = 20, a reply shorter than 22 tracks triggers another attempt.
			final int mixSize = Preferences.Current().MixSize() + 2;
			
			service = new TrackService();
			
			if (Logger.I.IsEnabled)
	            Logger.I.Write ("CreateMix", String.format("CREATE MIX: s:%d, v:%d, g:%b, l:%s, a:%d", style, variety, mixGenre, psize, rejectsize));
			
			// The first reply's error message is checked right away; a server error stops before
			// any relaxation.
			TrackResponse o = service._CreateMix (trackIds, style, variety, mixGenre, psize, rejectsize, genreGroupId);
			
			if (!TextUtils.isEmpty(o.ErrorMessage()))
				throw new ServerDataRequestException(o.ErrorMessage(), o.ErrorType());				
			
			// relax style for mix
			if (style > 200) {
				// Only styles above 200 are relaxed. The step is a fifth of the distance to 200,
				// and at least 1. For style 230 the distance is 30 and the step 6, so the retries
				// use 224, 218, 212, 206 and then 200.
				final int range = style - 200;			
				final int d = Math.max(1, range / 5);
			
				// Stops as soon as a reply is long enough, or once style reaches 200, so there are
				// at most about five retries when the step is a fifth of the distance; for small
				// distances such as 203 the step is 1 and the tries are 202, 201, 200.
				while (o != null && 
					   o.Value().length < mixSize && 
					   style > 200) {
					
					style = style - d;
					
					// Clamps so that style never drops below 200, which also ends the loop on the
					// next check.
					if (style < 200)
						style = 200;
					
					if (Logger.I.IsEnabled)
			            Logger.I.Write ("CreateMix", String.format("TRY CREATE MIX: s:%d, v:%d, g:%b, l:%s, a:%d. LEN: %d", style, variety, mixGenre, psize, rejectsize, o.Value().length));
					
					o = service._CreateMix(trackIds, style, variety, mixGenre, psize, rejectsize, genreGroupId);			
				}
			}
			
			result = o.Value();
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			// Only this server message triggers recovery; any other failure is rethrown as
			// ServerDataRequestException with its message.
			if (e.getMessage().contains("Invalid track id list")) {
				// try to resolve track id
				String trackIdFromLst[] = trackIds.split(",");
				
				if (trackIdFromLst.length > 0) {
					// assume first track is bad
					
					final long oldTrackId = Long.parseLong(trackIdFromLst[0]);
					
					try {
						// FixTrackId resolves the track by name on the server and rewrites the old
						// id in the local tables before the mix is retried.
						final long newTrackId = FixTrackId(oldTrackId);

						// Retries with the single new id only, so "17,23,40" becomes, say, "105",
						// dropping the other seed tracks. The service is still open because the
						// finally block runs only after this catch ends, and style holds whatever
						// value it had reached in the relaxation loop.
						TrackResponse res = service._CreateMix("" + newTrackId, style, variety, mixGenre, psize, rejectsize, genreGroupId);

						if (!TextUtils.isEmpty(res.ErrorMessage()))
							throw new ServerDataRequestException(res.ErrorMessage(), res.ErrorType());				

						result = res.Value();
						
					} catch (Throwable e2) {
		    			// Any failure during recovery, including FailedToResolveTrackIdException,
		    			// is reported with its own message.
		    			throw new ServerDataRequestException(e2.getMessage());
					}
				} else {
					throw new ServerDataRequestException(e.getMessage());
				}
			} else {
				throw new ServerDataRequestException(e.getMessage());
			}
		} finally {
			if (service != null)
				service.dispose();
		}	
		
		return result;
	}
	
	// PRIVATE DB METHODS
	// TABLE_TRACKS
    private static String[] VIEW_SELECTION = { "track_id",
        "song_s",
        "tracknum_v",
        "seconds_v",
        "bitrate_v",
        "type_s",
        "genre_name",
        "guid",
        "album_id",
        "album_name",
        "album_hash",				
        "year_v",
        "artist_id",
        "artist_name",
        "genre_id",
        "length_v",
        "quality_v",
        "local_bitrate",
        "downloaded_f",
        "downloaded_v" 
    };		
	
	// helper
	private static String GetOrderBy(OrderBy.OrderByEnum orderId) {
		// Maps each sort option to the ORDER BY text used by the local queries. YEAR_RELEASED adds
		// album and track number as tie-breakers so tracks of one album stay together in order.
		// Any value without its own case sorts by name_sort, whose default direction in SQL is
		// ascending.
		String orderBy;			
		switch (orderId) {
			case RECENTLY_ADDED:
				orderBy = "added_v DESC";
				break;
				
			case RECENTLY_PLAYED:
				orderBy = "last_played_d DESC";
				break;
				
			case RECENTLY_USED:
				orderBy = "last_used_d DESC";
				break;				
				
			case YEAR_RELEASED:	
				orderBy = "year_v DESC, album_name ASC, tracknum_v ASC";
				break;	
				
			case LONGEST_PLAY:
				orderBy = "seconds_v DESC";
				break;
				
			case SHORTER_PLAY:
				orderBy = "seconds_v ASC";
				break;				
				
			case TRACK_NUMBER:
				orderBy = "tracknum_v ASC";
				break;
				
			case MOST_PLAYED:
				orderBy = "play_count DESC";
				break;	
				
			case ALPHABETICAL:
				orderBy = "name_sort ASC";
				break;
				
			default:
				orderBy = "name_sort";
				break;
		}
		
		return orderBy;
	}
	
	public static TrackResponse dbGetList(final String searchText, final int offset, final int limit, final OrderBy.OrderByEnum orderBy) {
		
		// Logs the request before the query runs so local loads can be traced even when they fail.
		if (Logger.I.IsEnabled)
            Logger.I.Write ("dbGetList", String.format("Track DB Load: %s, %d, %d, %s", searchText, offset, limit, orderBy));
		
		// Packs the arguments into one TrackRequest because DB.Execute passes a single parameter
		// to the callback.
		final TrackRequest request = new TrackRequest ();
		
		request.Limit = limit;
		request.Offset = offset;
		request.OrderBy = orderBy;
		request.SearchText = searchText;
		
		return DB.Execute("TrackService:dbGetList", request, 
				new OnParameterizedDbExecute<TrackResponse, TrackRequest>() {
						@Override
						public TrackResponse run(SQLiteDatabase db, TrackRequest param) {
							final TrackResponse response = new TrackResponse();
							
							final List<Track> tracks = new ArrayList<Track>();
							
							// The column list is shared with the other queries that use
							// Track.FillFromViewRow, which reads rows in this order.
							final String selection = StringUtil.join(",", VIEW_SELECTION);						
							
							// Only downloaded tracks (downloaded_f = 1) are visible offline; the
							// count uses the same filter so it matches the rows that can be paged
							// through.
							String sql = "SELECT " + selection + " FROM " + DB.TABLE_TRACKS + " WHERE downloaded_f = 1";
							String scount = "SELECT COUNT(1) FROM " + DB.TABLE_TRACKS + " WHERE downloaded_f = 1";
							
							// The same LIKE clause is added to both statements, so the total and
							// the page apply the same filter.
							if (!TextUtils.isEmpty(param.SearchText)) {
								sql += " AND name_sort LIKE ?";
								scount += " AND name_sort LIKE ?";
							}
							
							// ORDER BY must come before LIMIT and OFFSET in SQLite syntax, so the
							// order of these appends matters.
							sql += " ORDER BY " + GetOrderBy(param.OrderBy);
							
							// Limit and offset are appended as numbers; offset 20 with limit 10
							// returns the 21st to 30th matching rows, while c still counts every
							// match.
							sql += " LIMIT " + param.Limit + " OFFSET " + param.Offset;	
							
							Cursor cur = null;
							
							try {
								
								// The upper-cased text is bound once to the count statement and
								// once to the page query, each of which has a single placeholder.
								if (!TextUtils.isEmpty(param.SearchText)) {
									SQLiteStatement stmt = db.compileStatement(scount);
									stmt.bindString(1, param.SearchText.toUpperCase());
									// The total is narrowed from long to int for the response's c
									// field.
									response.c = (int)stmt.simpleQueryForLong();								
									cur = db.rawQuery(sql, new String[] { param.SearchText.toUpperCase() });
								} else {
									response.c = (int)db.compileStatement(scount).simpleQueryForLong();
									cur = db.rawQuery(sql, null);
								}
								
								// moveToFirst returns false on an empty result, which leaves the
								// list empty and makes v an empty array rather than null.
								if (cur.moveToFirst()) {
									do {
										final Track track = new Track();
										
										Track.FillFromViewRow(track, cur);
										
										tracks.add(track);							
									} while (cur.moveToNext());			
								}	
								
								response.v = tracks.toArray(new Track[] {});
								
							} catch (Exception e) {
								// Errors are stored in the response's em field instead of being
								// thrown, and the cursor is still closed in the finally block.
								response.em = e.getMessage();
								Logger.Error.Write (e);
							} finally {
								if (cur != null)
									cur.close();
							}
							
							return response;
						}
				});
	}
	
	public static TrackResponse dbGetShuffledList(final int offset, final int limit) {
		if (Logger.I.IsEnabled)
            Logger.I.Write ("dbGetShuffledList", String.format("Track DB Load: %d, %d", offset, limit));
		
		final TrackRequest request = new TrackRequest ();
		
		request.Limit = limit;
		request.Offset = offset;
		
		return DB.Execute("TrackService:dbGetShuffledList",request,
				new OnParameterizedDbExecute<TrackResponse, TrackRequest>() {
						@Override
						public TrackResponse run(SQLiteDatabase db, TrackRequest param) {
							final TrackResponse response = new TrackResponse();
							
							final List<Track> tracks = new ArrayList<Track>();
							
							final String selection = StringUtil.join(",", VIEW_SELECTION);					
							
							// Joins the shuffle table to tracks on offline_track_id and orders by
							// sequence_id, so the local shuffle order comes from that table rather
							// than being randomised here.
							String sql = "SELECT " + selection + " FROM " + DB.TABLE_TRACKS  + " A " +
										" INNER JOIN " + DB.TABLE_SHUFFLES + " B ON B.offline_track_id = A.track_id " +
										" ORDER BY B.sequence_id ";
							
							sql += " LIMIT " + param.Limit + " OFFSET " + param.Offset;								
							
							// The total counts every row in the shuffle table, not only the rows
							// that join to a track.
							String scount = "SELECT COUNT(1) FROM " + DB.TABLE_SHUFFLES;
							
							Cursor cur = null;
							
							try {
								response.c = (int)db.compileStatement(scount).simpleQueryForLong();								
								cur = db.rawQuery(sql, null);
								
								if (cur.moveToFirst()) {
									do {
										final Track track = new Track();
										
										Track.FillFromViewRow(track, cur);
										
										tracks.add(track);							
									} while (cur.moveToNext());			
								}	
								
								// Converted only after the loop; if the query fails part way, em
								// is set and v keeps whatever the new TrackResponse holds.
								response.v = tracks.toArray(new Track[] {});
							} catch (Exception e) {
								response.em = e.getMessage();
								Logger.Error.Write (e);
							} finally {
								if (cur != null)
									cur.close();
							}		
							
							return response;
						}
				});
	}
	
	public static TrackResponse dbGetShuffledListByGenre(final int offset, final int limit, final int genreId) {
		if (Logger.I.IsEnabled)
            Logger.I.Write ("dbGetShuffledListByGenre", String.format("Track DB Load for genre %d: %d, %d", genreId, offset, limit));
		
		final TrackRequest request = new TrackRequest ();
		
		request.Limit = limit;
		request.Offset = offset;
		// TrackRequest has no genre field, so the genre id travels in ArtistId and is read back as
		// such in the WHERE clause.
		request.ArtistId = genreId;
		
		return DB.Execute("TrackService:dbGetShuffledListByGenre",request,
				new OnParameterizedDbExecute<TrackResponse, TrackRequest>() {
						@Override
						public TrackResponse run(SQLiteDatabase db, TrackRequest param) {
							final TrackResponse response = new TrackResponse();
							
							final List<Track> tracks = new ArrayList<Track>();
							
							final String selection = StringUtil.join(",", VIEW_SELECTION);					
							
							String sql = "SELECT " + selection + " FROM " + DB.TABLE_TRACKS  + " A " +
										" INNER JOIN " + DB.TABLE_SHUFFLES + " B ON B.offline_track_id = A.track_id " +
										" WHERE A.genre_id = " + param.ArtistId +
										" ORDER BY B.sequence_id ";
							
							sql += " LIMIT " + param.Limit + " OFFSET " + param.Offset;								
							
							// As in dbGetShuffledList, the total counts the whole shuffle table,
							// not just the tracks of this genre.
							String scount = "SELECT COUNT(1) FROM " + DB.TABLE_SHUFFLES;
							
							Cursor cur = null;
							
							try {
								response.c = (int)db.compileStatement(scount).simpleQueryForLong();								
								cur = db.rawQuery(sql, null);
								
								if (cur.moveToFirst()) {
									do {
										final Track track = new Track();
										
										Track.FillFromViewRow(track, cur);
										
										tracks.add(track);							
									} while (cur.moveToNext());			
								}	
								
								response.v = tracks.toArray(new Track[] {});
							} catch (Exception e) {
								response.em = e.getMessage();
								Logger.Error.Write (e);
							} finally {
								if (cur != null)
									cur.close();
							}		
							
							return response;
						}
				});
	}	
	
	// TABLE_DOWNLOAD_QUEUE
	
	public static TrackResponse dbGetDownloadList(final int offset, final int limit) {
		
		// Only Offset and Limit are used; the queue has no sort option or search filter.
		final TrackRequest request = new TrackRequest ();
		
		request.Limit = limit;
		request.Offset = offset;
		
		return DB.Execute("TrackService:dbGetDownloadList",request, 
				new OnParameterizedDbExecute<TrackResponse, TrackRequest>() {
						@Override
						public TrackResponse run(SQLiteDatabase db, TrackRequest param) {
							final TrackResponse response = new TrackResponse();
							
							final List<Track> tracks = new ArrayList<Track>();						
							
							// The column order here fixes the cursor indices read below: 0 id, 1
							// song, 2 album, 3 artist, 4 album hash.
							String sql = "SELECT track_id, song_s, album_s, artist_s, album_hash" +
									     " FROM " + DB.TABLE_DOWNLOAD_QUEUE;
							
							String scount = "SELECT COUNT(1) FROM " + DB.TABLE_DOWNLOAD_QUEUE;
							
							// Queue entries are listed in creation order, so the oldest request
							// comes first.
							sql += " ORDER BY created_d  ";
							
							sql += " LIMIT " + param.Limit + " OFFSET " + param.Offset;	
							
							Cursor cur = null;
							
							try {
								response.c = (int)db.compileStatement(scount).simpleQueryForLong();
								cur = db.rawQuery(sql, null);
								
								if (cur.moveToFirst()) {
									do {
										final Track track = new Track();
										
										track.id = cur.getLong(0);
										track.n = cur.getString(1);
										// Album text goes into an and artist text into pn, the
										// same mapping dbGetTrackNamesById uses before FixTrackId
										// calls ArtistName() and AlbumName().
										track.an = cur.getString(2);
										track.pn = cur.getString(3);
										track.ah = cur.getLong(4);
										
										tracks.add(track);							
									} while (cur.moveToNext());			
								}	
								
								response.v = tracks.toArray(new Track[] {});
								
								// Counts only the rows on this page, not the queue total held in
								// c.
								if (Logger.I.IsEnabled)
						            Logger.I.Write ("dbGetList", String.format("Track DB Load found %d tracks", response.v.length));
								
							} catch (Exception e) {
								response.em = e.getMessage();
								Logger.Error.Write (e);
							} finally {
								if (cur != null)
									cur.close();
							}
							
							return response;
						}
				});
	}	
	
	public static Cursor dbGetDownloadListCursor() {
		
		// Returns an open cursor; closing it is up to the caller, since nothing here closes it.
		return DB.Execute("TrackService:dbGetDownloadListCursor", 
				new OnDbExecute<Cursor>() {
						@Override
						public Cursor run(SQLiteDatabase db) {						
							// The _id alias is the id column name that Android cursor adapters
							// look for. status_s shows 'Downloading' for inprogress_f 2, the
							// stored error_s text for -1, and an empty string otherwise.
							String sql = "SELECT track_id as _id, song_s, album_s, artist_s, album_hash, " +
									     " CASE inprogress_f WHEN 2 THEN 'Downloading' WHEN -1 THEN error_s ELSE '' END as status_s FROM " + DB.TABLE_DOWNLOAD_QUEUE ;
							
							sql += " ORDER BY created_d  ";	
							
							return db.rawQuery(sql, null);												
						}
				});
	}	
	
	public static void dbResetDownloadState(boolean all) {
		
		// With all = true every queue row is deleted; otherwise only the in-progress marker is
		// reset and the entries stay queued.
		if (all) {
			DB.Execute("TrackService:dbResetDownloadStateAll", 
					new OnDbExecute<Integer>() {
							@Override
							public Integer run(SQLiteDatabase db) {	
								
								// Null where and args delete every row of the download queue.
								db.delete(DB.TABLE_DOWNLOAD_QUEUE, null, null);
		
								return 0;
						}
					});	
		} else {
			DB.Execute("TrackService:dbResetDownloadState", 
					new OnDbExecute<Integer>() {
							@Override
							public Integer run(SQLiteDatabase db) {

								ContentValues cv = new ContentValues();
								cv.put("inprogress_f", Integer.valueOf(0));
								// Rows whose inprogress_f is 2 go back to 0; rows in the -1 error
								// state are left as they are.
								db.update(DB.TABLE_DOWNLOAD_QUEUE, cv, "inprogress_f=?", new String[] { "2" });
								  
								return 0;
						}
					});		
		}
	}		
	
	public static Track dbGet(final long trackId) {
		if (Logger.I.IsEnabled)
            Logger.I.Write ("dbGet", String.format("Track DB Load: %d", trackId));
		
		// The id is passed through DB.Execute as the callback's parameter rather than captured
		// directly.
		return DB.Execute("TrackService:dbGet", trackId, new OnParameterizedDbExecute<Track, Long>() {
			@Override
			public Track run(SQLiteDatabase db, Long param) {
				final String selection = StringUtil.join(",", VIEW_SELECTION);						
				
				// The id is a long, so it is concatenated straight into the SQL; no download
				// filter is applied, so tracks that are known but not downloaded are found too.
				String sql = "SELECT " + selection + " FROM " + DB.TABLE_TRACKS + " WHERE track_id = " + param;
				
				Cursor cur = null;
				
				try {
					cur = db.rawQuery(sql, null);
					
					if (cur.moveToFirst()) {
						final Track track = new Track();
						
						Track.FillFromViewRow(track, cur);
						
						return track;
					}
					
					// A missing row is reported by throwing rather than returning null; the
					// finally block still closes the cursor.
					throw new RuntimeException (String.format ("Track %d not found.", param));
				} finally {
					if (cur != null)
						cur.close();
				}
			}
		});
	}	
	
	public static Track[] dbGet(final String trackIds) {
		if (Logger.I.IsEnabled)
            Logger.I.Write ("dbGet", String.format("Track DB Load: %s", trackIds));
		
		return DB.Execute("TrackService:dbGet", trackIds, new OnParameterizedDbExecute<Track[], String>() {
			@Override
			public Track[] run(SQLiteDatabase db, String param) {
				
				// Strips one trailing comma so lists built as "3,7," become "3,7" and fit the IN
				// clause as "IN ( 3,7 )".
				final String s = param.endsWith(",") ? param.substring(0, param.length() - 1) : param;
								
                final String selection = StringUtil.join(",", VIEW_SELECTION);						
				
				// The ids are placed in the SQL as given, so trackIds must be a comma-separated
				// list of numbers.
				String sql = "SELECT " + selection + " FROM " + DB.TABLE_TRACKS + " WHERE track_id IN ( " + s + " )";
				
				Cursor cur = null;
				
				final List<Track> tracks = new ArrayList<Track>();
				
				try {
					cur = db.rawQuery(sql, null);
					
					if (cur.moveToFirst()) {

						do {
							final Track track = new Track();
							
							Track.FillFromViewRow(track, cur);
							
							tracks.add(track);							
						} while (cur.moveToNext());
					}
					
					// An empty match gives an empty array. Unlike the TrackResponse methods, query
					// errors are not caught here and leave this callback as exceptions.
					return tracks.toArray(new Track[] {});
				} finally {
					if (cur != null)
						cur.close();
				}
			}
		});
	}		
	
	public static TrackResponse dbGetListByAlbum(final int albumId, final OrderBy.OrderByEnum orderBy) {
		
		if (Logger.I.IsEnabled)
            Logger.I.Write ("dbGetList", String.format("Track DB Load By Album: %d, %s", albumId, orderBy));
		
		final TrackRequest request = new TrackRequest ();
		// Only AlbumId and OrderBy are set; this local album query has no paging.
		request.AlbumId = albumId;
		request.OrderBy = orderBy;
		
		return DB.Execute("TrackService:dbGetListByAlbum", request, 
				new OnParameterizedDbExecute<TrackResponse, TrackRequest>() {
						@Override
						public TrackResponse run(SQLiteDatabase db, TrackRequest param) {
							final TrackResponse response = new TrackResponse();
							
							final List<Track> tracks = new ArrayList<Track>();
							
							final String selection = StringUtil.join(",", VIEW_SELECTION);						
							
							// The album id is an int concatenated into both statements, and both
							// use the downloaded_f = 1 filter so c equals the number of rows
							// returned.
							String sql = "SELECT " + selection + " FROM " + DB.TABLE_TRACKS + " WHERE downloaded_f = 1 AND album_id = " + param.AlbumId;
							String scount = "SELECT COUNT(1) FROM " + DB.TABLE_TRACKS + " WHERE downloaded_f = 1 AND album_id = " + param.AlbumId;
							
							// No LIMIT is added, so every downloaded track of the album is
							// returned in one response.
							sql += " ORDER BY " + GetOrderBy(param.OrderBy);	
							
							Cursor cur = null;
							
							try {
								response.c = (int)db.compileStatement(scount).simpleQueryForLong();
								cur = db.rawQuery(sql, null);
								
								if (cur.moveToFirst()) {
									do {
										final Track track = new Track();
										
										Track.FillFromViewRow(track, cur);
										
										tracks.add(track);							
									} while (cur.moveToNext());			
								}	
								
								response.v = tracks.toArray(new Track[] {});
								
								if (Logger.I.IsEnabled)
						            Logger.I.Write ("dbGetList", String.format("Track DB Load for album %d found %d tracks", param.AlbumId, response.v.length));
								
							} catch (Exception e) {
								response.em = e.getMessage();
								Logger.Error.Write (e);
							} finally {
								if (cur != null)
									cur.close();
							}
							
							return response;
						}
				});
	}
	
	public static TrackResponse dbGetListByArtist(final int artistId, final int offset, final int limit,  final OrderBy.OrderByEnum orderBy) {
		
		if (Logger.I.IsEnabled)
            Logger.I.Write ("dbGetList", String.format("Track DB Load By Artist: %d, %s", artistId, orderBy));
		
		final TrackRequest request = new TrackRequest ();
		request.ArtistId = artistId;
		request.OrderBy = orderBy;
		request.Offset = offset;
		request.Limit = limit;
		
		return DB.Execute("TrackService:dbGetListByArtist", request, 
				new OnParameterizedDbExecute<TrackResponse, TrackRequest>() {
						@Override
						public TrackResponse run(SQLiteDatabase db, TrackRequest param) {
							final TrackResponse response = new TrackResponse();
							
							final List<Track> tracks = new ArrayList<Track>();
							
							final String selection = StringUtil.join(",", VIEW_SELECTION);						
							
							// Same shape as the album query, with paging: c counts every
							// downloaded track of the artist while the cursor returns one page.
							String sql = "SELECT " + selection + " FROM " + DB.TABLE_TRACKS + " WHERE downloaded_f = 1 AND artist_id = " + param.ArtistId;
							String scount = "SELECT COUNT(1) FROM " + DB.TABLE_TRACKS + " WHERE downloaded_f = 1 AND artist_id = " + param.ArtistId;
							
							sql += " ORDER BY " + GetOrderBy(param.OrderBy);
							
							sql += " LIMIT " + param.Limit + " OFFSET " + param.Offset;	
							
							Cursor cur = null;
							
							try {
								response.c = (int)db.compileStatement(scount).simpleQueryForLong();
								cur = db.rawQuery(sql, null);
								
								if (cur.moveToFirst()) {
									do {
										final Track track = new Track();
										
										Track.FillFromViewRow(track, cur);
										
										tracks.add(track);							
									} while (cur.moveToNext());			
								}	
								
								response.v = tracks.toArray(new Track[] {});
								
								if (Logger.I.IsEnabled)
						            Logger.I.Write ("dbGetList", String.format("Track DB Load for artist %d found %d tracks", param.ArtistId, response.v.length));
								
							} catch (Exception e) {
								response.em = e.getMessage();
								Logger.Error.Write (e);
							} finally {
								if (cur != null)
									cur.close();
							}
							
							return response;
						}
				});
	}		
	
	private static Track dbGetTrackNamesById(long trackId) {
		// Copied into a final local so the anonymous callback can capture the id.
		final long tid = trackId;
		
    	return DB.Execute("TrackService:dbGetTrackNamesById", new OnDbExecute<Track>() {
			@Override
			public Track run(SQLiteDatabase db) {
		
				// Reads only the three names that FixTrackId needs to look the track up on the
				// server.
				final String sql = "SELECT artist_name, album_name, song_s FROM " + DB.TABLE_TRACKS + " WHERE track_id = " + tid;
	
				if (Logger.V.IsEnabled) Logger.V.Write("dbGetTrackNamesById", sql);
				
				Cursor cur = null;
				
				try {
					cur = db.rawQuery(sql, null);
			
					if (cur.moveToFirst()) {	
						final Track track = new Track();
	
						// Artist goes into pn and album into an, so track.ArtistName() and
						// track.AlbumName() used by FixTrackId read these values.
						track.pn = cur.getString(0);
						track.an = cur.getString(1);
						track.n = cur.getString(2);
				 
						if (Logger.V.IsEnabled)
				            Logger.V.Write ("", String.format("Found Artist: %s, Album: %s, Title: %s", track.ArtistName(), track.AlbumName(), track.n));
						
						return track;
					}
				} catch (Exception e) {
					Logger.Error.Write (e);
				} finally {
					if (cur != null)
						cur.close();				 
				}
				
				// Reached when no row exists or the query failed; FixTrackId treats null as
				// "unable to resolve".
				return null;
			}
    	});
    }
	
	private static void dbReplaceTrackId (final long oldTrackId, final long newTrackId) {
		DB.Execute("TrackService:dbReplaceTrackId", new OnDbExecute<String>() {
			@Override
			public String run(SQLiteDatabase db) {
				// The transaction starts before the statements are built, so both updates below
				// belong to it.
				db.beginTransaction();

	            // Each UPDATE statement is passed to its own execSQL call. Both run in one
	            // transaction, which is committed when both succeed and always ended.
	            String sql = "UPDATE " + DB.TABLE_TRACKS + " SET track_id = " + newTrackId + " WHERE track_id = " + oldTrackId + ";";
	            String sqlPlaylist = "UPDATE " + DB.TABLE_PLAYLIST_TRACK + " SET track_id = " + newTrackId + " WHERE track_id = " + oldTrackId + ";";
				 
				try {
					db.execSQL(sql);						
					db.execSQL(sqlPlaylist);
					// If either execSQL throws, this line is skipped and endTransaction rolls both
					// updates back, leaving the two tables consistent with each other.
					db.setTransactionSuccessful();
				} catch (Exception e) {
					// The failure is only logged; the caller still goes on as if the ids had been
					// replaced.
					Logger.Error.Write (e);
				} finally {
					db.endTransaction();
				}
				
				return null;
			}
		});
										
	}
	
	private static SearchCountsItem[] dbSearchCounts(String searchPattern) {
		
		return DB.Execute("TrackService:dbSearchCounts", searchPattern, 
				new OnParameterizedDbExecute<SearchCountsItem[], String>() {
						@Override
						public SearchCountsItem[] run(SQLiteDatabase db, String param) {
							// Four slots are preset with zero counts so that a failed or empty
							// query still returns four items. Each slot's ID is then overwritten
							// with the type taken from the query.
							final SearchCountsItem[] counts = new SearchCountsItem[] { new SearchCountsItem(0,0), new SearchCountsItem(1,0), new SearchCountsItem(2,0), new SearchCountsItem(3,0)    };							
							
							String sql;
							
							if (TextUtils.isEmpty(param)) {
								// COUNT without GROUP BY always yields one row per SELECT, and the
								// type column differs in each, so the UNION returns four rows and
								// index stays within the four slots.
								sql = "SELECT 1 as type, COUNT(1) FROM " + DB.VIEW_ARTISTS + " UNION " +
									  "SELECT 2 as type, COUNT(1) FROM " + DB.VIEW_ALBUMS + " UNION " +
									  "SELECT 4 as type, COUNT(1) FROM " + DB.TABLE_TRACKS + " WHERE downloaded_f = 1 UNION " +
									  "SELECT 3 as type, COUNT(1) FROM " + DB.VIEW_GENRES;
							} else {						
								// The pattern is bound unchanged to all four placeholders, unlike
								// dbGetList, which upper-cases it first.
								sql = "SELECT 1 as type, COUNT(1) FROM " + DB.VIEW_ARTISTS + " WHERE name_sort LIKE ? " + " UNION " +
									  "SELECT 2 as type, COUNT(1) FROM " + DB.VIEW_ALBUMS + " WHERE name_sort LIKE ? " + " UNION " +
									  "SELECT 4 as type, COUNT(1) FROM " + DB.TABLE_TRACKS + " WHERE (downloaded_f = 1) AND name_sort LIKE ? " + " UNION " +
									  "SELECT 3 as type, COUNT(1) FROM " + DB.VIEW_GENRES + " WHERE genre_name LIKE ? ";
							}
							
							Cursor cur = null;
							
							try {					

								if (TextUtils.isEmpty(param)) {
									cur = db.rawQuery(sql, null);
								} else {
									cur = db.rawQuery(sql, new String[] { param, param, param, param });								
								}
								
								int index = 0;
								
								if (cur.moveToFirst()) {
									do {
										// Slots are filled in cursor order, so which slot holds
										// which type depends on the row order of the UNION result,
										// not on the slot's position.
										counts[index].ID = cur.getInt(0);
										counts[index].Count = cur.getInt(1);
										
										index++;
									} while (cur.moveToNext());
								}					
								
							} catch (Throwable e) {
								// Any error leaves the slots filled so far plus the preset zeros,
								// and never raises to the caller.
								Logger.Error.Write (e);
							} finally {
								if (cur != null)
									cur.close();
							}
				        					
							return counts;
						}
					});			
	}
	
	private static AutoCompleteItem[] dbSearchAutoComplete(String searchPattern) {
		
		return DB.Execute("TrackService:dbSearchAutoComplete", searchPattern, 
				new OnParameterizedDbExecute<AutoCompleteItem[], String>() {
						@Override
						public AutoCompleteItem[] run(SQLiteDatabase db, String param) {
				
							final List<AutoCompleteItem> items = new ArrayList<AutoCompleteItem>();
							
							// Each branch is capped at 10 rows and tagged with a type (1 artists,
							// 2 albums, 3 genres, 4 downloaded tracks), so at most 40 suggestions
							// come back, grouped by type. L2 holds the main name and L1 and L3 the
							// context (artist, genre or album) where the source has one.
							final String sql = "SELECT * FROM("+
									     "\tSELECT * FROM (SELECT _id as _id, 1 as type, artist_name as L2, '' as L1, '' as L3"+
									     "\tFROM " + DB.VIEW_ARTISTS +
									     "\tWHERE name_sort LIKE ? LIMIT 10) AS A" +
									     "\t UNION " +
									     "\tSELECT * FROM (select A._id as _id, 2 as type, A.album_name as L2, B.artist_name as L1, A.genre_name as L3"+
									     "\tfrom " + DB.VIEW_ALBUMS + " AS A" +
									     "\t\tINNER JOIN " + DB.VIEW_ARTISTS + " AS B ON B._id = A.artist_id" +
									     "\t\twhere A.name_sort LIKE ? LIMIT 10) AS A" +
									     "\t UNION  " +
									     "\tSELECT * FROM (SELECT _id as _id, 3 as type, genre_name as L2, '' as L1, '' as L3"+
									     "\tFROM " + DB.VIEW_GENRES +
									     "\tWHERE genre_name LIKE ? LIMIT 10) AS A" +								     
									     "\t UNION " +
									     "\tSELECT * FROM (SELECT track_id as _id, 4 as type, song_s as L2, artist_name as L1, album_name as L3"+
									     "\tFROM " + DB.TABLE_TRACKS +
									     "\tWHERE downloaded_f = 1 AND name_sort LIKE ? LIMIT 10) AS A" +								     
								     ") A ORDER BY type";								
												
							Cursor cur = null;
							
							try {					

								// The same pattern is bound to the four LIKE placeholders, one per
								// branch.
								cur = db.rawQuery(sql, new String[] { param, param, param, param });								
								
								if (cur.moveToFirst()) {
									do {
										final AutoCompleteItem item = new AutoCompleteItem();
										
										// The indices follow the inner column order _id, type, L2,
										// L1, L3, which is why L2 is read before L1.
										item.ID = cur.getLong(0);
										item.Type = cur.getInt(1);
										item.L2 = cur.getString(2);
										item.L1 = cur.getString(3);
										item.L3 = cur.getString(4);
										
										items.add(item);
									} while (cur.moveToNext());
								}					
								
							} catch (Throwable e) {
								Logger.Error.Write (e);
							} finally {
								if (cur != null)
									cur.close();
							}
				        					
							// After an error, the items read so far are still returned; an empty
							// result gives an empty array.
							return items.toArray(new AutoCompleteItem[] {});
						}
					});			
	}	
	
	public static LetterResponse GetLetters(String startsWith, int entityType, long entityId, boolean favOnly) throws ServerDataRequestException {
		LetterResponse result = null;
		
		// There is no local letter index, so offline mode returns null instead of throwing;
		// callers must handle a null result.
		if (IsOffline())
			return null;
		
		TrackService service = null;
		
		try {
			service = new TrackService();
			
			result = service._GetLetters(startsWith, entityType, entityId, favOnly);
		} catch (InvalidOperationInOfflineModeException e) {
			// A server-side offline report is also answered with null, without logging.
			return null;
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}
		
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());				
		
		return result;		
	}	
	
	/**
	 * Fire-and-forget: offline calls return silently, and online calls run on a new thread, so the
	 * caller never learns whether the rating was stored.
	 */
	private static void RateSong(final long trackId, final int rate) {		
		if (IsOffline())
			return;
		
		new ThreadWith2Parameters<Long,Integer>("RateSong", trackId, rate) {
			
			@Override
			protected void OnRun(Long trackId, Integer rate) {
				TrackService service = null;
				
				try {
					service = new TrackService();
					
					final String result = service._RateSong(trackId, rate);
					
					// Any non-empty reply counts as a server error; it is thrown only so the catch
					// below logs it together with the other failures.
					if (!TextUtils.isEmpty(result))
						throw new RuntimeException(result);
					
				} catch (Throwable e) {
					Logger.Error.Write (e);
				} finally {
					if (service != null)
						service.dispose();
				}				
				
			
			}
		
		}.start();		
	}
	
	public static void ThumbUp(long trackId) {		
		// A thumb up is sent as rate 1.
		RateSong(trackId, 1);
	}
	
	public static void ThumbDown(long trackId) {		
		// A thumb down is sent as rate -1.
		RateSong(trackId, -1);
	}
	
	/**
	 * Same threading and error handling as RateSong, but for a list of ids sent in one request.
	 */
	private static void RateSongs(final String trackIds, final int rate) {		
		if (IsOffline())
			return;
		
		new ThreadWith2Parameters<String,Integer>("RateSong", trackIds, rate) {
			
			@Override
			protected void OnRun(String trackIds, Integer rate) {
				TrackService service = null;
				
				try {
					service = new TrackService();
					
					final String result = service._RateSongs(trackIds, rate);
					
					if (!TextUtils.isEmpty(result))
						throw new RuntimeException(result);
					
				} catch (Throwable e) {
					Logger.Error.Write (e);
				} finally {
					if (service != null)
						service.dispose();
				}				

			}
		}.start();		
	}
	
	public static void ThumbUp(String trackIds) {		
		RateSongs(trackIds, 1);
	}
	
	public static void ThumbDown(String trackIds) {		
		RateSongs(trackIds, -1);
	}
	
	public static void ThumbCancel(String trackIds) {		
		// Rate 0 withdraws an earlier thumb up or down for the listed tracks.
		RateSongs(trackIds, 0);
	}	
	
	public static TrackResponse GetFavList(int offset, int limit) throws ServerDataRequestException {
		
		TrackResponse result = null;
		
		TrackService service = null;
		
		try{
			// Favourites lists have no offline path; every failure reaches the caller as
			// ServerDataRequestException.
			service = new TrackService();
			
			result = service._GetFavList(offset, limit); 
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}		
	
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());			

		return result;
	}	
	
	public static TrackResponse GetFavListByGenre(int genreId, int offset, int limit) throws ServerDataRequestException {
		
		TrackResponse result = null;
		
		TrackService service = null;
		
		try{
			service = new TrackService();
			
			result = service._GetFavListByGenre(genreId, offset, limit); 
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}		
	
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());			

		return result;
	}	
	
	public static TrackResponse GetListByGenre(int genreId, int offset, int limit, OrderBy.OrderByEnum orderBy) throws ServerDataRequestException {
		
		TrackResponse result = null;
		
		TrackService service = null;
		
		try{
			service = new TrackService();
			
			result = service._GetListByGenre(genreId, offset, limit, orderBy); 
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}		
	
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());			

		return result;
	}		
	
	public static TrackResponse GetFavListByArtist(int artistId, int offset, int limit) throws ServerDataRequestException {
		
		TrackResponse result = null;
		
		TrackService service = null;
		
		try{
			service = new TrackService();
			
			result = service._GetFavListByArtist(artistId, offset, limit); 
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}		
	
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());			

		return result;
	}		
	
	public static TrackResponse GetFavListByAlbum(int albumId) throws ServerDataRequestException {
		
		TrackResponse result = null;
		
		TrackService service = null;
		
		try{
			service = new TrackService();
			
			result = service._GetFavListByAlbum(albumId); 
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}		
	
		if (!TextUtils.isEmpty(result.ErrorMessage()))
			throw new ServerDataRequestException(result.ErrorMessage(), result.ErrorType());			

		return result;
	}	
	
	public static String CreateShareUrl(long trackId, int expire) throws ServerDataRequestException {
		
		String result = null;
		
		TrackService service = null;
		
		try{
			// The key joins the user token, the track id and the expiry with '|'; for track 42 and
			// expiry 7 it reads "<token>|42|7".
			final String key = String.format("%s|%d|%d", Preferences.Current().Secured().UserToken(), trackId, expire);
			// The key's UTF-8 bytes go through Enc.share().encryptAsBase64, and only the result is
			// sent to the server.
			final String encKey = Enc.share().encryptAsBase64(key.getBytes("UTF-8"));
			
			service = new TrackService();
			
			result = service._CreateShareUrl(encKey); 
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
			throw new ServerDataRequestException(e.getMessage());
		} finally {
			if (service != null)
				service.dispose();
		}		
	
		if (!result.startsWith("http://"))
			throw new ServerDataRequestException(result);			

		return result;
	}		
	
	/**
	 * Clears three caches in turn, each step catching its own errors so a failure in one does not
	 * stop the next: the server cache, the local artwork cache and the local replay gain table.
	 */
	public static void ClearCache() {
		
		TrackService service = null;
		
		try{
			service = new TrackService();
			
			service._ClearCache(); 
			
		} catch (Throwable e) {
			Logger.Error.Write (e);
		} finally {
			if (service != null)
				service.dispose();
		}
		
		// clear local
		try {
			// The false argument is passed through to Service.clearArtworkCache as is.
			Service.clearArtworkCache(false);
		} catch (Throwable e) {
			Logger.Error.Write(e);
		}
		
		DB.Execute("TrackService:GetReplayGainDelete", new OnDbExecute<Object>(){
							@Override
							public Object run(SQLiteDatabase db) {
								try {
									// Null where and args delete every stored replay gain row.
									db.delete(DB.TABLE_REPLAYGAIN, null, null);
								} catch (Throwable e) {
									Logger.Error.Write(e);
								}
								
								return null;
							}
						});
			
	}
	
	/**
	 * Unlike the other wrappers, this one catches nothing: every exception from the constructor or
	 * the request reaches the caller unchanged, and only the disposal in finally is guaranteed.
	 */
	public static ServerTrackInfo GetServerTrackInfo(final long trackId) throws LoginException, Exception, WCFException, InvalidOperationInOfflineModeException {
		ServerTrackInfo result;
		
		TrackService service = null;
		try {
			service = new TrackService();
			
			result = service._GetServerTrackInfo(trackId);
		} finally {
			if (service != null)
				service.dispose();
		}
		
		return result;
	}

	/**
	 * Parameter holder passed through DB.Execute to the local query callbacks; each db method
	 * fills only the fields its query reads, and the genre query reuses ArtistId for its genre id.
	 */
	private static class TrackRequest {
		public OrderBy.OrderByEnum OrderBy;
		public String SearchText;
		public int AlbumId;
		public int ArtistId;
		public int Offset;
		public int Limit;
	}
}
