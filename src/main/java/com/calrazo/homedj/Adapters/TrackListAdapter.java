/*
 * Supplies pages of tracks to a list, scoped by its constructor to all or favorite songs, a
 * recent-days window, a search text, or one genre, genre group, artist or album. Scoped
 * constructors record an id and a lowercase type string. GetCursor passes these to Track.GetCursor
 * with the search text, order, favorite flag and cutoff days, and OnGetLetters turns the type into
 * a numeric code for the letter index. The total count is cached from each ArrayCursor fetched. In
 * recent-days mode Sort changes the day window and resets paging instead of reordering, and
 * getNext builds child adapters that keep the scope and add a starting letter.
 */
package com.calrazo.homedj.Adapters;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.homedjlib.R;

public class TrackListAdapter extends ListAdapterBase<Track> {
	/**
	 * Id and type of the scoping item; a null type means the list is unscoped, which makes
	 * IsFavorite return false.
	 */
	private long _favoriteId = 0;
	private String _favoriteType = null;
	private boolean _favOnly;
	private Album _album;
	private Artist _artist;
	private Genre _genre;
	private GenreGroup _genreGroup;
	/**
	 * Sort and isLetterFilterSupported treat a value above zero as the recent-days mode; GetCursor
	 * only forwards it.
	 */
	private int _cutoffDays;
	
	public TrackListAdapter(int orderById, boolean favOnly)
	{
		super(orderById);
		_favOnly = favOnly;
		set_Title((_favOnly ? "Favorite " : "") + "Songs");
	}
	
	/**
	 * Recent-days listing; only RECENTLY_ADDED and RECENTLY_PLAYED get a title here, so any other
	 * order id leaves the title unset by this constructor.
	 */
	public TrackListAdapter(int orderById, int cutoffDays)
	{
		super(orderById);
		_cutoffDays = cutoffDays;
		if (orderById == OrderBy.RECENTLY_ADDED)
		{
			set_Title("Recently added songs");
		}
		else  if (orderById == OrderBy.RECENTLY_PLAYED)
		{
			set_Title("Recently played songs");
		}
		
	}
	
	public TrackListAdapter(int orderById, String searchText)
	{
		super(orderById, searchText);
		set_Title("Songs");
	}
	
	public TrackListAdapter(int orderById, Genre genre) {
		super(orderById);
		_favoriteId = genre.id;
		_favoriteType = "genre";
		_genre = genre;
		if (_genre != null)
			set_Title(_genre.Name());
		else
			set_Title("Songs");
	}
	
	public TrackListAdapter(int orderById, GenreGroup genreGroup) {
		super(orderById);
		_favoriteId = genreGroup.Id;
		_favoriteType = "genregroup";
		_genreGroup = genreGroup;
		if (_genreGroup != null)
			set_Title(_genreGroup.Name);
		else
			set_Title("Songs");
	}
	
	public TrackListAdapter(int orderById, Artist artist) {
		super(orderById);
		_favoriteId = artist.id;
		_favoriteType ="artist";
		_artist = artist;
		if (_artist != null)
			set_Title(_artist.Name());
		else
			set_Title("Songs");
	}
	
	public TrackListAdapter(int orderById, Album album) {
		super(orderById);
		_favoriteId = album.id;
		_favoriteType = "album";
		_album = album; 
		if (_album != null)
			set_Title(_album.Name());
		else
			set_Title("Songs");
	}
	
	
	
	@Override
	public String get_Title2() 
	{
		// Example: a total count of 42 gives "42 SONGS".
		return String.format("%d SONGS", getTotalCount());
	}
	
	
	public int get_CutoffDays()
	{
		return _cutoffDays;
	}

	public Album get_Album() {
		return _album;
	}

	public Artist get_Artist() {
		return _artist;
	}

	public Genre get_Genre() {
		return _genre;
	}

	@Override
	public boolean IsFavorite() { return _favoriteType != null; }
	@Override
	public String FavoriteType() { return _favoriteType; }
	
	@Override
	public boolean isLetterFilterSupported() 
	{
		// Letter jumping is offered only outside recent-days mode, while online, and when there is
		// no search text or the text is a "Start With:" prefix search; OnGetLetters repeats the
		// same search test.
		return (_cutoffDays <= 0)
				&&
			   !WCFClient.IsOffline() && 
			   (
			   TextUtils.isEmpty(get_SearchText()) ||
			   get_SearchText().startsWith("Start With:"));
	}

	@Override
	public long FavoriteId() { return _favoriteId; }

	@Override
	protected Cursor GetCursor(int startAt, int pageSize, int orderBy) throws ServerDataRequestException 
	{
		Cursor cur = Track.GetCursor(startAt, pageSize, _favoriteId, _favoriteType, get_SearchText(), orderBy, _favOnly, _cutoffDays);
		// Only an ArrayCursor carries a total, so any other cursor leaves the count from the
		// previous fetch in place, and OnGetCount reports that cached value.
		if (cur instanceof ArrayCursor)
		{
			_count = ((ArrayCursor)cur).Count;
		}

		return cur;
	}

	@Override
	protected long OnGetCount() {
		return _count;
	}

	@Override
	protected Track GetItem(Cursor cur) {
		Track track = new Track();
		Track.FillFromViewRow(track, cur);
		return track;
	}

	@Override
	protected long GetItemId(Track item) {
		return item.id;
	}
	
	public GenreGroup get_GenreGroup() {
		return _genreGroup;
	}
	
	/**
	 * Used only by getNext to build child adapters.
	 */
	private TrackListAdapter()
	{
		
	}


	
	public boolean isFavOnly() { return _favOnly; }


	@Override
	protected LetterResponse OnGetLetters(String startingWith) {
		LetterResponse response = null;
		try 
		{
			String searchTerm = get_SearchText();
			if (TextUtils.isEmpty(searchTerm) || searchTerm.startsWith("Start With:"))
			{
				// Maps the scope type case-insensitively to a numeric code, so "genregroup" gives
				// 10 and "artist" gives 1; an empty or unrecognized type stays 0.
				int type = 0;
				if (TextUtils.isEmpty(_favoriteType))
					type = 0;
				else if (_favoriteType.equalsIgnoreCase("ARTIST"))
					type = 1;
				else if (_favoriteType.equalsIgnoreCase("ALBUM"))
					type = 2;
				else if (_favoriteType.equalsIgnoreCase("GENRE"))
					type = 3;
				else if (_favoriteType.equalsIgnoreCase("FOLDER"))
					type = 4;
				else if (_favoriteType.equalsIgnoreCase("GENREGROUP"))
					type = 10;
				
				response = TrackService.GetLetters(startingWith, type, _favoriteId, _favOnly);
			}
			else
			{
				// A free-text search gets an empty letter set without a server call.
				response = new LetterResponse();				
			}
		} 
		catch (ServerDataRequestException e) 
		{
			// On a failed request the error is logged and null is returned.
			Logger.Error.Write(e);
		}
		
		return response;
	}
	
	
	@Override
	protected View OnBindRow(LayoutInflater inflater, View row, Track track) {
		// The inflater's context must be a TracksActivity or the cast throws; the length of the
		// current starting-letters prefix is passed along to the activity.
		TracksActivity context = (TracksActivity)inflater.getContext();
		return context.onBindRowImpl(inflater, row, track, get_StartsWith().length());
	}

	@Override
	public IAlphabetizedAdapter getNext(String item) {
		// Builds a child adapter for the chosen letter that keeps scope, title, genre and genre
		// group; _favOnly, _cutoffDays, _album and _artist are not copied and keep their field
		// defaults.
		TrackListAdapter adapter = new TrackListAdapter();
		adapter._favoriteId = _favoriteId;
		adapter._favoriteType = _favoriteType;
		adapter.set_Title(get_Title());
		adapter.set_StartsWith(item);
		adapter.set_IsChild();
		adapter._genre = _genre;
		adapter._genreGroup = _genreGroup;
		return adapter;
	}

	
	
	/* (non-Javadoc)
	 * @see com.calrazo.homedj.Adapters.ListAdapterBase#Sort(int)
	 */
	@Override
	public void Sort(int orderById) {
		// In recent-days mode the menu id picks a new day window instead of a sort order.
		if (_cutoffDays > 0)
		{
			// Paging state is reset so the next load starts again from the first page with the new
			// window.
			_count = 0;
			if (_adapterItems != null)
			{
				_adapterItems.clear();
			}
			
			_adapterItems = null;
			_loadingPage = 0;
			_pastPageLoaded = -1;
			// An id other than these six leaves the window unchanged, but paging is still reset
			// and the value is saved again.
			if (orderById == R.id._cutoff_1_day)
			{
				_cutoffDays = 1;
			}
			else if (orderById == R.id._cutoff_3_day)
			{
				_cutoffDays = 3;
			}
			else if (orderById == R.id._cutoff_7_day)
			{
				_cutoffDays = 7;
			}
			else if (orderById == R.id._cutoff_10_day)
			{
				_cutoffDays = 10;
			}
			else if (orderById == R.id._cutoff_14_day)
			{
				_cutoffDays = 14;
			}
			else if (orderById == R.id._cutoff_30_day)
			{
				_cutoffDays = 30;
			}

			// Saves the window under the preference for whichever recent listing this adapter
			// shows.
			if (get_OrderById() == OrderBy.RECENTLY_ADDED)
			{
				Preferences.Current().RecentlyAddedCutoffDays(_cutoffDays);
			}
			else if (get_OrderById() == OrderBy.RECENTLY_PLAYED)
			{
				Preferences.Current().RecentlyPlayedCutoffDays(_cutoffDays);
			}
			
			notifyDataSetChanged();
		}
		else
		{
			super.Sort(orderById);
		}
	}

	
}
