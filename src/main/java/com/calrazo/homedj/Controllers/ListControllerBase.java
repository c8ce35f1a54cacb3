/*
 * Runs the data side of a list screen. Load, SortBy and Search each start a background LongTask
 * that gets or reorders an IDisposable adapter through the subclass hooks OnLoad, OnSort and
 * OnSearch. When the task completes, the adapter is stored and the listener is told. Only the
 * newest task is kept in _currentTask: starting another disposes it, and dispose or OnStop drop
 * it. State goes to Loading when a task starts and to Loaded or Failed when it ends. The sort
 * context menu is built from SortIdList and get_sortId, and picking a listed id stores it and
 * sorts again.
 */
package com.calrazo.homedj.Controllers;

import android.content.Context;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedjlib.R;

public abstract class ListControllerBase extends ServiceBoundController 
{
	/**
	 * Receives LoadStateChanged and DataSourceChanged. While null, nothing is notified. dispose
	 * clears it.
	 */
	private OnListControllerEventListener _eventListener;
	/**
	 * The adapter this controller owns. It is disposed by ResetAdapter and dispose, and by Search
	 * before being replaced. While null, Load fetches.
	 */
	private IDisposable _adapter;
	
	/**
	 * Written directly here in dispose, so that reset is not reported. Changes made through
	 * set_State are reported.
	 */
	public ListControllerLoadState State = ListControllerLoadState.Loaded;
	/**
	 * Set true by CreateSortMenu. Cleared by ContextItemSelected, ContextMenuCanceled and dispose.
	 */
	public boolean IsContextMenuShowing;
	
	public Parcelable ListState;
	
	@Override
	public void dispose()
	{
		super.dispose();
		
		State = ListControllerLoadState.Loaded;
		IsContextMenuShowing = false;
		
		// The adapter and task are disposed before their references are nulled below, so neither
		// is dropped while still live.
		if (_adapter != null)
			_adapter.dispose();
		
		if (_currentTask != null)
			_currentTask.dispose();
		
		_eventListener = null;
		_adapter = null;
		_currentTask = null;
	}
	
	@Override
	protected void OnStop()
	{
		// Only the running task is cancelled. The adapter, listener and State stay as they are, so
		// State can remain Loading.
		if (_currentTask != null)
		{
			_currentTask.dispose();
			_currentTask = null;
		}
	}
    
    public void setOnListControllerEventListener(OnListControllerEventListener listener)
    {
    	_eventListener = listener;
    }
    
    /**
     * Every load-state change other than the one in dispose goes through here, so the listener
     * sees each transition.
     */
    private void set_State(ListControllerLoadState state)
    {
    	State = state;
    	if (_eventListener != null)
    		_eventListener.LoadStateChanged(state);
    }
    
    /**
     * The subclass stores the active sort id. SortIdList gives the menu item ids that count as
     * sort choices.
     */
    public abstract int get_sortId();
    public abstract void set_sortId(int value);
    public abstract int[] SortIdList();
    
    
	/**
	 * After this call the next Load fetches again, because it only starts while _adapter is null.
	 */
	public void ResetAdapter() 
	{
		if (_adapter != null)
			_adapter.dispose();
		
		_adapter = null;
	}
    
    /**
     * The one background task the controller tracks. Each new Load, SortBy or Search disposes the
     * previous task before replacing it.
     */
    private IDisposable _currentTask;
    
	public void Load()
	{
		Logger.Warn.Write(this, "",
    			String.format("Is adapter null? %b", this._adapter == null));
		
		LongTask<String, Integer, IDisposable> task =
			new LongTask<String, Integer, IDisposable>(
					"Loading...")
			{
				@Override
				protected IDisposable DoWork(String... params) throws ServerDataRequestException, Exception
				{
					IDisposable adapter = OnLoad();
					return adapter;
				}
							
				@Override
				protected void Completed(IDisposable adapter) 
				{
					if (!IsDisposed())
					{
						// No old adapter is disposed here, since Load only starts a task while
						// _adapter is null.
						_adapter = adapter;
						set_State(ListControllerLoadState.Loaded);
				    	if (_eventListener != null)
				    		_eventListener.DataSourceChanged();
					}
				}

				@Override
				protected void Failed(Throwable e) 
				{
					// On failure the adapter is left as it was and only State changes.
					set_State(ListControllerLoadState.Failed);
				}
			};		
			
		// Only load when no data has been loaded yet
		if (_adapter == null)
		{
	    	set_State(ListControllerLoadState.Loading);
	    	// The previous task is cancelled before the new one is tracked, so at most one task's
	    	// result is expected.
	    	if (_currentTask != null)
	    		_currentTask.dispose();
	    	_currentTask = task;
			task.Start(new String[0]);
		}
	}
	
	
    protected abstract IDisposable OnLoad() throws ServerDataRequestException, Exception;
    
	protected abstract void OnSort(IDisposable adapter, int itemId) throws ServerDataRequestException, Exception;


	public void SortBy(int itemId) 
	{
		LongTask<Integer, Integer, IDisposable> task =
			new LongTask<Integer, Integer, IDisposable>(
					"Sorting... Please wait...")
			{
				
				@Override
				protected IDisposable DoWork(Integer... params) throws ServerDataRequestException, Exception
				{
					// OnSort reorders the current adapter in place, so the same object is handed
					// back as the result.
					OnSort(_adapter, params[0]);
					return _adapter;
				}
							
				@Override
				protected void Completed(IDisposable result) 
				{
					if (!IsDisposed())
					{
						_adapter = result;
						set_State(ListControllerLoadState.Loaded);
				    	if (_eventListener != null)
				    		_eventListener.DataSourceChanged();
					}
				}

				@Override
				protected void Failed(Throwable e) 
				{
					set_State(ListControllerLoadState.Failed);
				}
			};
		
		set_State(ListControllerLoadState.Loading);
		if (_currentTask != null)
			_currentTask.dispose();
		_currentTask = task;
		// itemId reaches DoWork as params[0].
		task.Start(new Integer[] { itemId });
	}

	public void Search(String search) 
	{
		LongTask<String, Integer, IDisposable> task =
			new LongTask<String, Integer, IDisposable>(
					"Searching... Please wait...")
			{
				@Override
				protected IDisposable DoWork(String... params) throws ServerDataRequestException, Exception
				{
					IDisposable adapter = OnSearch(params[0]);
					return adapter;
				}

				@Override
				protected void Completed(IDisposable result) 
				{
					if (!IsDisposed())
					{
						// Unlike Load and SortBy, a search returns a new adapter, so the old one
						// is disposed before it is replaced.
						if (_adapter != null)
							_adapter.dispose();
						
						_adapter = result;
						set_State(ListControllerLoadState.Loaded);
				    	if (_eventListener != null)
				    		_eventListener.DataSourceChanged();
					}
				}

				@Override
				protected void Failed(Throwable e) 
				{
					set_State(ListControllerLoadState.Failed);
				}
			};
			
		set_State(ListControllerLoadState.Loading);
		if (_currentTask != null)
			_currentTask.dispose();
		_currentTask = task;
		task.Start(new String[] { search });
	}

	protected abstract IDisposable OnSearch(String search) throws ServerDataRequestException, Exception;

	public IDisposable getAdapter() 
	{
		return _adapter;
	}
	
	protected abstract void OnItemClick(Object itemData);

	public void ContextMenuCanceled() 
	{
		IsContextMenuShowing = false;
	}

	public void CreateSortMenu(Context context, ContextMenu menu) 
	{
		MenuInflater inflater = new MenuInflater(context);
        menu.setHeaderTitle("Sort Items");
        inflater.inflate(R.menu.sortmenu, menu);
        
        // Items whose ids appear in SortIdList are made visible. Ids that are not in the menu are
        // skipped.
        for(int id : SortIdList())
        {
        	MenuItem item = menu.findItem(id);
        	if (item != null)
        		item.setVisible(true);
        }
        
        // The currently active sort item is checked. If the stored id is not in the menu, nothing
        // is checked.
        int sortid = get_sortId();
        MenuItem item = menu.findItem(sortid);
        
        if (item != null)
        	item.setChecked(true);
        
   		IsContextMenuShowing = true;
	}    
	
	/**
	 * Does nothing by default. Subclasses can override it to add item actions.
	 */
	public void CreateItemMenu(Object itemData, ContextMenu menu) 
	{
	}

	/**
	 * Returns false after handling a sort choice and true for any other item. For example, if
	 * SortIdList gives {3, 7} and id 7 is picked, it calls set_sortId(7), starts SortBy(7) and
	 * returns false. An id of 5 returns true.
	 */
	public boolean ContextItemSelected(Context context, MenuItem item) 
	{
		IsContextMenuShowing = false;

		int itemId = item.getItemId();
		
		if (Logger.D.IsEnabled)
			Logger.D.Write(this, "", String.format("Sort Item ID selected: %d", itemId));
		
		for(int id : SortIdList())
		{
			if (Logger.D.IsEnabled)
				Logger.D.Write(this, "", String.format("Check Sort Item ID: %d", id));
			
			if (id == itemId)
			{
				set_sortId(itemId);
				SortBy(itemId);

				return false;
			}
		}
		
		return true;
	}
	
	
	
}
