/*
 * Lists playlists of types 10, 11, 0 and 1 in a fixed recently-played order, with the sort button
 * hidden and sort changes ignored. It adds Rename and Delete entries to each item's popup menu
 * when the base class allows them. Its adapters live in a static stack shared by every instance,
 * which clearAdapters disposes and empties.
 */
package com.calrazo.homedj.ui.fragments;

import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.ui.HeaderView;
import com.calrazo.homedj.ui.IListItemHolder;
import com.calrazo.homedjlib.R;

import java.util.Stack;

public class RecentPlaylistsFragment extends PlaylistFragmentBase
{

	@Override
	public void OnInitialized(HeaderView header)
	{
		super.OnInitialized(header);
		header.setSortButtonVisibility(false);
	}

	@Override
	protected int[] GetPlaylistTypes()
	{
		return new int[] { 10, 11, 0, 1 };
	}

	@Override
	public int[] SortIdList()
	{
		// With an empty sort list and a no-op setter, get_sortId always reports RECENTLY_PLAYED.
		return new int[]{};
	}

	@Override
	public int get_sortId()
	{
		return OrderBy.RECENTLY_PLAYED;
	}

	@Override
	public void set_sortId(int value) { }

	@Override
	protected void OnCreateItemDrawerItems(IListItemHolder h)
	{
		super.OnCreateItemDrawerItems(h);

		Playlist p = (Playlist) h.Item();
		// Rename is offered only for playlists of type 0 or 1, even though the list also holds
		// types 10 and 11.
		if (isRenameSupported() && (p.Type() == 0 || p.Type() == 1))
			h.AddPopupItem(4, "Rename", R.drawable.menu_rename, true, 0);

		if (isDeleteSupported())
		{
			Playlist currentPL = null;
			if (GetNowPlayingQueue() != null)
				currentPL = GetNowPlayingQueue().Playlist();
			// Delete is added only when a now-playing queue exists, it has a playlist, and that
			// playlist's Id differs from this item's id. Without a queue or playlist, no Delete
			// entry appears at all.
			if (currentPL != null && currentPL.Id() != p.id)
				h.AddPopupItem(5, "Delete", R.drawable.menu_delete, true, 0);
		}
	}

	private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();

	@Override
	protected Stack<IEntityListAdapter> Adapters()
	{
		return _adapters;
	}

	public static void clearAdapters()
	{
		try {
			if (_adapters != null)
			{
				for(IEntityListAdapter ad : _adapters)
					ad.dispose();
				// Clearing after disposal leaves the shared stack empty for the next instance; any
				// Throwable from dispose is swallowed, and the stack is then left uncleared.
				_adapters.clear();
			}
		} catch (Throwable ignored) {
		}
	}
}
