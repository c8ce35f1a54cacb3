/*
 * Holds one genre with its artist, album and track counts, and builds ArrayCursor rows of genres
 * for lists. The static GetCursor methods pick a GenreService request, copy the response's count
 * into the cursor, then add one row per genre in the order of their selection columns. The
 * instance methods expose selection state through ISelectable.
 */
package com.calrazo.homedj.Model;

import android.database.Cursor;

import com.calrazo.Logger;
import com.calrazo.homedj.Adapters.ArrayCursor;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.interfaces.ISelectable;
import com.calrazo.homedj.wcf.GenreService;

public class Genre implements ISelectable 
{
	private boolean _isSelected;
	public int id;
	public String n;
	public int ac;
	public int alc;
	public int sc;

	public int GenreId() { return id; }
	public String Name() { return n; }
	public int Artists() { return ac; }
	public int Albums() { return alc; }
	public int Tracks() { return sc; }
	
	/**
	 * Search text takes priority over trackId; trackId is used only when positive, and with
	 * neither set the full ordered list is fetched.
	 */
	public static Cursor GetCursor(String searchText, long trackId, int orderId) throws ServerDataRequestException, Exception
	{
		if( Logger.V.IsEnabled )
		{
			Logger.V.Write("Genre:GetCursor",
					           String.format("SearchText: %s, TrackId: %d, OrderId: %d", searchText, trackId, orderId));
		}

		String[] selection = new String[]
                  {
                     "_id",
                     "genre_name",
                     "artist_count",
                     "album_count",
                     "track_count"
                  };

		ArrayCursor cur = new ArrayCursor(selection);
		
		GenreResponse response;
		
		if( searchText != null && searchText.length() > 0 )
		{
			// A "Start With:" prefix is stripped and forces a match from the start of the name.
			boolean startsWith = searchText.startsWith("Start With:");
			if( startsWith )
				searchText = searchText.replace("Start With:", "");

			// Text longer than three characters without the prefix matches anywhere, e.g. "rock"
			// becomes "%ROCK%". Shorter or prefixed text matches from the start, e.g. "pop"
			// becomes "POP%".
			if( searchText.length() > 3 && startsWith == false )
				response = GenreService.Search("%" + searchText.toUpperCase() + "%", OrderBy.GetValue(orderId));
			else
				response = GenreService.Search(searchText.toUpperCase() + "%", OrderBy.GetValue(orderId));
			
		}
		else if(trackId > 0) {
			response = GenreService.GetListByTrackId(trackId, OrderBy.GetValue(orderId));
		}
		else
		{
			response = GenreService.GetList(OrderBy.GetValue(orderId));
		}
	
		cur.Count = response.Count();
		
		for (Genre item : response.Value())
		{
			cur.addRow(new Object[] {
					item.GenreId(),
					item.Name(),
					item.Artists(),
					item.Albums(),
					item.Tracks()
			});
		}

		return cur;
	}

	/**
	 * Searches with the uppercased name as given, adding no wildcards, in alphabetical order; a
	 * null name throws before any request is made.
	 */
	public static Cursor GetCursor(String genreName) throws ServerDataRequestException, Exception
	{
		if( Logger.V.IsEnabled )
		{
			Logger.V.Write("Genre:GetCursor",
					           String.format("SearchText: %s", genreName));
		}

		String[] selection = new String[]
                  {
                     "_id",
                     "genre_name",
                     "artist_count",
                     "album_count",
                     "track_count"
                  };

		ArrayCursor cur = new ArrayCursor(selection);
		
		GenreResponse response;
		
		response = GenreService.Search(genreName.toUpperCase(), OrderBy.OrderByEnum.ALPHABETICAL);
	
		cur.Count = response.Count();
		
		for (Genre item : response.Value())
		{
			cur.addRow(new Object[] {
					item.GenreId(),
					item.Name(),
					item.Artists(),
					item.Albums(),
					item.Tracks()
			});
		}

		return cur;
	}

	@Override
	public int getType()
	{
		// Type code reported through ISelectable; FolderItem reports 4.
		return 8;
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public boolean get_isSelected() {
		return this._isSelected;
	}

	@Override
	public void set_isSelected(boolean _isSelected) {
		this._isSelected = _isSelected;
	}

	public static Genre get(int genreId) throws ServerDataRequestException {
		return GenreService.Get(genreId);
	}
}
