/*
 * Generic list screen whose subclass supplies the controller and the background image. On service
 * connection it starts the controller's load and mirrors the load state in a progress overlay or
 * failure dialog. It then binds the list to the controller's adapter with any saved scroll state.
 * Controller events keep the overlay and adapter in sync. Scrolling controls when row artwork is
 * shown, and detaching stores the list state on the controller and releases both.
 */
package com.calrazo.homedj.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.homedj.Controllers.Controllers;
import com.calrazo.homedj.Controllers.ListControllerBase;
import com.calrazo.homedj.Controllers.ListControllerLoadState;
import com.calrazo.homedj.Controllers.OnListControllerEventListener;
import com.calrazo.homedj.ui.ListItem4LinesView;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;

public abstract class ListViewBase<ControllerT extends ListControllerBase> extends ServiceBoundView
{
    private ControllerT _controller;
    private ListView _list;

    public ListViewBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		/*
		 * NOTE: no view created here!
		 */
	}
	
    /**
     * Untagged views get the sort menu; a tag is handed to the controller as the item for
     * CreateItemMenu. Returns true in both cases.
     */
    public boolean OnCreateContextMenu(View view, ContextMenu menu)
    {
        Object menuInfo = view.getTag();
        if (menuInfo == null)
            this.getController().CreateSortMenu(getContext(), menu);
        else
            this.getController().CreateItemMenu(menuInfo, menu);

		return true;
	}
	
	@Override
	protected int GetViewResourceId() { return R.layout.list_view; } 

    protected ControllerT getController()
    {
        // OnGetController is called only while no controller is held: at first use, and after
        // detach or ResetController.
        if (_controller == null)
        {
            _controller = OnGetController();
            // Ties controller events back to this view: load-state changes rerun
            // OnLoadingProgressSetup, and data-source changes rebind the adapter if a list is
            // held.
            _controller.setOnListControllerEventListener(new OnListControllerEventListener() {
                @Override
                public void LoadStateChanged(ListControllerLoadState state) {
                    OnLoadingProgressSetup();
                }

                @Override
                public void DataSourceChanged() {
                    if (_list != null)
                        _list.setAdapter((ListAdapter)getController().getAdapter());
                }
            });
        }

        return _controller;
    }

    private View get_LoadingOverlay() { return findViewById(R.id._load_progress_indicator); }

    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

        // Saves the list's scroll state into the controller before both fields are cleared.
        if (_list != null && _controller != null)
            _controller.ListState = _list.onSaveInstanceState();

        _controller = null;
		_list = null;
	}

	@Override
    protected void OnServiceDisconnected()
	{
        // Only the listeners are removed; the list and controller stay held until detach.
        if (_list != null) {
			_list.setOnScrollListener(null);
			_list.setOnHierarchyChangeListener(null);
    	}
	}	
	
	@Override
    protected void OnServiceConnected()
	{
        // Load is started before the overlay is set from State and before the adapter is bound.
        LoadAdapter();
        OnLoadingProgressSetup();
        OnListViewSetup();
    }

    @SuppressLint("InlinedApi")
	private void OnLoadingProgressSetup()
	{
		switch (getController().State)
		{
			// Only Failed, Loaded and Loading are handled; a failure shows a dialog without hiding
			// the overlay.
			case Failed:
				AlertDialog alert = DialogUtility.getDialogBuilder(getContext()).create();
				alert.setTitle("Operation failed");
				alert.setIcon(android.R.drawable.stat_notify_error);
				alert.setMessage("Data load failed. Check your internet connection.");

			    alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			    	  dialog.dismiss();
			      }
			    });


				
				alert.show();
				
				break;
			case Loaded:
				get_LoadingOverlay().setVisibility(View.GONE);
				break;
			case Loading:
				get_LoadingOverlay().setVisibility(View.VISIBLE);
				break;
		}				
	}

    protected abstract int getBlurRadius();

    private void OnListViewSetup()	
    {
        AbsListView lv = GetListView();
		SetAdapter(getController().getAdapter());
        // Applied again after the adapter is bound, in addition to the restore in GetListView.
        if (getController().ListState != null)
    		lv.onRestoreInstanceState(getController().ListState);
    	
    	try
		{
			// The cast needs an Activity context; failures are logged and the list stays
			// unregistered.
			lv.setScrollContainer(false);
			((Activity)this.getContext()).registerForContextMenu(lv);
		} 
		catch (Exception e)
		{
			Logger.Error.Write(e);
		}
	}	

    @Override
	protected void OnEnsureControls(View view)
	{
		try
		{
            ImageView layout = (ImageView) findViewById(R.id._list_back_img);
            // The subclass resource is applied whenever the layout holds _list_back_img.
            if (layout != null)
                layout.setImageResource(GetBackgroundResourceId());

            // Show artwork of visible rows once scrolling stops; clear artwork on fling
            AbsListView l = GetListView();
            l.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Each currently attached row gets one ShowArtwork call with the subclass blur
                    // radius; for example, 8 children on screen give 8 calls.
                    if (scrollState == SCROLL_STATE_IDLE) {
                        final int count = view.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View row = view.getChildAt(i);
                            ListItem4LinesView.ShowArtwork("ListViewBase:setOnScrollListener", row, 0, getBlurRadius(), false);
                        }
                    }
                    else if (scrollState == SCROLL_STATE_FLING) {
                        ArtworkUtil.Clear("ListViewBase:onScrollStateChanged2");
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

    /**
     * Drawable resource shown in _list_back_img.
     */
    protected abstract int GetBackgroundResourceId();

    protected ListView GetListView()
	{
		// Lazy lookup. _base_listview must exist in the hierarchy, and reading ListState may
		// create the controller.
		if (_list == null)
        {
            _list = (ListView)findViewById(R.id._base_listview);
            _list.setVisibility(View.VISIBLE);
            if (getController().ListState != null)
		    	_list.onRestoreInstanceState(getController().ListState);
        }
		return _list;
	}
	
	protected void SetAdapter(IDisposable adapter)
	{
		//TODO: why failed without catch here, think about this!
		try
		{
			// Depends on _list being set by GetListView; any exception is ignored.
			_list.setAdapter((ListAdapter)adapter);
		}
		catch (Exception ex) { }
	}

    public boolean ContextItemSelected(MenuItem item)
    {
        return getController().ContextItemSelected(getContext(), item);
    }

    /**
     * Disposes and drops the held controller, if any; Controllers.DestroyController is called with
     * this view's class name in every case.
     */
    public void ResetController()
    {
    	if (_controller != null)
    	{
            _controller.ResetAdapter();
            _controller.dispose();
            _controller = null;
    	}    	
    	Controllers.DestroyController(getClass().getName());
    }
    
    /**
     * Called from getController whenever no controller is held. It must not return null, because
     * the listener is set on the result right away.
     */
    protected abstract ControllerT OnGetController();

    public int[] SortIdList()
    {
        return getController().SortIdList();
    }

    protected void LoadAdapter()
    {
        getController().Load();
    }


    public void SortBy(int id)
    {
        getController().SortBy(id);
    }

    public void Search(String searchString)
    {
        // Delegates to the controller, creating it first if none is held.
        getController().Search(searchString);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        GetListView().setOnItemClickListener(onItemClickListener);
    }

}
