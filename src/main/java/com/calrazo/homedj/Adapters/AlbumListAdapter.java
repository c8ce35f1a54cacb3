/*
 * Supplies album rows to a list, filtered by artist and genre, by a genre group, or by search
 * text, depending on which constructor built it. GetCursor fetches one page through
 * Album.GetCursor with every filter at once and keeps the page's reported total in _count, which
 * OnGetCount then returns. OnGetLetters chooses where the letter index comes from: nothing for a
 * plain text search, the genre-group service when a group is set, otherwise the artist/genre
 * service. getNext copies the filters into a child adapter limited to one starting letter, and
 * OnBindRow inflates and binds each row through the hosting AlbumsActivity.
 */
package com.calrazo.homedj.Adapters;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.ui.AlbumsActivity;
import com.calrazo.homedj.ui.ListItem;
import com.calrazo.homedj.wcf.AlbumService;

public class AlbumListAdapter extends ListAdapterBase<Album> 
{
	private int _artistId;
	private Genre _genre;
	private GenreGroup _genreGroup;
	/**
	 * Total reported by the last cursor; zero until GetCursor has run.
	 */
	private int _count;
	
	public AlbumListAdapter(int sortId, int artistId, Genre genre)
	{
		super(sortId);
		_artistId = artistId;
		_genre = genre;
		
		// When an artist id is given without a genre, no title is set here, so the title stays as
		// super(sortId) left it.
		if(_genre == null && _artistId == 0)
		{
			set_Title("Albums");
		}
		else if(_genre != null)
		{
			set_Title(genre.Name());
		}
	}
	
	public AlbumListAdapter(int sortId, GenreGroup group)
	{
		super(sortId);
		_genreGroup = group;
		if(_genreGroup == null)
		{
			set_Title("Albums");
		}
		else
		{
			set_Title(_genreGroup.Name);
		}
	}
	
	public AlbumListAdapter(int sortId, String searchText) 
	{
		super(sortId, searchText);
	}
	
	public int get_ArtistId()
	{
		return _artistId;
	}
	
	public Genre get_Genre()
	{
		return _genre;
	}
	
	public int get_GenreId()
	{
		// Zero is sent in place of a genre id when no genre is set.
		return _genre != null ? _genre.id : 0;
	}
	
	public long get_GenreGroupId()
	{
		return _genreGroup != null ? _genreGroup.Id : 0;
	}
	
	public GenreGroup get_genreGroup()
	{
		return _genreGroup;
	}

	@Override
	public boolean isLetterFilterSupported() 
	{
		// Letter filtering is off while offline and during a free-text search; a search text that
		// begins "Start With:" is treated like a letter filter, so filtering stays on.
		return !WCFClient.IsOffline() && 
			(TextUtils.isEmpty(get_SearchText()) || get_SearchText().startsWith("Start With:"));
	}

	@Override
	public IAlphabetizedAdapter getNext(String startWith) 
	{
		// The search-text constructor sets no title, so the filters are copied field by field
		// afterwards, including the genre group that this constructor leaves null.
		AlbumListAdapter a = new AlbumListAdapter(get_OrderById(), get_SearchText());
		a._artistId = _artistId;
		a._genre = _genre;
		a._genreGroup = _genreGroup;
		a.set_StartsWith(startWith);
		a.set_Title(get_Title());
		a.set_IsChild();
		return a;
	}
	
	@Override
	public String get_Title2()
	{
		return String.format("%d ALBUMS", getTotalCount());
	}	

	@Override
	protected Cursor GetCursor(int offset, int limit, int orderById) throws ServerDataRequestException, Exception 
	{
		ArrayCursor cur = Album.GetCursor(offset, limit, get_SearchText(), orderById, 
			get_ArtistId(), get_GenreId(), get_GenreGroupId());
		// Cached so OnGetCount can report the total without another request.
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
				// When a genre group is set, only its id goes to the service; the artist and genre
				// ids are not sent.
				if (this.get_genreGroup() == null)
					list = AlbumService.GetLetters(this.get_ArtistId(), this.get_GenreId(), startsWith);
				else
					list = AlbumService.GetLettersByGenreGroup(this.get_GenreGroupId(), startsWith);
			}
			return list;
		} 
		catch (ServerDataRequestException e) 
		{
			// Service errors are logged, and null is returned instead of an empty response.
			Logger.Error.Write(e);
			return null;
		}
	}

	@Override
	protected View OnBindRow(LayoutInflater inflater, View row, Album item) 
	{
		// The inflater's context must be an AlbumsActivity, or this cast throws.
		AlbumsActivity a = (AlbumsActivity)inflater.getContext();
		int columns = a.getNumColumns();
		
		if(row == null)
		{
			ViewGroup g = a.getListItemWrapper(inflater);
			if(g != null)
			{
				// With a wrapper, the item layout is attached to it and inflate returns the
				// wrapper, which becomes the row.
				row = inflater.inflate(a.getListItemResourceId(), g, true);
			}
			else
			{
				row = inflater.inflate(a.getListItemResourceId(), null, false);
			}
		}
		
		ListItem li = ListItem.GetListItem(row);
		// Letters are shown only when the total exceeds one page, e.g. 120 albums with a page size
		// of 50.
		boolean showLetters = this.getTotalCount() > this.getPageSize();
		
		if(li != null && item != null)
		{
			try
			{
				li.Id = item.id;
				row.setTag(li);
				
				// Any failure while binding is swallowed, so the row is returned as it was
				// inflated or last bound.
				li.Bind(row, columns, item, true, this.get_StartsWith().length(), false, showLetters);
			}
			catch(Throwable t)
			{
			}
		}
		
		return row;
	}
}
