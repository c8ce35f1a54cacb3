/*
 * Lists mixes as a playlist fragment, keeping its adapter stack in a static field so every
 * instance shares one navigation history. The sort id is read from and written to OrderBy's mixes
 * setting. The item drawer adds Rename and Delete entries when the base class reports them
 * supported.
 */
package com.calrazo.homedj.ui.fragments;

import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.ui.IListItemHolder;
import com.calrazo.homedjlib.R;

import java.util.Stack;

public class MixesFragment extends PlaylistFragmentBase {

	/*****************************
     * Private Declaration
     *****************************/
    private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();
	
	
	/*****************************
     * Constructor
     *****************************/
   public MixesFragment() {
	   super();
	}

	public static void clearAdapters() {
		try {
			if (_adapters != null)
			{
				for(IEntityListAdapter a : _adapters)
					a.dispose();
				
				_adapters.clear();
			}
		}
		catch(Throwable ex) 
		{ 
		}
	}
	
	@Override
	protected Stack<IEntityListAdapter> Adapters() {
		return _adapters;
	}

	@Override
	protected int[] GetPlaylistTypes() {
		return new int[]{ 1 };
	}
	
	public int get_sortId() { return OrderBy.GetMixesSortId(); }
	public void set_sortId(int value) { OrderBy.SetMixesSortId(value);}

	@Override
	protected void OnCreateItemDrawerItems(IListItemHolder holder) {
		super.OnCreateItemDrawerItems(holder);

		if (isRenameSupported())
			holder.AddPopupItem(4, "Rename", R.drawable.menu_rename, true, 0);
		
        if (isDeleteSupported())
        {
        	Playlist pl = ((Playlist)holder.Item());
            Playlist currentPL = this.GetNowPlayingQueue() != null ? this.GetNowPlayingQueue().Playlist() : null;
        	// The Delete entry gets false as its boolean argument when this mix is the now-playing
        	// queue's playlist, and true otherwise.
        	if ((currentPL != null) && (currentPL.Id() == pl.id))
        		holder.AddPopupItem(5, "Delete", R.drawable.menu_delete, false, 0);
        	else
        		holder.AddPopupItem(5, "Delete", R.drawable.menu_delete, true, 0);
        }
	}

}
