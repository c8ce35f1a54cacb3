/*
 * Declares callbacks for when an adapter page starts loading and when it completes, with a
 * Throwable for failure.
 */
package com.calrazo.homedj.interfaces;

import android.widget.BaseAdapter;

public interface OnAdapterDataLoad {
    void Loading(BaseAdapter adapter, int page);

    void LoadComplete(BaseAdapter adapter, int page, Throwable t);
}
