/*
 * Loads the items of one playlist, chosen by id, type and temp flag, through
 * PlaylistItem.GetCursor and turns each row into a PlaylistItem. The list is paged only when type
 * is 2; otherwise the first cursor is taken as the full list.
 */
package com.calrazo.homedj.Adapters;

import android.database.Cursor;

import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.PlaylistItem;

public abstract class PlaylistItemListAdapter extends ListAdapterBase<PlaylistItem>
{
	/**
	 * Separate from the base class's _count; GetCursor sets it and OnGetCount reports it, which
	 * works because load calls GetCursor first.
	 */
	private int _count;
	private int _type;
	private long _id;
	private boolean _isTemp;

	public PlaylistItemListAdapter(long id, String name, int type, boolean temp)
	{
		super(0);
		set_Title(name);
		_type = type;
		_id = id;
		_isTemp = temp;
	}

	@Override
	public boolean isLetterFilterSupported() {return false;}

	@Override
	protected Cursor GetCursor(int offset, int pageSize, int orderBy)
			throws ServerDataRequestException, Exception {
		
		
		Cursor cur;
		
		if (_type == 2) {
			ArrayCursor acur = (ArrayCursor)PlaylistItem.GetCursor(_id, _type, offset, pageSize, _isTemp);
			cur = acur;
			_count= acur.Count;
		}
		else {
			cur = PlaylistItem.GetCursor(_id, _type,offset, pageSize, _isTemp);
			_count = cur.getCount();
		}
	
		return cur;
	}

	@Override
	protected long OnGetCount() {
		// -1 tells load that no total exists, so the row count of the first cursor becomes the
		// total and paging stops.
		return _type == 2 ? _count : -1;
	}

	@Override
	protected PlaylistItem GetItem(Cursor cur) {
		
		PlaylistItem item = new PlaylistItem();
		PlaylistItem.FillFromStandardCursor(_id, item, cur);
		
		return item;
	}

	@Override
	protected long GetItemId(PlaylistItem item) {
		return item.PlaylistItemId;
	}

	@Override
	protected LetterResponse OnGetLetters(String startsWith) { return null; }
}
