/*
 * Header layout that inflates its own content and, once at creation, fades out the artwork-edit
 * icon over three seconds.
 */
package com.calrazo.homedj.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.calrazo.homedjlib.R;

public class GridDrillDownHeader extends LinearLayout
{
    private View _artworkEditIcon;
    public GridDrillDownHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.grid_drilldown_header, this, true);

        _artworkEditIcon = findViewById(R.id._grid_drilldown_artwork_edit);

        // The icon is optional; layouts without _grid_drilldown_artwork_edit skip the animation.
        if (_artworkEditIcon != null) {
            Animation inAnim  = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            // A 3000 ms fade-out, started immediately from the constructor.
            inAnim.setDuration(3000);
            _artworkEditIcon.setAnimation(inAnim);
            inAnim.startNow();
        }
    }
}
