/*
 * Pages entities into an Android list from cursors that subclasses supply, loading one page at a
 * time on an AsyncTask. When nothing is loaded, getCount starts page 0. As the list scrolls near
 * the end of what has arrived, getItem asks LoadNextPage for the next page. Each task runs load,
 * which fetches the cursor, settles the total count once, may fetch letter groups, and turns rows
 * into items through GetItem. onPostExecute appends the rows, records the page and reports to the
 * OnAdapterDataLoad listener. Sort and reload cancel any task and clear the paging state, so
 * loading starts over from page 0.
 */
package com.calrazo.homedj.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.AsyncResult;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.interfaces.ISelectable;
import com.calrazo.homedj.interfaces.ISortableAdapter;
import com.calrazo.homedj.interfaces.OnAdapterDataLoad;
import com.calrazo.homedjlib.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public abstract class ListAdapterBase<T> extends BaseAdapter implements IEntityListAdapter, ISortableAdapter, IAlphabetizedAdapter {

	/**
	 * Default rows per request; every offset and page calculation goes through getPageSize, which
	 * subclasses may override.
	 */
	private static final int _PAGE_SIZE = 30;
	/**
	 * Letter data is kept only when the response holds more than this many letters.
	 */
	private static final int LETTERS_PAGE_SIZE = 10;
	/**
	 * getItem asks for the next page once the requested position is within this many rows of the
	 * end of the loaded list.
	 */
	private static final int LOAD_MORE_DISTANCE = 10;
	private boolean _isChild;

	protected List<T> _adapterItems;

	private AsyncTask<Integer, Object, AsyncResult<List<T>>> _task;
	/**
	 * Last page appended by onPostExecute, or -1 before any; LoadNextPage skips a repeated request
	 * only for pages above 0.
	 */
	protected int _pastPageLoaded = -1;
	private OnAdapterDataLoad _listener;

	private String _title;
	private String _startsWith = "";
	/**
	 * Total rows in the whole list, as opposed to rows loaded; 0 means not yet known, so load
	 * fetches it again.
	 */
	protected int _count;
	/**
	 * Page of the current or most recent task, reported to the listener when that task finishes.
	 */
	protected int _loadingPage;

	private String _searchText;
	private int _orderById;

	private int _selectedCount;

	@Override
	public boolean AlwaysShow() { return false; }

	@Override
	public int getPageSize() { return _PAGE_SIZE; }

	protected void disablePagination() {
		_pagingDisabled = true;
	}

	@Override
	public boolean isLetterFilterSupported() { return false; }

	@Override
	public void set_IsChild() {
		_isChild = true;
	}

	@Override
	public boolean get_IsChild() {
		return _isChild;
	}

	public ListAdapterBase(int orderId) {
		_orderById = orderId;
	}

	protected ListAdapterBase() {

	}

	public ListAdapterBase(int orderId, String startsWith) {
		_orderById = orderId;
		prepareForSearch(startsWith);
		set_Title("SEARCH RESULT");
	}

	@Override
	public void setOnAdapterDataLoadListener(OnAdapterDataLoad listner) {
		_listener = listner;
	}

	@Override
	public void clearSelected() {
		
		for (T item : _adapterItems) {
			if (item instanceof ISelectable)
				((ISelectable)item).set_isSelected(false);
		}

		_selectedCount = 0;
	}

	@Override
	public int get_SelectedCount() {
		return _selectedCount;
	}

	@Override
	public void set_SelectedCount(int value) {
		_selectedCount = value;
	}

	public OrderBy.OrderByEnum get_OrderBy() {
		return OrderBy.GetValue(_orderById);
	}

    public int get_OrderById() {
        return _orderById;
    }

    /**
     * A value of one to three characters also becomes the starts-with prefix, so "ab" sets both
     * fields while "abcd" sets only the search text; a null or empty value leaves the prefix
     * unchanged.
     */
    protected void prepareForSearch(String startsWith) {
		if (!TextUtils.isEmpty(startsWith) && startsWith.length() <= 3)
			_startsWith = startsWith;

		_searchText = startsWith;
	}

	@Override
	public String get_SearchText() {
		return _searchText;
	}

	private LettersAdapter _lettersAdapter;
	private LetterResponse _pendingLetters;
	@Override
	public LettersAdapter getLettersAdapter(Context ctx) {
		// Created on first request; letters that load received before this point wait in
		// _pendingLetters and are handed over now.
		if (_lettersAdapter == null) {
			_lettersAdapter = new LettersAdapter(ctx);
			populatePendingLetters();
		}
		return _lettersAdapter;
	}

	/**
	 * Needs both the fetched letters and a created adapter; the pending response is dropped once
	 * handed over, so it populates the adapter only once.
	 */
	private void populatePendingLetters() {
		if (_pendingLetters != null && _lettersAdapter != null) {
			_lettersAdapter.populate(_pendingLetters.Value());
			_pendingLetters = null;
		}
	}

	private boolean _isLettersNotified;
	private boolean _isLettersLoaded;
	/**
	 * When true, getItem returns loaded rows directly and never starts another page; set by
	 * disablePagination or when load finds no total count.
	 */
	private boolean _pagingDisabled;

	private Parcelable _lettersListState;
	@Override
	public final Parcelable get_lettersListState() {
		return _lettersListState;
	}

	@Override
	public final void set_lettersListState(Parcelable value) {
		_lettersListState = value;
	}
	
	@Override
	public void set_StartsWith(String value) {
		_startsWith = value;
		_searchText = "Start With:" + value;
	}

	@Override
	public String get_StartsWith() {
		return _startsWith;
	}

	public void set_Title(String title) {
		_title = title;
	}

	public void set_Count(int count) {
		_count = count;
	}

	@Override
	public abstract  String get_Title2();

	@Override
	public String get_Title() {
		return _title;
	}

	/**
	 * Removes only the first loaded row whose id matches and lowers the total so getTotalCount
	 * stays in step; an id not among the loaded rows is just logged.
	 */
	public void delete(long id)
	{
		for (int i=0; i<_adapterItems.size(); i++)
		{
			if (GetItemId(_adapterItems.get(i)) == id) {
				_adapterItems.remove(i);
				_count--;
				notifyDataSetChanged();
				return;
			}
		}
		Logger.Error.Write(this, "", String.format("Track ID %d not found", id));
	}

	/**
	 * Drops the listener and the loaded rows; with _adapterItems null, isEmpty then reports true.
	 */
	@Override
	public void dispose() {
		_listener = null;
		_lettersListState = null;

		if (_adapterItems != null) 
		{
			_adapterItems.clear();
			_adapterItems = null;
		}
	}

	/**
	 * Walks the cursor from its first row, turning each row into an item through GetItem; an empty
	 * cursor yields an empty list.
	 */
	private List<T> FillList(Cursor cur) {

		List<T> list = new ArrayList<T>();

		if (cur.moveToFirst()) {
			do {
				T item = GetItem(cur);
				list.add(item);
			} while (cur.moveToNext());
		}

		if (Logger.V.IsEnabled)
			Logger.V.Write(this, "", String.format("Items loaded: %d", list.size()));

		return list;
	}

	protected abstract Cursor GetCursor(int offset, int pageSize, int orderBy) throws ServerDataRequestException, Exception, LoginException, InvalidOperationInOfflineModeException, WCFException;
	protected abstract long OnGetCount();

	private final List<T> load(int page)
			throws ServerDataRequestException, Exception, LoginException,
			InvalidOperationInOfflineModeException, WCFException {
		if (Logger.D.IsEnabled)
			Logger.D.Write(this, "", "Start load");

		// Offset is page times page size, so with 30 rows per page, page 2 requests rows 60 to 89.
		Cursor cur = GetCursor(page * getPageSize(), getPageSize(),
				get_OrderById());

		// The total is fetched only while unknown; OnGetCount returning -1 means no total is
		// available, so the rows in this cursor become the total and paging is turned off.
		if (_count == 0) {
			_count = (int) OnGetCount();
			if (_count == -1) {
				_count = cur.getCount();
				_pagingDisabled = true;
			}
		}

		// Letters are fetched at most once per reload, only online and only for adapters that
		// support the letter filter; the flag is set even when the response is dropped.
		if (!WCFClient.IsOffline() && !_isLettersLoaded && isLetterFilterSupported()) {
			LetterResponse response = OnGetLetters(get_StartsWith());

			if (response != null && response.Count() > LETTERS_PAGE_SIZE)
				_pendingLetters = response;
			
			_isLettersLoaded = true;
		}

		return FillList(cur);
	}

	protected abstract LetterResponse OnGetLetters(String startsWith);

	protected abstract T GetItem(Cursor cur);

	@Override
	public void Sort(int orderBy) {
		// Cancelling and clearing _task lets a later getCount start a fresh page 0 under the new
		// order; a cancelled AsyncTask does not run onPostExecute, so its rows are never appended.
		if (_task != null)
			_task.cancel(true);
		_task = null;
		_count = 0;
		if (_adapterItems != null)
			_adapterItems.clear();
		_adapterItems = null;
		_loadingPage = 0;
		_pastPageLoaded = -1;
		_orderById = orderBy;
		notifyDataSetChanged();
	}

	public void reload(Context ctx) {

		// Same reset as Sort but keeps the order and also forgets the letters state, so the next
		// load fetches letters and notifies the letters adapter again.
		_lettersListState = null;
		_isLettersLoaded = false;
		_isLettersNotified = false;

		if (_task != null)
			_task.cancel(true);
		_task = null;
		_count = 0;
		if (_adapterItems != null)
			_adapterItems.clear();
		_adapterItems = null;
		_loadingPage = 0;
		_pastPageLoaded = -1;

		notifyDataSetChanged();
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
	public boolean isEmpty() {
		// True only while no page has been appended; a page with no rows still makes it false.
		return _adapterItems == null;
	}

	@Override
	public int getCount() {

		try {
			// Nothing loaded yet: start page 0 unless a task is already running, and report zero
			// rows until onPostExecute notifies the change.
			if (_adapterItems == null) {

				if (!isRunning()) {
					LoadNextPage(0);
				}

				return 0;
			}

			if (Logger.V.IsEnabled)
				Logger.V.Write(this, "", String.format("_count=%d, size=%d",
						_count, _adapterItems.size()));

			// Both branches give the loaded size, so the list shows only rows that have arrived;
			// getTotalCount gives the full total.
			return _count > _adapterItems.size() ? _adapterItems.size()
					: _adapterItems.size();

		} catch (Throwable ex) {

		}

		return 0;
	}

	@Override
	public int getTotalCount() {
		return _count;
	}

	@Override
	public Object getItem(int position) {

		try {
			// Without paging the row is read directly; an out-of-range position throws, is logged
			// below and gives null.
			if (_pagingDisabled)
				return _adapterItems.get(position);

			int count = _adapterItems.size();

			// Example with 30 rows loaded: loadAt is 20, so positions 20 and up call LoadNextPage;
			// with 10 or fewer rows loadAt is not positive and nothing more is requested.
			int loadAt = count - LOAD_MORE_DISTANCE;
			if (loadAt > 0 && position >= loadAt)
				LoadNextPage(position);

			return position < _adapterItems.size() ? _adapterItems
					.get(position) : null;
		} catch (Exception e) {
			Logger.Warn.Write(this, "",
					String.format("Failed to get %d item: %s", position,
							e.getMessage()));
		}

		return null;
	}

	public void LoadNextPage(int position) {

		if (isRunning())
			return;

		// Page after the one holding position: with 30 rows per page, position 25 gives page 1 and
		// position 35 gives page 2.
		int newPage = (position / getPageSize()) + 1;

		if (_pastPageLoaded > 0 && _pastPageLoaded == newPage)
			return; // we've already loaded this page

		// Position 0 comes from the initial load in getCount, so it asks for page 0 rather than
		// page 1.
		int page = (position == 0) ? 0 : newPage;

		// Stops past the last page: with 45 rows in total and 30 per page the last page index is
		// 1, so a request for page 2 is only logged.
		if (page > (_count / getPageSize())) {
			Logger.Warn.Write(
					this,
					"",
					String.format(
							"END OF THE LIST: count:%d, page:%d, size:%d",
							_count, page, getPageSize()));
			return;
		}

		startLoadingTask(page);
	}

	@Override
	public long getItemId(int position) {
		try {
			T item = (T) getItem(position);
			// A position with no loaded row gives -1; an exception gives 0.
			if (item == null)
				return -1;
			return GetItemId(item);
		} catch (Exception ex) {

		}
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Context ctx = parent.getContext();

		LayoutInflater inflater = null;

		if (v == null && inflater == null)
			inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		T item = (T) getItem(position);

		// No row has arrived at this position yet, so the loading layout stands in for it.
		if (item == null) {

			if (inflater == null)
				inflater = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = inflater.inflate(R.layout.list_item_loading, null);

		} else if (item instanceof Throwable) {

			if (inflater == null)
				inflater = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = inflater.inflate(R.layout.list_item_loading, null);
			v.findViewById(R.id._loading_message).setVisibility(View.GONE);
			v.findViewById(R.id._loading_error_area).setVisibility(
					View.VISIBLE);
			Button retry = (Button) v.findViewById(R.id._retry_button);

			// Retry shows the loading message again and requests the page for this row's position.
			final View currentRow = v;
			final int currentPos = position;

			retry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					currentRow.findViewById(R.id._loading_message)
							.setVisibility(View.VISIBLE);
					currentRow.findViewById(R.id._loading_error_area)
							.setVisibility(View.GONE);

					try {
						LoadNextPage(currentPos);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			if (inflater == null)
				inflater = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = OnBindRow(inflater, v, item); // render row for the item

		}

		return v;
	}

	protected abstract long GetItemId(T item);

	protected abstract View OnBindRow(LayoutInflater inflater, View view,
			T item);

	private boolean isRunning() {
		// Only one load runs at a time; _task is cleared in onPostExecute, or by Sort and reload, which cancel it.
		return _task != null;
	}

	private void startLoadingTask(final int page) {
		_loadingPage = page;

		_task = new AsyncTask<Integer, Object, AsyncResult<List<T>>>() {
			@Override
			protected AsyncResult<List<T>> doInBackground(Integer... params) {
				// ServerDataRequestException and other failures go back as result.Exception for
				// the listener, while WCF, offline-mode and login failures yield an empty list
				// that is appended as a successful page.
				AsyncResult<List<T>> result = new AsyncResult<List<T>>();
				try {
					result.Value = load(params[0]);
				} catch (ServerDataRequestException fex) {
					result.Exception = fex;
					Logger.Error.Write(fex,
							"Adapter load error: " + fex.getMessage());
				} catch (WCFException e) {
					result.Value = new ArrayList<T>();
					e.printStackTrace();
				} catch (InvalidOperationInOfflineModeException e) {
					result.Value = new ArrayList<T>();
					e.printStackTrace();
				} catch (LoginException e) {
					result.Value = new ArrayList<T>();
					e.printStackTrace();
				} catch (Exception ex) {
					result.Exception = ex;
					Logger.Error.Write(ex,
							"Adapter load error: " + ex.getMessage());
				}

				return result;
			}

			@Override
			protected void onPostExecute(AsyncResult<List<T>> result) {

				try {

					// Runs on the UI thread, so letters fetched during load are handed to the
					// letters adapter here, which is notified only once per reload.
					populatePendingLetters();

					if (!_isLettersNotified && _lettersAdapter != null) {
						_isLettersNotified = true;
						_lettersAdapter.notifyDataSetChanged();
					}

					if (result != null) {

						if (result.Exception != null) {
							if (_listener != null)
								_listener.LoadComplete(ListAdapterBase.this,
										_loadingPage, result.Exception);
							else
								Logger.Error.Write(this, "",
										"Listener is not set.");
						} else {

							// The first successful page creates the list and later pages are
							// appended in arrival order; _pastPageLoaded records the page so it is
							// not requested twice.
							if (_adapterItems == null)
								_adapterItems = new ArrayList<T>();

							_adapterItems.addAll(result.Value);

							_pastPageLoaded = _loadingPage;

							notifyDataSetChanged();

							if (_listener != null)
								_listener.LoadComplete(ListAdapterBase.this,
										_loadingPage, null);
							else
								Logger.Error.Write(this, "",
										"Listener is not set.");

						}
					}
				} catch (Exception ex) {
					Logger.Error.Write(ex);
				} finally {
					// Cleared in finally so a failed page or a listener exception still lets the
					// next LoadNextPage run.
					_task = null;
				}

			}

		};

		// The listener hears Loading before the task starts; the matching LoadComplete comes from
		// onPostExecute, carrying an exception when the page failed.
		if (_listener != null)
			_listener.Loading(ListAdapterBase.this, page);

		_task.execute(page);

	}
}
