/*
 * A wall view that inflates view_the_wall into itself in its constructor and leaves every
 * lifecycle hook empty.
 */
package com.calrazo.homedj.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.calrazo.homedjlib.R;

public class TheWallView extends ServiceBoundView
{

    public TheWallView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_the_wall, this, true);
    }

    @Override
    protected void OnEnsureControls(View rootView)
    {

    }

    @Override
    protected int GetViewResourceId()
    {
        // Content comes from the constructor's inflate, not from this id.
        return 0;
    }

    @Override
    protected void OnServiceConnected()
    {

    }

    @Override
    protected void OnServiceDisconnected()
    {

    }
}
