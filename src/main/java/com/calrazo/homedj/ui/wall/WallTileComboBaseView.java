/*
 * Fragment base for a wall section that groups up to three tile views under a caption.
 * OnEnsureControls calls Initialize, which collects the tiles from the fragment's view. If the
 * subclass already holds data, Initialize calls Complete at once; otherwise it shows a progress
 * view, runs OnInitialize in an AsyncTask and calls Complete afterwards on the UI thread. Complete
 * reveals the content and asks OnComplete to bind; a false result hides the whole fragment view.
 * Tile clicks reach the subclass's onClick, which passes a value to the activity through
 * OnTileEventListener, and onDestroyView clears the subclass data and disposes every tile.
 */
package com.calrazo.homedj.ui.wall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.homedj.ui.fragments.FragmentBase;
import com.calrazo.homedjlib.R;

import java.util.ArrayList;
import java.util.List;

public abstract class WallTileComboBaseView extends FragmentBase implements View.OnClickListener
{
    /**
     * Filled by EnsureControls in the order _tile1, _tile2, _tile3, skipping ids that are missing;
     * subclasses size their requests and bindings by it.
     */
    protected List<WallTileBaseView> Items;
    protected TextView _title;
    CharSequence title;
    CharSequence type;
    /**
     * Chooses the alternate layout; set from the fragment tag in onInflate.
     */
    boolean alt;


    @Override
    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);

        try
        {
            // If the context does not implement the interface, the failed cast is printed and
            // _eventListener keeps its previous value.
            _eventListener = (OnTileEventListener)ctx;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        _eventListener = null;
    }

    /**
     * Re-reads the listener from the current activity on every call; a null activity gives null,
     * and a failed cast leaves the old value.
     */
    private OnTileEventListener Listener()
    {
        try
        {
            _eventListener = (OnTileEventListener)getActivity();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return _eventListener;
    }

    /**
     * Parses a fragment tag in the form "title,alt". For example, "Recent,true" sets title to
     * "Recent" and alt to true, so getViewLayoutId picks the alternate layout.
     * Boolean.parseBoolean gives false for anything but "true" in any case.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState)
    {
        String tag = getTag();
        if (!TextUtils.isEmpty(tag))
        {
            String[] parts = tag.split(",");
            if (parts.length > 0) title = parts[0];
            if (parts.length > 1) alt = Boolean.parseBoolean(parts[1]);
        }
    }

    public CharSequence getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {

        this.title = title;
        if (_title != null)
            _title.setText(title);
    }

    protected void OnClick(Object entity)
    {
        if (Listener() != null)
        {
            Listener().FragmentClick(this, entity);
    }
        else
        {
            Logger.Error.Write(this, "", "No listener");
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // clearData runs before dispose; for subclasses with static data, this empties the list
        // shared by every instance.
        clearData();
        dispose();
    }

    @Override
    protected void OnEnsureControls()
    {
        Initialize();
    }

    /**
     * Afterwards Items is null, so subclasses must not touch it until Initialize rebuilds it
     * through EnsureControls.
     */
    public void dispose()
    {
        _eventListener = null;
        if (Items != null)
        {
            for (WallTileBaseView item : Items)
            {
                item.dispose();
            }

            Items.clear();
            Items = null;
        }
        _title = null;
        title = null;
    }

    private void EnsureControls()
    {
        try
        {
            // Checking the list of tiles.

            Items = new ArrayList<>();
            // This needs getView() to be non-null. Any RuntimeException in this block is
            // swallowed, which can leave Items partly filled and _title unset.
            _title = (TextView) getView().findViewById(R.id._tile_caption);

            WallTileBaseView tile1 = (WallTileBaseView) getView().findViewById(R.id._tile1);
            if (tile1 != null)
            {
                Items.add(tile1);
                if (Logger.V.IsEnabled)
                    Logger.V.Write(this, "",
                            String.format("%s Added Tile 1 control to array. Size: %d", getClass().getName(),
                                    Items.size()));
            }

            WallTileBaseView tile2 = (WallTileBaseView) getView().findViewById(R.id._tile2);
            if (tile2 != null)
            {
                Items.add(tile2);
                if (Logger.V.IsEnabled)
                    Logger.V.Write(this, "",
                            String.format("%s Added Tile 2 control to array. Size: %d", getClass().getName(),
                                    Items.size()));
            }
            WallTileBaseView tile3 = (WallTileBaseView) getView().findViewById(R.id._tile3);
            if (tile3 != null)
            {
                Items.add(tile3);
                if (Logger.V.IsEnabled)
                    Logger.V.Write(this, "",
                            String.format("%s Added Tile 3 control to array. Size: %d", getClass().getName(),
                                    Items.size()));
            }

            // Each call hits WallTileBaseView's override, which stores this fragment as the
            // callback, so a tile tap arrives in onClick with the tile as v.
            for (View item : Items)
            {
                item.setOnClickListener(this);
            }

            // Processing "long clicks"
            this.getView().setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    return WallTileComboBaseView.this.OnLongClick();
                }
            });
        }
        catch (RuntimeException ignored)
        {
        }

    }

    protected abstract boolean OnLongClick();


    protected boolean IsLoaded()
    {
        return false;
    }
    protected abstract void OnInitialize() throws Throwable;

    protected abstract boolean OnComplete();

    public abstract void clearData();

    @Override
    public abstract void onClick(View v);

    protected abstract List<WallTileBaseView.ControlData> get_Data();

    protected abstract void set_Data(List<WallTileBaseView.ControlData> data);

    @Override
    protected int getViewLayoutId()
    {
        // For a fragment declared in XML, onInflate runs before the view is created, so alt is
        // already parsed when this is read.
        return alt ? R.layout.wall_tile_combo_alt : R.layout.wall_tile_combo;
    }

    public void Initialize()
    {
        EnsureControls();

        // If record is already loaded.

        if (IsLoaded()) return;

        // Loading data in the background unless it is already loaded.
        if (get_Data() == null)
        {
            getView().findViewById(R.id._content).setVisibility(View.GONE);
            getView().findViewById(R.id._tile_progress).setVisibility(View.VISIBLE);

            AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>()
            {
                @Override
                protected Integer doInBackground(Integer... params)
                {
                    try
                    {
                        // Failures in OnInitialize are only printed; Complete still runs, and
                        // OnComplete decides from whatever data was set.
                        OnInitialize();
                    }
                    catch (Throwable throwable)
                    {
                        throwable.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Integer result)
                {
                    Complete();
                }
            };
            // execute queues the task on AsyncTask's default serial executor, so several groups
            // load one after another.
            task.execute();
        }
        else
        {
            Complete();
        }
    }

    public void Complete()
    {
        try
        {
            // The view may be gone when the background task finishes; this check and the catch
            // below keep Complete from acting on a destroyed view.
            if (getView() != null && getView().findViewById(R.id._content) != null)
            {
                getView().findViewById(R.id._content).setVisibility(View.VISIBLE);
                getView().findViewById(R.id._tile_progress).setVisibility(View.GONE);

                if (OnComplete())
                {
                    if (!TextUtils.isEmpty(title))
                    {
                        if (_title != null)
                        {
                            _title.setText(title);
                            _title.setVisibility(View.VISIBLE);
                        }
                    }
                    getView().findViewById(R.id._content).setVisibility(View.VISIBLE);
                }
                else
                {
                    // On failure the entire fragment view is hidden, so a section without enough
                    // data disappears instead of showing empty tiles.
                    getView().setVisibility(View.GONE);
                }
            }
        }
        catch (Exception ignored)
        {

        }
    }

    protected void OnFailed(Throwable e)
    {
    }

    public abstract TileType Type();

    public enum TileType
    {RandomPicks, TopTrack, TopAlbum, TopArtist, RecentTrack, RecentAlbum, RecentArtist, LatestTrack, LatestAlbum, LatestArtist}

    public static interface OnTileEventListener
    {
        /**
         * Receives this fragment and a value chosen by the subclass; for example, the random picks
         * tile passes a Long track id.
         */
        void FragmentClick(WallTileComboBaseView fragmentHost, Object value);
    }

    private OnTileEventListener _eventListener;
}
