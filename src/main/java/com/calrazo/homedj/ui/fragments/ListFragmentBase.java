/*
 * Base for list screens that keep a stack of entity-list adapters, show the top one in the base
 * list or grid view, and drive an optional letter side list for alphabetized adapters. Subclasses
 * supply the stack through Adapters(), and every push, pop and clear goes through it, so pushing a
 * child or filtered adapter and popping it on back navigation moves between list levels.
 * SetDisplayAdapter binds an adapter to the view and registers this fragment as its load listener.
 * Loading and LoadComplete then toggle the progress indicator and update the header total, and a
 * failed first page clears the stack and finishes the activity. Scroll-state listeners load
 * artwork for the visible rows when scrolling stops and clear artwork on a fling.
 */
package com.calrazo.homedj.ui.fragments;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrazo.Logger;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.LetterItem;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.interfaces.IListActivity;
import com.calrazo.homedj.interfaces.ISortableAdapter;
import com.calrazo.homedj.interfaces.ISortableListActivity;
import com.calrazo.homedj.interfaces.OnAdapterDataLoad;
import com.calrazo.homedj.ui.HeaderView;
import com.calrazo.homedj.ui.IListItemHolder;
import com.calrazo.homedj.ui.ListItem4LinesView;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.PopText;

import java.util.Stack;

public abstract class ListFragmentBase extends ServiceBoundFragment<String> 
		implements ISortableListActivity, IListActivity, OnAdapterDataLoad  {
	
	/*****************************
	 * Private Declaration
	 *****************************/
	private ListView _letters;
	/**
	 * Caches is_gridView's answer as the text "true" or "false"; null means the view has not been
	 * checked yet.
	 */
	private String _gridView;
	/**
	 * When set, refreshVisibleArtworks only logs and loads nothing; it is read and written through
	 * the two BlockRefreshAllArtwork overloads.
	 */
	private boolean _blockArtworkRefresh;

	@Override
	public int getNumColumns() {
		// OnEnsureControls applies values above zero to a GridView, so subclasses return more
		// columns here for multi-column grids.
		return 1;
	}

	@Override
	public int getListItemResourceId() {
		throw new RuntimeException("This method is not implemented");

	}
	
	public boolean BlockRefreshAllArtwork() { return _blockArtworkRefresh; }
    public void BlockRefreshAllArtwork(boolean value) { _blockArtworkRefresh = value;}

	/**
	 * Refreshes artwork in the visible area of the list view.
	 */
	public void refreshVisibleArtworks(AbsListView list, boolean forceFullImage) {
		if (!_blockArtworkRefresh) {
			int count = list.getChildCount();
			// Only rows currently attached as children are visited, so items off screen are left
			// alone.
			for(int i=0; i<count; i++) {
			    View row = list.getChildAt(i);
			    ListItem4LinesView.ShowArtwork("ListFragmentBase:refreshVisibleArtworks", row, 0, getBlurRadius(), forceFullImage);
			}
		} else {
			Logger.V.Write(this, "", "Not freshing list items because we are blocked.");
		}
	}
	
    public void updateBackground(int fromListPos) {}

    /**
     * Disposes every adapter on the stack, skipping null entries, then empties it; nothing happens
     * when Adapters() returns null.
     */
    public void clearAdapterStack() {
    	if (Logger.Warn.IsEnabled)
			Logger.Warn.Write(this, "", "Clearing Adapter list...");
			
		if (Adapters() != null) {
			for (IEntityListAdapter adapter :Adapters())
			{
				if (adapter != null)
					adapter.dispose();
			}
			Adapters().clear();
			
		}
    }

    @Override
	public void OnInitialized(HeaderView header) {
		super.OnInitialized(header);
		
		try {
			// Shows the list with an empty argument once the header is ready; an exception is only
			// printed, so initialization still completes.
			OnShow("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected abstract Stack<IEntityListAdapter> Adapters();
	
	public IEntityListAdapter getAdapter() {
		// peek returns the most recently pushed adapter, the one on display. The AdapterCount
		// check keeps peek from throwing on an empty or null stack and yields null instead.
		return (AdapterCount() > 0) ? (IEntityListAdapter) Adapters().peek() : null;
	}
	
	protected void setAdapter(IEntityListAdapter adapter) {
		if (Adapters() != null)
		{
			if (Logger.I.IsEnabled)
				Logger.I.Write(this, "", "Adding adapter...");
			
			// Pushes without displaying; callers pair this with SetDisplayAdapter.
			Adapters().push(adapter);
		}
	}
	
	/**
	 * Pops and disposes the top adapter, then pushes and displays the new one. On an empty stack
	 * nothing happens, so the new adapter is neither pushed nor shown.
	 */
	protected void replaceAdapter(IEntityListAdapter adapter) {
		if (AdapterCount() > 0)
		{
			((IEntityListAdapter)Adapters().pop()).dispose();
			
			setAdapter(adapter);
			SetDisplayAdapter(adapter);
		}
	}
	
	protected abstract IEntityListAdapter OnSearch(String search, IEntityListAdapter adapter) throws ServerDataRequestException, Exception;
	
	@Override 
	protected int getViewLayoutId() {
		return R.layout.list_fragment;
	}
	
	@Override
	protected void dispose() {
		try {
			AbsListView lv = GetListView();
			if (lv != null)
			{
				// Listeners are detached before the adapters are disposed; any exception here is
				// swallowed so clearAdapterStack still runs.
				lv.setOnScrollListener(null);
				lv.setOnHierarchyChangeListener(null);
			}
		}
		catch(Exception ex) {}
		
		clearAdapterStack();
	}
	

	
	/**
	 * Returns 0 and logs a warning when the subclass supplies no stack.
	 */
	protected int AdapterCount() {
		int count;
		if (Adapters() != null)
			count = Adapters().size();
		else {
			if (Logger.Warn.IsEnabled)
				Logger.Warn.Write(this, "", "No adapters found." );

			count = 0;
		}

		return count;
	}

    protected void OnBack() { }

	/**
	 * Returns true when the press was handled inside the list, the parent's answer when leaving,
	 * and false if an exception was logged.
	 */
	public boolean onBackClick() {
		boolean result = true;
		
		try {
        	if (Logger.D.IsEnabled)
				Logger.D.Write(this, "", String.format("Adapter Stack Size: %d", AdapterCount()));
        	
			IEntityListAdapter adapter = getAdapter();
			
			// Child list: go back to the parent list
			if ((adapter != null) && (adapter.get_IsChild())) {
				((IEntityListAdapter) Adapters().pop()).dispose();
				// After the pop the parent adapter is on top; if the stack is now empty,
				// getAdapter gives null and SetDisplayAdapter only logs a warning.
				SetDisplayAdapter(getAdapter());
				OnBack();
			}
			else {
				// A top adapter that is not a child is popped and disposed before the parent's
				// back handling runs, so the root level is dropped as the screen is left.
				if ((Adapters() != null) && (Adapters().size() > 0))
				{
					adapter = (IEntityListAdapter) Adapters().pop();
					if (adapter != null)
						adapter.dispose();
				}
				
				result = super.onBackClick();
			}
		} catch (Exception e) {
			Logger.Error.Write(e);
			result = false;
		}
			
		return result;
	}
	
	@Override
	protected void OnEnsureControls() 
	{
		try {
			
			// The letter side list is optional; when the layout lacks it, _letters stays null and
			// every letter feature is skipped.
			_letters = (ListView) findViewById(R.id._letters_list);
			
			AbsListView list = (AbsListView) GetListView();
			list.setTextFilterEnabled(false); 
			
			list.setDrawingCacheEnabled(true);
		
			// Register the ListView  for Context menu  
			 registerForContextMenu(list);

			
			if (list instanceof GridView)
			{
				GridView gv = (GridView)list;
				int numCols = getNumColumns();
				if (numCols > 0)
					gv.setNumColumns(numCols);
			}
			
			// On idle, loads artwork for each visible row without forcing the full image; on a
			// fling, clears artwork instead. Any throwable is swallowed so scrolling is never
			// interrupted.
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
			    public void onScrollStateChanged(AbsListView view, int scrollState) {
			    	try {
				    	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				    		int count = view.getChildCount();
				    		for(int i=0; i<count; i++) {
				    			View row = view.getChildAt(i);
				    			ListItem4LinesView.ShowArtwork("ListFragmentBase:onScrollStateChanged", row, 0, getBlurRadius(), false);
				    		}
				    	}
				    	else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
				    		ArtworkUtil.Clear("ListFragmentBase:onScrollStateChanged");
			    	} catch (Throwable e) {}
			    }
			    
			    @Override
			    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			});
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        public void onItemClick(AdapterView<?> arg0, 
			        		View view, int position, long id) {
						Object tag = view.getTag();
						if (tag instanceof IListItemHolder)
						{
							IListItemHolder holder = (IListItemHolder) tag;
							// A nonzero row id makes the click report position 0; a negative
							// position opens the item drawer instead of calling OnItemClick.
							if (id != 0) 
								position = 0;
							
							if (position < 0)
							    OnCreateItemDrawerItems(holder);
							else 
								OnItemClick(view, holder.Item(), position);
						
						}
			        }
			 });
			
			// When user long press on a list item
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				// Builds the holder's drawer items before showing its popup, and returns true so
				// the long press is consumed and no item click follows.
				public boolean onItemLongClick(AdapterView<?> arg0, View view,
						int arg2, long arg3) {
					Object tag = view.getTag();
					if (tag instanceof IListItemHolder)
					{
					    IListItemHolder holder = (IListItemHolder) tag;
					    OnCreateItemDrawerItems(holder);
					    holder.showPopup(view);
					}
					return true;
				}

			});
			
			if (_letters != null)
			{
				_letters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        public void onItemClick(AdapterView<?> arg0, 
			        		View view, int position, long id) {
			        	
			        	// The tapped letter is read from the row's _letter TextView and passed on
			        	// as a LetterItem.
			        	LetterItem item = new LetterItem();
			        	item.Letter = ((TextView)view.findViewById(R.id._letter)).getText().toString();
			        	
			        	OnFilterListByLetter(item);
	    				
			        }
				 });
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any failure while wiring the controls ends the hosting activity.
			getActivity().finish();
		}
	}
	

	protected void OnCreateItemDrawerItems(IListItemHolder holder) {}
	
	public void OnRefreshAdapterComplete(IEntityListAdapter adapter) {
		
	}
	

	/**
	 * Index 0 of a Stack is its bottom, the first adapter pushed. Every adapter above it is
	 * disposed, the stack is cleared and only the bottom one is pushed back. Example: a stack of
	 * A, B, C leaves just A, with B and C disposed. A is returned but not displayed here.
	 */
	public IEntityListAdapter getTopAdapter() {
		IEntityListAdapter adapter = null;
		
		if (Adapters() != null) {
			if (Adapters().size() > 0) {
				adapter = Adapters().get(0);
			
			}
			else {
				if (Logger.Warn.IsEnabled)
					Logger.Warn.Write(this, "", "No adapters found." );
			}

			for(int i=1; i<Adapters().size(); i++)
				Adapters().get(i).dispose();
			
			Adapters().clear();
			
			if (adapter != null)
				setAdapter(adapter);
		}

		if ((adapter == null) && (Logger.Warn.IsEnabled))
			Logger.Warn.Write(this, "", "Top Adapter NOT FOUND." );
		
		return adapter;
	}
	
	
	@Override
	public void onResume() {
		
	    // The context menu is registered again because onPause unregisters it, and the scroll
	    // listener is set anew with the same idle and fling behaviour.
	    super.onResume();
	    
	    AbsListView list = (AbsListView) GetListView();
	    registerForContextMenu(list);
	    
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    	try {
			    	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			    		int count = view.getChildCount();
			    		for(int i=0; i<count; i++) {
			    			View row = view.getChildAt(i);
			    			ListItem4LinesView.ShowArtwork("ListFragmentBase:onScrollStateChanged", row, 0, getBlurRadius(), false);
			    		}
			    	}
			    	else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
			    		ArtworkUtil.Clear("ListFragmentBase:onResume:onScrollStateChanged");
		    	} catch (Throwable e) {}
		    }
		    
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
	}
	
	
	@Override
	public void onPause() {
	    super.onPause();
	    
	    AbsListView list = (AbsListView) GetListView();
	    unregisterForContextMenu(list);
	}
	
	// Called when the user clicks on a ListView item
	protected void OnItemClick(View view, Object item, int position) {  }

		
	protected void setStartsWith(String startsWith) { }
	
	@Override
    public AbsListView GetListView( ) {
		// Each call looks the view up again and makes it visible as a side effect.
		AbsListView list = (AbsListView) findViewById(R.id._base_listview);
		if (list != null)
			list.setVisibility(View.VISIBLE);
		
		return list;
	}
	
	public void SetDisplayAdapter(IEntityListAdapter result) {
		if (result == null) {
			if (Logger.Warn.IsEnabled)
				Logger.Warn.Write(this, "", "Adapter is null." );
		}
		else {

			try {
				AbsListView lv = GetListView();
				
				// Registers this fragment so Loading and LoadComplete receive the adapter's load
				// events.
				result.setOnAdapterDataLoadListener(this);
							
				if (_letters != null)
				{
					// The letter list shows only for alphabetized adapters that support the
					// filter, restoring their prefix and saved scroll state. For other adapters
					// its visibility is left as it was.
					if (result instanceof IAlphabetizedAdapter)
					{
						IAlphabetizedAdapter alphabetizedAdapter = (IAlphabetizedAdapter)result;
						if (alphabetizedAdapter.isLetterFilterSupported()) {

							setStartsWith(((IAlphabetizedAdapter)result).get_StartsWith());

							_letters.setVisibility(View.VISIBLE);
				    		_letters.setAdapter(((IAlphabetizedAdapter)result).getLettersAdapter(getActivity()));
				    		if (alphabetizedAdapter.get_lettersListState() != null)
				    		    _letters.onRestoreInstanceState(alphabetizedAdapter.get_lettersListState());
						}
						else
							_letters.setVisibility(View.GONE);
					}
				}

				
				// Any view that is not a ListView is cast to GridView; exceptions from binding are
				// swallowed.
				if (lv instanceof ListView)
					((ListView) lv).setAdapter((BaseAdapter) result);
				else
					((GridView) lv).setAdapter((BaseAdapter) result);
				
				lv.requestFocus();
				
				OnListViewChanged();
	
			} catch (Exception e) {
			}
	
		}
			
	}

	protected void OnListViewChanged() { }
	
	protected void OnListViewSetup() { }

	
	/**
	 * Appends the tapped letter to the current prefix and pushes the narrower adapter from
	 * getNext. For example, prefix "B" plus letter "E" asks for "BE". The letter list's scroll
	 * state is first saved on the current adapter, so SetDisplayAdapter restores it when that
	 * adapter is shown again.
	 */
	private void OnFilterListByLetter(LetterItem letter) {
		
		IAlphabetizedAdapter newAdapter = null;
		IEntityListAdapter adapter = getAdapter();
		if (adapter instanceof IAlphabetizedAdapter) {
			IAlphabetizedAdapter alphabetizedAdapter = (IAlphabetizedAdapter) adapter;
			
			alphabetizedAdapter.set_lettersListState(_letters.onSaveInstanceState());
			
			String startWith = alphabetizedAdapter.get_StartsWith() + letter.Letter;
			newAdapter = alphabetizedAdapter.getNext(startWith);
			
			setAdapter((IEntityListAdapter) newAdapter);
			SetDisplayAdapter((IEntityListAdapter) newAdapter);
			
	    	_letters.requestFocus();
		}
		
	}
	
	
	public void Sort(int sortBy) {
		// Requires the top adapter to implement ISortableAdapter.
		ISortableAdapter adapter = (ISortableAdapter)getAdapter();
		adapter.Sort(sortBy);
	}
	
	/**
	 * Decided once, on the first call: any view other than a ListView, including a missing one,
	 * counts as a grid.
	 */
	public final boolean is_gridView() {
		if (_gridView == null)
		{
			View view = findViewById(R.id._base_listview);
			if (!(view instanceof ListView))
				_gridView = "true";
			else
				_gridView = "false";
		}
		return _gridView.equals("true");
	}
	
	public abstract IEntityListAdapter OnRefreshAdapter(IEntityListAdapter adapter)
			throws ServerDataRequestException, Exception;


	protected void showLoadProgress(String message) {
		try {
			if (getActivity() != null) {
				View vLoading = getActivity().findViewById(R.id._load_progress_indicator);
				if (vLoading != null)
				{
					vLoading.setVisibility(View.VISIBLE);
				}
			}
		} catch (Throwable ex) { }
	}
	
	protected void hideLoadProgress() {
		try {
			if (getActivity() != null) {
				View vLoading = getActivity().findViewById(R.id._load_progress_indicator);
				if (vLoading != null)
				{
					vLoading.setVisibility(View.GONE);
				}
			}
		} catch (Throwable ex) { }
	}
	
	protected void OnLoadAdapterStarted(BaseAdapter adapter, int start) { 
		showLoadProgress("Loading");
	}
	
	protected void OnLoadAdapterCompleted(BaseAdapter adapter, Throwable error) {
		int totalCount = ((IEntityListAdapter)adapter).getTotalCount(); 
    	// When every item fits in one page, the letter list is hidden; for example, 40 items with
    	// a page size of 50.
    	if ((_letters != null) && (totalCount <= ((IEntityListAdapter)adapter).getPageSize()))
    	{
    		_letters.setVisibility(View.GONE);
    	}

    	TextView tvHeaderTotal = (TextView) getActivity().findViewById(R.id._header_total_items);
    	if (tvHeaderTotal != null)
    	{
    		
    		tvHeaderTotal.setText("" + totalCount);
    	}
	}
	
	public void Loading(BaseAdapter adapter, int start) { 
		OnLoadAdapterStarted(adapter, start);
	}
	
	/**
	 * Any error shows a toast. Only a failure loading from position 0 also clears the adapter
	 * stack and finishes the activity, while later pages keep the list. Successful loads go on to
	 * OnLoadAdapterCompleted.
	 */
	public void LoadComplete(BaseAdapter adapter, int start, Throwable error) { 
		hideLoadProgress();
		if (error != null)
		{
			PopText.show(getActivity(), "Failed to load data", Toast.LENGTH_LONG).show();
			if (start == 0)
			{
				clearAdapterStack();
				getActivity().finish();
			}
		}
		else 
			OnLoadAdapterCompleted(adapter, error);
	}

	
	public abstract int get_sortId();
	public abstract void set_sortId(int value);
	
	public abstract int[] SortIdList();
	protected abstract int getBlurRadius();
	public abstract int backImageResourceId();
	
	/**
	 * Pairs an icon resource id with the text of a menu entry.
	 */
	protected class ContextMenuItem {
		public int IconResourceId;
		public String Text;
		
		public ContextMenuItem(int iconResourceId, String text) {
			IconResourceId = iconResourceId;
			Text = text;
		}
	}

}
