/*
 * Declares a disposable ad source that can be paused, resumed, advanced to the next ad, registered
 * with an activity and shown in a container for either orientation.
 */
package com.calrazo.homedj.interfaces;

import android.app.Activity;
import android.view.ViewGroup;

import com.calrazo.IDisposable;

public interface IAdProvider extends IDisposable {
    public void pause();
    public void resume();

    public void next();

    public void register(Activity root);
    public void show(Activity root, ViewGroup adsContainer, boolean portrait);
}
