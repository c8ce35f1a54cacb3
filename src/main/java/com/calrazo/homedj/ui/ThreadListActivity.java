/*
 * Shows the threads from ThreadUtils that still answer a priority query, one row each, through a
 * ThreadListAdapter built once in onCreate. The screen has no sorting, favorites, artwork, blur or
 * back image, so those hooks return zero, false, null or an empty array.
 */
package com.calrazo.homedj.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.AbsListView;

import com.calrazo.ThreadItem;
import com.calrazo.ThreadUtils;
import com.calrazo.homedj.interfaces.IEntityListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ThreadListActivity extends ListActivityBase {

	@Override
	protected Stack<IEntityListAdapter> Adapters() {
		return null;
	}
	
	@Override
	protected int backImageResourceId() {
		return 0;
	}

	@Override
	protected boolean supportArtworkView() {
		return false;
	}

	@Override
	protected int getBlurRadius() {
		return 0;
	}

	@Override
	protected int get_sortId() {
		return 0;
	}

	@Override
	protected void set_sortId(int sortId) {
	}

	@Override
	protected int[] SortIdList() {
		return new int[] {};
	}

	@Override
	protected int noArtType() {
		return 0;
	}

	@Override
	protected boolean SupportFavoriteList() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AbsListView lv = GetListView();
		// If the base class supplies no list view, no adapter is built and getAdapter keeps
		// returning null.
		if (lv != null) {
			lv.setFastScrollEnabled(true);

			ThreadItem[] threads = ThreadUtils.GetThreadList();
			List<ThreadItem> readThreads = new ArrayList<ThreadItem>();
			for(ThreadItem thread : threads)
			{
				try
				{
					// The priority value is not used here. The call only checks that the thread ID
					// is still valid, because it throws when it is not.
					android.os.Process.getThreadPriority(thread.TID);
					readThreads.add(thread);					
				}
				catch(Throwable t)
				{
					// thread doesn't exist
				}
			}
			
			_adapter = new ThreadListAdapter(this, readThreads);

			SetDisplayAdapter(_adapter);
			lv.setCacheColorHint(Color.WHITE);
		}
	}

	private ThreadListAdapter _adapter;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Disposing the adapter and clearing the field means getAdapter returns null once the
		// activity is destroyed.
		if (_adapter != null) {
			_adapter.dispose();
			_adapter = null;
		}
	}

	@Override
	protected IEntityListAdapter getAdapter() {
		return _adapter;
	}
}
