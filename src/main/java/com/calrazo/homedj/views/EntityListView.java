/*
 * List screen whose controller class is named in XML and created by reflection on first use. When
 * the bound service connects, the controller starts loading, its state sets a loading overlay or
 * failure dialog, and the list gets the controller's adapter, saved scroll state and context-menu
 * registration. Controller events keep the overlay and adapter current. Detaching saves the list
 * state into the controller before both references are dropped. Sort, search and menu methods
 * delegate to the controller.
 */
package com.calrazo.homedj.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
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
import com.calrazo.ReflectUtils;
import com.calrazo.homedj.Controllers.Controllers;
import com.calrazo.homedj.Controllers.ListControllerBase;
import com.calrazo.homedj.Controllers.ListControllerLoadState;
import com.calrazo.homedj.Controllers.OnListControllerEventListener;
import com.calrazo.homedj.ui.ListItem4LinesView;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;

public abstract class EntityListView extends ServiceBoundView
{
    /**
     * Optional drawable from the backgroundResource attribute, applied in OnEnsureControls; it is
     * null when the attribute is absent.
     */
    final Drawable background;
    /**
     * Class name from the controllerType attribute, resolved in getController.
     */
    final String controllerTypeName;
    //
    private ListControllerBase _controller;
    private ListView _list;

    public EntityListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

        TypedArray a = null;
		try
		{
			a = context.obtainStyledAttributes(attrs, R.styleable.EntityListView);
            controllerTypeName = a.getString(R.styleable.EntityListView_controllerType);
            background = a.getDrawable(R.styleable.EntityListView_backgroundResource);
        }
		finally
		{
			if (a != null)
                a.recycle();
		}
		
		/*
		 * NOTE: no view created here!
		 */
	}
	
    /**
     * A view with no tag gets the sort menu, while a tagged view passes its tag to the controller
     * as the item for CreateItemMenu. Returns true in both cases.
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

    protected ListControllerBase getController()
    {
        // Created lazily, so a controller exists only after first use, and again after
        // onDetachedFromWindow or ResetController has cleared it.
        if (_controller == null)
        {
            Class<ListControllerBase> c = (Class<ListControllerBase>) ReflectUtils.getClass(controllerTypeName);
            try
            {
                // newInstance needs a public no-argument constructor; its checked failures are
                // rethrown unchecked.
                _controller = c.newInstance();
            } catch (InstantiationException e)
            {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            }

            _controller.setOnListControllerEventListener(new OnListControllerEventListener() {
                @Override
                public void LoadStateChanged(ListControllerLoadState state) {
                    // Each load-state change updates the overlay or shows the failure dialog.
                    OnLoadingProgressSetup();
                }

                @Override
                public void DataSourceChanged() {
                    // Before GetListView has run, or after detach, no list is held, so the adapter
                    // is bound later by OnListViewSetup.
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

        // The list state is stored on the controller before both fields are cleared; later calls
        // recreate them through getController and GetListView.
        if (_list != null && _controller != null)
            _controller.ListState = _list.onSaveInstanceState();

        _controller = null;
		_list = null;
	}

	@Override
    protected void OnServiceDisconnected()
	{
        if (_list != null) {
			// Removes the scroll listener set in OnEnsureControls, so scroll events stop
			// triggering artwork calls.
			_list.setOnScrollListener(null);
			_list.setOnHierarchyChangeListener(null);
    	}
	}	
	
	@Override
    protected void OnServiceConnected()
	{
        // The order is: start loading, then match the overlay to the controller's current state,
        // then bind the adapter and restore the scroll position.
        LoadAdapter();
        OnLoadingProgressSetup();
        OnListViewSetup();
    }

    @SuppressLint("InlinedApi")
	private void OnLoadingProgressSetup()
	{
		switch (getController().State)
		{
			// Failed shows a dialog but leaves the overlay as it was; any state not listed here
			// changes nothing.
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
        // Restored here as well as in GetListView, this time after the adapter is bound.
        if (getController().ListState != null)
    		lv.onRestoreInstanceState(getController().ListState);
    	
    	try
		{
			// The cast needs the context to be an Activity; a failing cast or registration is only
			// logged.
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
            // Nothing changes if the layout lacks _list_back_img or no drawable was given.
            if (layout != null && background != null)
                layout.setImageDrawable(background);

            // Show artwork of visible rows once scrolling stops; clear artwork on fling
            AbsListView l = GetListView();
            l.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Throwables from the artwork calls are swallowed here, so a scroll event does
                    // not propagate them.
                    try {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            final int count = view.getChildCount();
                            for (int i = 0; i < count; i++) {
                                View row = view.getChildAt(i);
                                ListItem4LinesView.ShowArtwork("EntityListView:onScrollStateChanged", row, 0, getBlurRadius(), false);
                            }
                        }
                        else if (scrollState == SCROLL_STATE_FLING) {
                            ArtworkUtil.Clear("EntityList:onScrollStateChanged2");
                        }
                    } catch (Throwable ex) {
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
	
    protected ListView GetListView()
	{
		// Found once and cached. The layout must contain _base_listview, and reading ListState
		// creates the controller if none is held.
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
			// Uses _list directly, so GetListView must have run first; any exception here is
			// ignored.
			_list.setAdapter((ListAdapter)adapter);
		}
		catch (Exception ex) { }
	}

    public boolean ContextItemSelected(MenuItem item)
    {
        return getController().ContextItemSelected(getContext(), item);
    }

    /**
     * Disposes the held controller, if any, then calls Controllers.DestroyController with this
     * view's class name even when no controller is held.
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
        getController().Search(searchString);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        // Goes through GetListView, so the list is found and cached if needed.
        GetListView().setOnItemClickListener(onItemClickListener);
    }

}
