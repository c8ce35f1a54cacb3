/*
 * Renders playlist items as rows by binding each one into a ListItem4LinesView inside an inflated
 * container, with paging and loading inherited from PlaylistItemListAdapter.
 */
package com.calrazo.homedj.Adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;

import com.calrazo.Logger;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.ui.ListItem4LinesView;
import com.calrazo.homedjlib.R;

public class PlaylistItemCursorAdapter extends PlaylistItemListAdapter 
{
	public PlaylistItemCursorAdapter(long id, String title, int type, boolean temp)
	{
		super(id, title, type, temp);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View OnBindRow(LayoutInflater inflater, View view, PlaylistItem item) 
	{
		if (view == null)
			view = inflater.inflate(R.layout.list_item_4_lines_container, null);
		
    	if (item == null) {
			Logger.Error.Write(this, "", "Playlist item was not passed. Value is NULL");
		}
    	else {
			  
			    ListItem4LinesView trackView = (ListItem4LinesView) view.findViewById(R.id._list_item_view);
			    
			    // A recycled view lacking the ListItem4LinesView child is replaced by a fresh
			    // container, so Bind always gets a view of the expected type.
			    if (trackView == null) {
			      view = inflater.inflate(R.layout.list_item_4_lines_container, null);
			      trackView =  (ListItem4LinesView) view.findViewById(R.id._list_item_view);
			    }
			    
			    trackView.Bind(view, item);	
			  }
		return view;
	}

	/**
	 * Left empty, so the listener and loaded rows held by the base class stay in place.
	 */
	@Override
	public void dispose() {
		
	}

	@Override
	public String get_Title2() {
		// Counts the whole list through getTotalCount, not only the rows loaded so far.
		return String.format("%d SONGS", getTotalCount());
	}

	@Override
	public IAlphabetizedAdapter getNext(String startsWith) {
		return null;
	}
  	
}
