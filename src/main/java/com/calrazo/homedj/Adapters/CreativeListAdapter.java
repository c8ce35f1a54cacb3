/*
 * Lists artwork entries for an artist, or for one album of that artist, fetched from the web API
 * and wrapped in an in-memory cursor. GetCursor picks the artist or album query from the current
 * names and turns the response into rows. GetItem reads those rows back into CreativeInfo objects
 * by column position, and OnBindRow hands each one to a ListItem holder. Letter filtering and
 * moving on to a next adapter are not offered.
 */
package com.calrazo.homedj.Adapters;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.calrazo.Logger;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.CreativeInfo;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.api.WebApiCreative;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.ui.ListItem;
import com.calrazo.homedjlib.R;

public class CreativeListAdapter extends ListAdapterBase<CreativeInfo> {

	/**
	 * Each name is stored twice: the current names drive queries and titles, while the applyTo
	 * copies keep the constructor values, since the setters change only the current artist and
	 * album.
	 */
	public CreativeListAdapter (String artist, String album, String song) {
		super(0);
		_artistName = artist;
		_albumName = album;
		_songTitle = song;
		_applyToArtist = artist;
		_applyToAlbum = album;
		_applyToSong = song;
	}
	
	public void set_artistName(String artistName) {
		this._artistName = artistName;
	}

	public void set_albumName(String albumName) {
		this._albumName = albumName;
	}
	
	public String get_artistName() {
		return _artistName;
	}

	public String get_albumName() {
		return _albumName;
	}

	public String get_applyToArtist() {
		return _applyToArtist;
	}

	public String get_applyToAlbum() {
		return _applyToAlbum;
	}

	public String get_applyToSong() {
		return _applyToSong;
	}

	private String _artistName;
	private String _albumName;
	private String _songTitle;
	private String _applyToArtist;
	private String _applyToAlbum;
	private String _applyToSong;
	
	public boolean isLetterFilterSupported() {
		return false;
	}
	
	public IAlphabetizedAdapter getNext(String startWith) {
		return null;
	}

	@Override
	public String get_Title2() {
		// With an album set the subtitle reads album then artist, e.g. album "Live" and artist
		// "Band" give "Live - Band"; otherwise only the artist is shown.
		if (!TextUtils.isEmpty(_albumName)) {
			return _albumName + " - " + _artistName;
		}
		return _artistName;
	};
	
	@Override
	public String get_Title() {
		return "Artwork List";
	}

	@Override
	protected View OnBindRow(LayoutInflater inflater, View row, CreativeInfo item) {
		if (row == null) {
			row = inflater.inflate(R.layout.grid_item_creative, null, false);
		}
		ListItem viewHolder = ListItem.GetListItem(row);
		if (viewHolder != null && item != null) {
			// Any failure while binding is ignored, so the row is still returned to the list even
			// if it was not filled.
			try {
				viewHolder.Id = item._id;
				row.setTag(viewHolder);

				viewHolder.Bind(row, item);
			}
			catch (Throwable t) { }
		}
		return row;
	}

	@Override
	protected Cursor GetCursor(int offset, int limit, int sortId)
			throws ServerDataRequestException, Exception {
    	String[] SELECTION = new String[] {
				"_id",			//0
    			"creative_id",	//1
				"type_id",		//2
				"width_v",		//3
				"height_v",		//4
			};
		ArrayCursor cur = new ArrayCursor(SELECTION);
		
    	CreativeInfo[] response;
    	try {
    		// An empty or null album name selects the artist-wide query; a failed request is
    		// logged and treated as an empty result.
    		if (TextUtils.isEmpty(_albumName)) {
    			response = WebApiCreative.getListByArtist(_artistName);
    		}
    		else {
    			response = WebApiCreative.getListByAlbum(_artistName, _albumName);
    		}
    	} catch (Throwable ex) {
    		Logger.Error.Write(ex);
    		response = new CreativeInfo[0];
    	}
		
		cur.Count = response.length;
		// Row ids are positions counted from 1, not the server's creative id: three results get
		// _id 1, 2 and 3, which GetItem and GetItemId then use.
		int id = 0;
		for (CreativeInfo i : response) {
			id++;
			// Values are added in SELECTION order, which the column indexes in GetItem assume.
			cur.addRow(new Object[]{
					//0
					id, 
					//1
					i.Id, 
					//2
					i.Type,
					//3
					i.Width,
					//4
					i.Height,
					} );
		}
		return cur;	
	}

	@Override
	protected long OnGetCount() {
		return _count;
	}

	@Override
	protected CreativeInfo GetItem(Cursor cur) {
		CreativeInfo o = new CreativeInfo();
		o._id = cur.getLong(0);
		o.Id = cur.getString(1);
		o.Type = cur.getInt(2);
		o.Width = cur.getInt(3);
		o.Height = cur.getInt(4);
		return o;
	}

	@Override
	protected long GetItemId(CreativeInfo item) {
		return item._id;
	}

	@Override
	protected LetterResponse OnGetLetters(String letter) {
		return null;
	}
}
