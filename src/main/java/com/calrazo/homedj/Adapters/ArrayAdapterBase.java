/*
 * Holds a whole result set as one array and loads it lazily. The first getCount or getItem call
 * with no array starts a background LongTask that calls the subclass's onLoadArray. Completed
 * assigns the array and notifies observers. The listener gets Loading before the task starts and
 * LoadComplete afterwards, with any error. Sort and dispose drop the array, so the next count or
 * item request loads it again. Subclasses supply loading, item ids and row binding, and getView
 * sends every row through OnBindRow with an inflater taken from the parent's context.
 */
package com.calrazo.homedj.Adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.interfaces.ISelectable;
import com.calrazo.homedj.interfaces.ISortableAdapter;
import com.calrazo.homedj.interfaces.OnAdapterDataLoad;

import java.lang.reflect.Array;
import java.util.ArrayList;

public abstract class ArrayAdapterBase<T> extends BaseAdapter implements
	IEntityListAdapter,
	ISortableAdapter
{	
	private boolean _isChild;
	private int _selectedCount;
	private String _title;
	private String _seachText;
	private LayoutInflater _inflater;
	private T[] _items;
	/**
	 * Non-null while a load is in flight; cleared at the end of Completed.
	 */
	private LongTask<Object, Object, Object> _task;
	private OnAdapterDataLoad _listener;
	private int _sortId;

	@Override
	public void set_IsChild()
	{
		_isChild = true;
	}
	
	@Override
	public boolean get_IsChild()
	{
		return _isChild;
	}
	
	public String get_SearchText()
	{
		return _seachText;
	}
	
	protected int get_SortId()
	{
		return _sortId;
	}

	private boolean isRunning()
	{
		return _task != null;
	}

	public void Sort(int ordeById)
	{
		_items = null;
		_sortId = ordeById;
		notifyDataSetChanged();
	}

	protected abstract T[] onLoadArray() throws ServerDataRequestException, Exception;
	protected abstract long OnGetItemId(int position);
	protected abstract View OnBindRow(LayoutInflater inflater, View convertView, T item);
	
	private void asyncLoad()
	{
		// Skips the load while one is running or while a non-empty array is already held.
		if (isRunning() || (_items != null && _items.length > 0))
			return;

		_task = new LongTask<Object, Object, Object>("asyncLoad")
		{
			private T[] _loaded;

			@Override
			protected Object DoWork(Object... params)  throws Throwable
			{
				Throwable t = null;
				try
				{
					// The loaded array is held here and published to _items on the UI thread
					// in Completed, just before the observers are notified.
					_loaded = onLoadArray();
				}
				catch (Throwable e)
				{
					// The exception is returned as the task result rather than thrown, so
					// Completed can tell success (null) from failure.
					t = e;
					Logger.Error.Write(e, "Adapter load failed: " + e.getMessage());
				}
				
				return t;
			}

			@Override
			protected void Completed(Object result)
			{
				Throwable t = (Throwable)result;
				// On failure the previous array is kept and no change is signalled; only the
				// listener hears of the error.
				if (t == null)
				{
					_items = _loaded;
					notifyDataSetChanged();
				}

				if (_listener != null)
					_listener.LoadComplete(ArrayAdapterBase.this, 0, t);

				// Cleared last, so isRunning stays true until the listener has been told.
				_task = null;
			};
		};
		
		if(_listener != null)
		{
			_listener.Loading(this, 0);
		}
	
		_task.Start();
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		// Every exception from unregistering is swallowed, including the IllegalStateException for
		// an observer that was never registered.
		try
		{
			super.unregisterDataSetObserver(observer);
		}
		catch (java.lang.IllegalStateException e)
		{
		}
		catch (RuntimeException ee)
		{
		}
		catch (Throwable tt)
		{
		}
	}

	/**
	 * Shares only the source's array and title; sort id, search text, selection and listener start
	 * at their defaults.
	 */
	protected ArrayAdapterBase(ArrayAdapterBase<T> ptr)
	{
		_items = ptr._items;
		_title = ptr._title;
	}

	public ArrayAdapterBase(String title, int sortId)
	{
		_title = title;
		_sortId = sortId;
	}

	public void clearSelected()
	{
		// Only items that implement ISelectable are cleared, and the count resets only when an
		// array is loaded.
		if (Items() != null)
		{
			for (T v : Items())
			{
				if (v instanceof ISelectable)
				{
					((ISelectable) v).set_isSelected(false);
				}
			}

			_selectedCount = 0;
		}
	}

	public int get_SelectedCount()
	{
		return _selectedCount;
	}

	public void set_SelectedCount(int value)
	{
		_selectedCount = value;
	}

	public boolean IsFavorite()
	{
		return false;
	}

	@Override
	public int getTotalCount()
	{
		// The total is the loaded array's length, which is 0 before loading.
		return getCount();
	}

	@Override
	public int getCount()
	{
		if (_items == null)
		{
			// Returning 0 while loading lets the list show empty; the notifyDataSetChanged in
			// Completed makes it ask again.
			if (!isRunning())
				asyncLoad();
			return 0;
		}
		return Items().length;
	}

	@Override
	public T getItem(int position)
	{
		if (_items == null)
		{
			asyncLoad();
			return null;
		}
		return Items()[position];
	}
	
	public T[] Items()
	{
		return _items;
	}
	
	protected T Item(int position)
	{
		return _items == null ? null : Items()[position];
	}

	@Override
	public long getItemId(int position)
	{
		// Returns 0 before loading, so OnGetItemId is only called once an array is present.
		return _items == null ? 0 : OnGetItemId(position);
	}
	
	public int getItemPosition(long itemId)
	{
		// Linear scan by id that returns -1 when nothing matches; it needs a loaded array.
		int rv = -1;
		
		for(int i = 0; i < Items().length; i++)
		{
			if(getItemId(i) == itemId)
			{
				rv = i;
				break;
			}
		}
		
		return rv;
	}
	
	public void remove(Class<T> itemType, int position)
	{
		// The typed array of length n-1 given to toArray makes the result's element type itemType;
		// e.g. 5 items with position 2 leave 4 items, with the third one gone.
		T[] newItems = (T[])Array.newInstance(itemType, Items().length - 1);
		ArrayList<T> list = new ArrayList<T>();
		for(T i : Items())
		{
			list.add(i);
		}
		list.remove(position);
		_items = list.toArray(newItems);
		notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View rv = convertView;
		// The inflater is cached on the first call that has no recycled view.
		if(rv == null && _inflater == null)
		{
			_inflater = (LayoutInflater)parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		// Until an inflater exists, a recycled view is returned without being bound.
		if(_inflater != null)
		{
			T item = Item(position);
			rv = OnBindRow(_inflater, rv, item);
		}
		
		return rv;
	}

	@Override
	public final String get_Title()
	{
		return _title;
	}
	
	protected final void set_Title(String value)
	{
		_title = value;
	}

	@Override
	public void dispose()
	{
		// A later getCount starts a fresh load, because the array is dropped.
		_inflater = null;
		_items = null;
		_title = null;
		_listener = null;
	}

	@Override
	public void setOnAdapterDataLoadListener(OnAdapterDataLoad listner)
	{
		_listener = listner;
	}
}
