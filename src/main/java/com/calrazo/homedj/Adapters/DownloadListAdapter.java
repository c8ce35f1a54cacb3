/*
 * Abstract base for the download list: rows come from Track.GetDownloadListCursor for the
 * requested page, and each row is mapped back into a Track by column position, with no favorite or
 * letter support.
 */
package com.calrazo.homedj.Adapters;

import android.database.Cursor;

import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.Track;

public abstract class DownloadListAdapter extends ListAdapterBase<Track> {
	private int _count;

	public DownloadListAdapter (String title) {
		super(0);
		set_Title(title);
	}

	@Override
	public boolean IsFavorite() {
		return false;
	}
	
	@Override
	public String FavoriteType() {
		return "";
	}

	@Override
	public long FavoriteId() {
		return 0;
	}

	@Override
	protected Cursor GetCursor(int offset, int limit, int sortId)
			throws ServerDataRequestException {
		ArrayCursor cur = Track.GetDownloadListCursor(offset, limit);
    	// The cursor's Count is cached because OnGetCount reports it, so the count is only
    	// meaningful after a cursor has been fetched.
    	_count = cur.Count;
		return cur;	
	}

	@Override
	protected long OnGetCount() {
		return _count;
	}

	@Override
	protected Track GetItem(Cursor cur) {
		Track o = new Track();
		o.id = cur.getLong(0);
		o.n = cur.getString(1);
		o.an = cur.getString(2);
		o.ah = cur.getLong(3);
		o.pn = cur.getString(4);
		return o;
	}

	@Override
	protected long GetItemId(Track item) {
		return item.id;
	}

	@Override
	protected LetterResponse OnGetLetters(String letter) {
		return null;
	}
}
