/*
 * List screen for imported playlists, which are type code 2, with its sort order stored through
 * OrderBy.
 */
package com.calrazo.homedj.ui.fragments;

import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.interfaces.IEntityListAdapter;

import java.util.Stack;

public class ImportedPlaylistsFragment extends PlaylistFragmentBase {
	/**
	 * A static stack shared by every instance, so adapters outlive any single fragment until
	 * clearAdapters disposes them all and empties it; any Throwable is swallowed.
	 */
	private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();
	
	public static void clearAdapters() {
		try {
			if(_adapters != null) {
				for(IEntityListAdapter a : _adapters) {
					a.dispose();
				}
				_adapters.clear();
			}
			
		} catch (Throwable e) {

		}
	}

	@Override
	protected Stack<IEntityListAdapter> Adapters() {
		return _adapters;
	}
	
	@Override
	protected int [] GetPlaylistTypes() {
		return new int [] {2};
	}

	@Override
	public int get_sortId() {
		return OrderBy.GetImportedListsSortId();
	}

	@Override
	public void set_sortId(int sortId) {
		OrderBy.SetImportedListsSortId(sortId);
	}

}
