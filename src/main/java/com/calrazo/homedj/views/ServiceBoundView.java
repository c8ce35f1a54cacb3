/*
 * Base for layouts that inflate their own content and follow the service lifecycle. bind inflates
 * the subclass's layout into this view, lets the subclass find its controls, then calls
 * OnServiceConnected. unbind, dispose and detaching from the window all end in
 * OnServiceDisconnected.
 */
package com.calrazo.homedj.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calrazo.IDisposable;
import com.calrazo.homedj.domain.NowPlayingQueue;

public abstract class ServiceBoundView extends LinearLayout implements IDisposable
{
    public ServiceBoundView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    protected NowPlayingQueue GetNowPlayingQueue()
    {
        return NowPlayingQueue.Current();
    }

    protected abstract void OnEnsureControls(View rootView);

    protected abstract int GetViewResourceId();

    protected abstract void OnServiceConnected();

    protected abstract void OnServiceDisconnected();

    /**
     * The owner must call this; inflation, control lookup and the connect hook run in that order.
     */
    public void bind()
    {
        View rootView = LayoutInflater.from(getContext()).inflate(GetViewResourceId(), this, true);

        OnEnsureControls(rootView);

        OnServiceConnected();
    }

    public void unbind()
    {
        OnServiceDisconnected();
    }

    public void dispose()
    {
        unbind();
    }

    //region onKeyDown*

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns false, so this view handles no key presses itself.
        return false;
    }

    //endregion

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Detaching disposes, so OnServiceDisconnected runs here even if bind never ran or dispose
        // was already called.
        dispose();
    }
}
