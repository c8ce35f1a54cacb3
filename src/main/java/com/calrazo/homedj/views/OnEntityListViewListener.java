/*
 * Supplies a list view's adapter from optional filter strings, holds the current sort id and the
 * array of sort ids, re-sorts a given adapter, names a background image resource and releases an
 * adapter.
 */
package com.calrazo.homedj.views;

import android.widget.BaseAdapter;

import com.calrazo.homedj.Exceptions.ServerDataRequestException;

public interface OnEntityListViewListener {
	BaseAdapter OnGetAdapter(String... filter)
			throws ServerDataRequestException, Exception;

	int[] SortIdList();

	int get_sortId();

	void set_sortId(int _sortId);

	void OnSort(BaseAdapter adapter) throws ServerDataRequestException, Exception;
	
	int GetBackgroundImageResourceId();

	void OnDisposeAdapter(BaseAdapter adapter);
}
