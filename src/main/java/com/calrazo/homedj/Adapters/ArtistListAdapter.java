/*
 * Feeds artist rows to a list from one of four sources, chosen by constructor: artists similar to
 * a given artist, a genre, a genre group, or a search text. GetCursor pages through
 * Artist.GetCursor with the genre, group and search filters. The exception is similar-artist mode,
 * where one result is fetched and pagination is turned off. OnGetLetters fetches the letter index
 * for the active filter, and getNext creates a child adapter limited to one starting letter.
 * GetItem reads artists by fixed column position, so it depends on the cursor's column order.
 */
package com.calrazo.homedj.Adapters;

import android.database.Cursor;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.ui.ArtistsActivity;
import com.calrazo.homedj.ui.ListItem;
import com.calrazo.homedj.wcf.ArtistService;

public class ArtistListAdapter extends ListAdapterBase<Artist> 
{
	private int _count;
	private Genre _genre;
	private GenreGroup _genreGroup;
	private Artist _similarArtist;
	public Parcelable State;
	
	public int get_GenreId()
	{
		return _genre == null ? 0 : _genre.id;
	}
	
	public Genre get_Genre()
	{
		return _genre;
	}
	
	public GenreGroup get_GenreGroup()
	{
		return _genreGroup;
	}
	
	public Artist similarArtist()
	{
		return _similarArtist;
	}
	
	public ArtistListAdapter(Artist similarArtist)
	{
		// Similar-artist mode is always alphabetical and needs a non-null artist for its title.
		super(OrderBy.ALPHABETICAL);
		_similarArtist = similarArtist;
		set_Title("Similar to " + similarArtist.Name());
	}
	
	public ArtistListAdapter(int sortId, Genre genre)
	{
		super(sortId);
		_genre = genre;
		if(_genre != null && !TextUtils.isEmpty(_genre.Name()))
		{
			set_Title(_genre.Name());
		}
		else
		{
			set_Title("Artists");
		}
	}
	
	public ArtistListAdapter(int sortId, GenreGroup genreGroup) 
	{
		super(sortId);
		_genreGroup = genreGroup;
		if(_genreGroup != null && !TextUtils.isEmpty(_genreGroup.Name))
		{
			set_Title(_genreGroup.Name);
		}
		else
		{
			set_Title("Artists");
		}
	}
	
	public ArtistListAdapter(int sortId, String searchText)
	{
		super(sortId, searchText);
	}
	
	@Override
	public String get_Title2()
	{
		// The noun follows the album-artist preference, e.g. "42 ALBUM ARTISTS".
		return String.format("%d %s", getTotalCount(), 
			Preferences.Current().ViewAlbumArtistOnly()
			 	? "ALBUM ARTISTS"
			 	: "ARTISTS");		
	}
	
	@Override
	public boolean isLetterFilterSupported() 
	{
		// Same rule as the album list, and also off in similar-artist mode, whose results are not
		// paged.
		return  !WCFClient.IsOffline() && 
			(TextUtils.isEmpty(get_SearchText()) || get_SearchText().startsWith("Start With:")) && 
			similarArtist() == null;
	}
	
	@Override
	public IAlphabetizedAdapter getNext(String startWith) 
	{
		// The similar artist is not copied, so a child always takes the filtered GetCursor path.
		ArtistListAdapter a = new ArtistListAdapter(get_OrderById(), get_SearchText());
		a._genre = _genre;
		a._genreGroup = _genreGroup;
		a.set_Title(get_Title());
		a.set_StartsWith(startWith);
		a.set_IsChild();
		return a;
	}

	@Override
	protected Cursor GetCursor(int offset, int limit, int orderById) 
		throws ServerDataRequestException, Exception, InvalidOperationInOfflineModeException 
	{	
		ArrayCursor cur = null;
		
		if(_similarArtist != null)
		{
			try 
			{
				cur = Artist.GetSimilarCursor(_similarArtist.Name());
				_count = cur.Count;
				// The similar list arrives in one request, so paging is switched off for this
				// adapter.
				disablePagination();
			} 
			catch (InvalidOperationInOfflineModeException e) 
			{
				// Offline, login and service errors are rewrapped as a plain Exception that keeps
				// the message and the cause.
				throw new Exception(e.getMessage(), e);
			} 
			catch (LoginException e)
			{
				throw new Exception(e.getMessage(), e);
			}
			catch (WCFException e)
			{
				throw new Exception(e.getMessage(), e);
			}
		}
		else
		{
			// Zero is sent for the genre and the group when none is set.
			cur = Artist.GetCursor(
					get_SearchText(), 
					_genre != null ? _genre.id : 0, 
					_genreGroup != null ? _genreGroup.Id : 0, 
					orderById, offset, limit);
			
			_count = cur.Count;
		}
		
		return cur;
	}
	
	@Override
	protected LetterResponse OnGetLetters(String startsWith) 
	{
		try 
		{
			LetterResponse list = null;
			String s = this.get_SearchText();
			// Unlike the album adapters, a genre group is checked before the search text, so a
			// group gets its letters even during a text search.
			if(get_GenreGroup() != null)
			{
				list = ArtistService.GetLettersByGenreGroup(get_GenreGroup().Id, startsWith);
			}
			else if (!TextUtils.isEmpty(s) && !s.startsWith("Start With:"))
			{
				// no alpha paging filters when using text search
				list = new LetterResponse();
			} 
			else
			{	
				list = ArtistService.GetLetters(
					_genre != null ? _genre.id : 0, 
					startsWith);
			}
			return list;
		} 
		catch (ServerDataRequestException e) 
		{
			// Service errors are logged, and null is returned.
			Logger.Error.Write(e);
			return null;
		}
	}

	@Override
	protected long OnGetCount()
	{
		return _count;
	}

	@Override
	protected Artist GetItem(Cursor cur) 
	{
		Artist artist = new Artist();
		// Columns are read by position, 0 to 8, so the cursor must supply them in exactly this
		// order.
		artist.id = cur.getInt(0);
		artist.n = cur.getString(1);
		artist.ac = cur.getInt(2);
		artist.sc = cur.getInt(3);
		artist.g = cur.getString(4);
		artist.d = cur.getInt(5);
		artist.aid = cur.getInt(6);
		artist.an = cur.getString(7);
		artist.ah = cur.getLong(8);
		
		return artist;
	}

	@Override
	protected long GetItemId(Artist item) 
	{
		return item.ArtistId();
	}	
	
	@Override
	protected View OnBindRow(LayoutInflater inflater, View row, Artist artist) 
	{
		ArtistsActivity a = (ArtistsActivity)inflater.getContext();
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
		// Binding is skipped when the recycled row already shows this artist.
		if(li.Id != artist.ArtistId())
		{
			li.Id = artist.ArtistId();
			row.setTag(li);
			
			li.Bind(row, artist, true, this.get_StartsWith().length(), true);	
		}
		
		return row;		
	}
}
