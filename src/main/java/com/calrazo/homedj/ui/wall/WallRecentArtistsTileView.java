/*
 * Reuses the top-artists tile with recently-used ordering and the RecentArtist type. The list is a
 * static field shared by all instances; any onDestroyView, through clearData, empties it for every
 * one of them.
 */
package com.calrazo.homedj.ui.wall;

import com.calrazo.homedj.Model.OrderBy;

import java.util.List;

public class WallRecentArtistsTileView extends WallTopArtistsTileView
{
    /**
     * A non-null value makes Initialize skip the background fetch and bind at once.
     */
    private static List<WallTileBaseView.ControlData> _data = null;
    
    @Override
    protected int OrderBy()
    {
        return OrderBy.RECENTLY_USED;
    }

    @Override
    protected List<WallTileBaseView.ControlData> get_Data()
    {
        return _data;
    }

    @Override
    protected void set_Data(List<WallTileBaseView.ControlData> data)
    {
        _data = data;
    }

    @Override
    public void clearData()
    {
        _data = null;
    }

    @Override
    protected boolean IsLoaded()
    {
        return false;  
    }

    @Override
    public TileType Type()
    {
        return TileType.RecentArtist;
    }
}
