/*
 * Small tile variant that only hands the wall_tile_small layout to WallTileBaseView for inflation
 * and binding.
 */
package com.calrazo.homedj.ui.wall;

import android.content.Context;
import android.util.AttributeSet;

import com.calrazo.homedjlib.R;

public class WallTileSmallView extends WallTileBaseView
{
    public WallTileSmallView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected int LayoutId()
    {
        return R.layout.wall_tile_small;
    }
}
