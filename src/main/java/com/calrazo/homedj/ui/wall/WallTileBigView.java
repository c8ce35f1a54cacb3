/*
 * Large tile variant: it only supplies the wall_tile_big layout to WallTileBaseView, which
 * inflates it and binds artwork and text as for any tile.
 */
package com.calrazo.homedj.ui.wall;

import android.content.Context;
import android.util.AttributeSet;

import com.calrazo.homedjlib.R;

public class WallTileBigView extends WallTileBaseView
{

    public WallTileBigView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected int LayoutId()
    {
        return R.layout.wall_tile_big;
    }

    public void SetTitle(CharSequence title)
    {

    }
}
