/*
 * Lists playlists of the given types, filtered by the search text and sorted by the order id,
 * turning each cursor row into a Playlist.
 */
package com.calrazo.homedj.Adapters;

import android.database.Cursor;

import com.calrazo.ArrayUtility;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.Playlist;

public abstract class PlaylistListAdapter extends ListAdapterBase<Playlist>
{
	private int[] _types;
	private int _count;

	public PlaylistListAdapter(int[] types, int orderById)
	{
		super(orderById);
		_types = types;
	}

	public int[] get_Types(){
		return _types;
	}

	@Override
	public int getPageSize() {
		// Only type lists containing 2 are paged; otherwise one page holds everything, and
		// LoadNextPage then computes page 1, which exceeds _count / 1000000 = 0 for any smaller
		// list, so only page 0 is ever loaded.
		if(ArrayUtility.contains(_types, 2)) {
			return super.getPageSize();
		}
		return 1000000;
	}

	@Override
	protected Cursor GetCursor(int offset, int pageSize, int orderBy)
			throws ServerDataRequestException, Exception {


		Cursor cur;

		if(ArrayUtility.contains(_types, 2)) {
			ArrayCursor acur = (ArrayCursor)Playlist.GetCursor(_types, offset, pageSize, get_SearchText(), orderBy);
			cur = acur;
			_count= acur.Count;
		}
		else {
			// Fetches from offset 0 whatever offset is requested, matching the single-page size.
			cur = Playlist.GetCursor(_types, 0, 1000000, get_SearchText(), orderBy);
			_count = cur.getCount();
		}

		return cur;
	}

	@Override
	protected long OnGetCount() {
		return _count;
	}

	@Override
	protected Playlist GetItem(Cursor cur) {

		Playlist item = new Playlist();
		Playlist.FillFromStandardCursor(item, cur);

		return item;
	}

	@Override
	protected long GetItemId(Playlist item) {
		try {
			// An id that cannot be read gives 0.
			return item.Id();
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	protected LetterResponse OnGetLetters(String startsWith) { return null; }

}
