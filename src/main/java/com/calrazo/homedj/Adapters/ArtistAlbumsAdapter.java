/*
 * Lists one artist's albums. When only an id was given, the first page loads the Artist record and
 * takes its name as the title. Each page comes from Album.GetList with the artist id, the
 * starting-letter filter and the sort, and the reported total is kept for OnGetCount. getNext
 * creates a child adapter for one starting letter, and while a letter is set the title shows that
 * letter. Rows are bound through the hosting ArtistAlbumsActivity.
 */
package com.calrazo.homedj.Adapters;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrazo.Logger;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.ui.ArtistAlbumsActivity;
import com.calrazo.homedj.ui.ListItem;
import com.calrazo.homedj.wcf.AlbumService;

public class ArtistAlbumsAdapter extends ListAdapterBase<Album> 
{	
	private int _artistId;
	private Artist _artist;
	private int _count;
	
	public ArtistAlbumsAdapter(Artist a, int sortId)
	{
		super(sortId);
		_artist = a;
		// The id is read right away, so this constructor needs a non-null artist.
		_artistId = a.ArtistId();
	}
	
	public ArtistAlbumsAdapter(int artistId, int sortId)
	{
		super(sortId);
		_artistId = artistId;
	}
	
	public Artist get_Artist()
	{
		return _artist;
	}
	
	@Override
	public boolean isLetterFilterSupported() 
	{
		// Always allowed here, unlike the album list, even offline.
		return true;
	}
	
	@Override
	public String get_Title2()
	{
		return String.format("%d ALBUMS", getTotalCount());
	}
	
	@Override
	public String get_Title()
	{
		// A child adapter limited to a letter uses that letter, e.g. "B", as its title.
		return !TextUtils.isEmpty(this.get_StartsWith()) ? this.get_StartsWith() : super.get_Title();
	}
	
	@Override
	protected View OnBindRow(LayoutInflater inflater, View row,	Album item) 
	{
		ArtistAlbumsActivity a = (ArtistAlbumsActivity)inflater.getContext();
		int columns = a.getNumColumns();
		
		if(row == null)
		{
			ViewGroup g = a.getListItemWrapper(inflater);
			if(g != null)
			{
				row = inflater.inflate(a.getListItemResourceId(), g, true);
			}
			else
			{
				row = inflater.inflate(a.getListItemResourceId(), null, false);
			}
		}
		
		ListItem li = ListItem.GetListItem(row);
		
		if(li != null && item != null)
		{
			try
			{
				li.Id = item.id;
				row.setTag(li);
				
				// Unlike the album list, fixed arguments are passed, so rows do not depend on the
				// letter filter or the total.
				li.Bind(row, columns, item, true, 0, true, false);
			}
			catch(Throwable t)
			{
			}
		}
		
		return row;
	}
	
	@Override
	public IAlphabetizedAdapter getNext(String startWith) 
	{
		// Only the id is carried over, so the child loads the Artist again in its first GetCursor;
		// the title is copied from get_Title, which already returns the letter when one is set.
		ArtistAlbumsAdapter a = new ArtistAlbumsAdapter(_artistId, get_OrderById());
		a._artistId = _artistId;
		a.set_StartsWith(startWith);
		a.set_Title(get_Title());
		a.set_IsChild();
		return a;
	}
	
	@Override
	protected Cursor GetCursor(int offset, int limit, int orderById)
			throws ServerDataRequestException, Exception 
	{
		if(_artist == null)
		{
			// Loads the artist for adapters built from an id only; the title switches to the
			// artist's name at that point.
			_artist = Artist.Get(_artistId);
			set_Title(_artist.Name());
		}
		
		// The result is cast to ArrayCursor so its Count can be read.
		ArrayCursor cur = (ArrayCursor)Album.GetList(_artist.ArtistId(), offset, limit, this.get_StartsWith(), orderById);
		_count = cur.Count;
		return cur;
	}

	@Override
	protected long OnGetCount() 
	{
		return _count;
	}

	@Override
	protected Album GetItem(Cursor cur) 
	{
		Album a = new Album();
    	Album.FillFromStandardCursor(a, cur);
    	
    	return a;
	}

	@Override
	protected long GetItemId(Album item) 
	{
		return item.AlbumId();
	}

	@Override
	protected LetterResponse OnGetLetters(String startsWith) 
	{
		try 
		{
			LetterResponse list = null;
			String s = this.get_SearchText();
			if (!TextUtils.isEmpty(s) && !s.startsWith("Start With:"))
				// no alpha paging filters when using text search
			{
				list = new LetterResponse();
			} 
			else
			{
				// Genre id 0 is sent, so the letters cover all of this artist's albums.
				list = AlbumService.GetLetters(this._artistId, 0, startsWith);
			}
			return list;
		} 
		catch (ServerDataRequestException e) 
		{
			Logger.Error.Write(e);
			return null;
		}
	}
}
