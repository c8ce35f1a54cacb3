package com.calrazo.homedj.ui.fragments;

import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.ui.IListItemHolder;
import com.calrazo.homedjlib.R;

import java.util.Stack;

/**
 * Lists only playlists of type 0, with Rename and a conditional Delete in each item's popup menu.
 */
public class PlaylistsFragment extends PlaylistFragmentBase
{
	@Override
	protected int[] GetPlaylistTypes()
	{
		return new int[] { 0 };
	}

	@Override
	protected void OnCreateItemDrawerItems(IListItemHolder h)
	{
		super.OnCreateItemDrawerItems(h);

		if (isRenameSupported())
			h.AddPopupItem(4, "Rename", R.drawable.menu_rename, true, 0);

		if (isDeleteSupported())
		{
			Playlist p = (Playlist) h.Item();
			Playlist currentPL = GetNowPlayingQueue() != null ? GetNowPlayingQueue().Playlist() : null;
			// Delete stays in the menu but is disabled for the playlist the now-playing queue is
			// using. When there is no now-playing queue, no playlist counts as in use, as in the
			// recent-playlists variant.
			if (currentPL != null && currentPL.Id() == p.id)
				h.AddPopupItem(5, "Delete", R.drawable.menu_delete, false, 0);
			else
				h.AddPopupItem(5, "Delete", R.drawable.menu_delete, true, 0);
		}
	}

	@Override
	public int get_sortId()
	{
		return OrderBy.GetPlaylistSortId();
	}

	@Override
	public void set_sortId(int value)
	{
		OrderBy.SetPlaylistSortId(value);
	}

	/**
	 * Static, so the adapter stack outlives any one fragment instance and is shared by all of them
	 * until clearAdapters() runs.
	 */
	private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();

	@Override
	protected Stack<IEntityListAdapter> Adapters()
	{
		return _adapters;
	}

	/**
	 * Disposes every adapter, then empties the stack. Any failure, including one thrown by a
	 * dispose(), is swallowed, and adapters after the failing one are left undisposed.
	 */
	public static void clearAdapters()
	{
		try {
			if (_adapters != null)
			{
				for(IEntityListAdapter ad : _adapters)
					ad.dispose();
				_adapters.clear();
			}
		} catch (Throwable ignored) {
		}
	}
}
