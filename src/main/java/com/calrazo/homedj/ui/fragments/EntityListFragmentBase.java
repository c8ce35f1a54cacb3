/*
 * Base for list screens driven by a ListControllerBase that subclasses supply through
 * OnGetController. The controller is created lazily and reports back through a listener: a
 * load-state change updates the loading overlay or shows a failure dialog, and a data source
 * change rebinds the adapter once the list exists. On service connect a visible fragment loads
 * data, sets up the overlay and binds the list. On disconnect the scroll position is saved into
 * the controller's ListState and both references are dropped, so the next access builds them
 * again. Scroll events drive artwork: an idle list shows artwork for its visible rows, and a fling
 * calls ArtworkUtil.Clear.
 */
package com.calrazo.homedj.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;

public abstract class EntityListFragmentBase <ControllerT extends ListControllerBase> extends ServicedFragment {
    /**
     * Created on first use by getController and set to null on service disconnect and in
     * ResetController.
     */
    private ControllerT _controller;
    private ListView _list;

    /**
     * Also reapplies the subclass background image on the activity's backdrop view, when one
     * exists; the fragment must already have a view.
     */
    public void show(boolean show) {
        getView().setVisibility(show ? View.VISIBLE : View.GONE);
        ImageView layout = (ImageView) getActivity().findViewById(R.id._list_back_img);
        if (layout != null) {
            layout.setImageResource(GetBackgroundResourceId());
        }
    }

    /**
     * A view without a tag gets the controller's sort menu and a tagged view gets the item menu
     * for that tag; true is returned in both cases.
     */
    public boolean OnCreateContextMenu(View view, ContextMenu menu) {
        Object tag = view.getTag();
        if (tag == null)
            getController().CreateSortMenu(getActivity(), menu);
        else
            getController().CreateItemMenu(tag, menu);
        return true;
    }

    protected abstract int GetBackgroundResourceId();

    protected abstract ControllerT OnGetController();

    @Override
    protected int getViewLayoutId() {
        return R.layout.list_fragment;
    }

    private View get_LoadingOverlay() {
        return getView().findViewById(R.id._load_progress_indicator);
    }

    /**
     * The listener is attached once, when the controller is created, so all of its events come
     * back to this fragment.
     */
    protected ControllerT getController() {
        if (_controller == null) {
            ControllerT controller = OnGetController();
            controller.setOnListControllerEventListener(new OnListControllerEventListener() {
                @Override
                public void LoadStateChanged(ListControllerLoadState state) {
                    OnLoadingProgressSetup();
                }

                @Override
                public void DataSourceChanged() {
                    // Data source changes are ignored until the list has been looked up.
                    if (_list != null)
                        OnListViewSetup();
                }
            });
            _controller = controller;
        }
        return _controller;
    }

    @Override
    protected void OnServiceDisconnected() {
        // Listeners are detached so the released list no longer calls into this fragment.
        if (_list != null) {
            // Scroll state is saved on the controller before it is released, so the list can
            // restore it, when a controller is present.
            if (_controller != null)
                _controller.ListState = _list.onSaveInstanceState();
            _list.setOnScrollListener(null);
            _list.setOnHierarchyChangeListener(null);
        }
        // Clearing both makes getController and GetListView rebuild them on their next use.
        _controller = null;
        _list = null;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        GetListView().setOnItemClickListener(listener);
    }

    protected void LoadAdapter() {
        getController().Load();
    }

    public void SortBy(int orderId) {
        getController().SortBy(orderId);
    }

    protected abstract int getBlurRadius();

    public void Search(String search) {
        getController().Search(search);
    }

    @Override
    protected void OnServiceConnected() {
        super.OnServiceConnected();
        // Initialize list adapter
        if (this.getView().getVisibility() != View.VISIBLE) {
            Logger.D.Write(this, "", "Control invisible. Do not do anything");
        } else {
            // Data loading starts first, then the overlay reflects the current load state, then
            // the adapter is bound.
            LoadAdapter();
            OnLoadingProgressSetup();
            OnListViewSetup();

        }
    }

    private void OnLoadingProgressSetup() {
        // Failed shows a dismissable error dialog, Loaded hides the overlay and Loading shows it;
        // any other state changes nothing.
        switch (getController().State) {
            case Failed:
                final AlertDialog alert = DialogUtility.getDialogBuilder(getActivity()).create();
                alert.setTitle("Operation failed");
                alert.setIcon(android.R.drawable.stat_notify_error);
                alert.setMessage("Data load failed. Check your internet connection.");
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                    @Override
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
            default:
                break;

        }
    }

    private void OnListViewSetup() {
        // GetListView is called before SetAdapter because SetAdapter uses _list directly and needs
        // it already looked up.
        ListView lv = GetListView();
        SetAdapter(getController().getAdapter());

        // The saved position is restored after the adapter is set, so it applies to the new rows.
        if (getController().ListState != null) {
            lv.onRestoreInstanceState(getController().ListState);
        }

        try {
            lv.setScrollContainer(false);
            getActivity().registerForContextMenu(lv);
        } catch (Exception ex) {
            Logger.Error.Write(ex);
        }
    }

    @Override
    protected void OnEnsureControls(View view) {
        try {
            // The same background handling as show, done once when the controls are first set up.
            ImageView layout = (ImageView) getActivity().findViewById(R.id._list_back_img);
            if (layout != null) {
                layout.setImageResource(GetBackgroundResourceId());
            }
            ListView l = GetListView();
            l.setOnScrollListener(new ListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    try {
                        switch (scrollState) {
                            // Idle state: shows artwork for each row currently on screen, using
                            // the subclass blur radius.
                            case 0:
                                int i = 0;
                                int count = view.getChildCount();
                                for (i = 0; i < count; i++) {
                                    View row = view.getChildAt(i);
                                    ListItem4LinesView.ShowArtwork("EntityListFragmentBase:setOnScrollListener", row, 0, getBlurRadius(), false);
                                }
                                break;
                            // Fling state: calls ArtworkUtil.Clear while the list moves fast.
                            case 2:
                                ArtworkUtil.Clear("EntityList:onScrollStateChanged2");
                                break;
                        }
                    } catch (Throwable e) {

                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the list up once, makes it visible and restores any saved scroll position; later calls
     * return the cached view.
     */
    protected ListView GetListView() {
        if (_list == null) {
            _list = (ListView) getView().findViewById(R.id._base_listview);
            _list.setVisibility(View.VISIBLE);
            if (getController().ListState != null) {
                _list.onRestoreInstanceState(getController().ListState);
            }
        }
        return _list;
    }

    /**
     * The IDisposable is cast to ListAdapter; failures are only printed.
     */
    protected void SetAdapter(IDisposable listAdapter) {
        try {
            Logger.D.Write(this, "", String.format("Setting up list adapter %b", _list.getVisibility() == View.VISIBLE));
            _list.setAdapter((ListAdapter) listAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean ContextItemSelected(MenuItem menuItem) {
        return getController().ContextItemSelected(getActivity(), menuItem);
    }

    /**
     * Resets and disposes a live controller before dropping it; the class-name entry is destroyed
     * in Controllers even when no controller exists.
     */
    public void ResetController() {
        if (_controller != null) {
            _controller.ResetAdapter();
            _controller.dispose();
            _controller = null;
        }
        Controllers.DestroyController(this.getClass().getName());

    }

    public int[] SortIdList() {
        return getController().SortIdList();
    }
}
