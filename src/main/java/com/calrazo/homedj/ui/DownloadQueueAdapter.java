/*
 * Binds download queue cursor rows to list item views by mapping four text columns to four text
 * views in list_item_download. The IEntityListAdapter members are empty bodies or fixed returns,
 * except the count methods, which report the cursor's row count.
 */
package com.calrazo.homedj.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;

import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.interfaces.OnAdapterDataLoad;
import com.calrazo.homedjlib.R;

class DownloadQueueAdapter extends SimpleCursorAdapter implements IEntityListAdapter {
	public DownloadQueueAdapter(Context context, Cursor cursor)
	{
		super(context, R.layout.list_item_download, cursor,
				new String[] { "song_s", "album_s", "artist_s", "status_s"},
				new int[] { R.id._line_item_title, R.id._line_item_2, R.id._line_item_3, R.id._line_item_4 },
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	}

	@Override
	public void clearSelected()
	{
	}

	@Override
	public String get_Title()
	{
		return "";
	}

	@Override
	public String get_Title2()
	{
		// Uses the cursor row count, so 4 queued rows give "4 items".
		return String.format("%d items", getTotalCount());
	}

	@Override
	public int get_SelectedCount()
	{
		return 0;
	}

	@Override
	public void set_SelectedCount(int count)
	{
	}
	@Override
	public void dispose() {
	}
	public void set_Title(String value) {
	}
	public boolean IsFavorite() {
		return false;
	}
	@Override
	public String FavoriteType() {
		return null;
	}
	@Override
	public long FavoriteId() {
		return 0;
	}
	@Override
	public boolean get_IsChild() {
		return false;
	}
	@Override
	public void set_IsChild() {
	}
	@Override
	public String get_SearchText() {
	 	return null;
	}
	public void Search(String searchText, int orderId) {
	}
	public void Load(int orderId) 
	{
	}
	
	@Override public void setOnAdapterDataLoadListener(OnAdapterDataLoad listner) {}		
	/**
	 * CursorAdapter.getCount() returns 0 when no valid cursor is set.
	 */
	@Override public int getTotalCount(){ return getCount(); }		
	@Override public int getPageSize() { return 0; }		
}
