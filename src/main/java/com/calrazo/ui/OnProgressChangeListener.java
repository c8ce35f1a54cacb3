package com.calrazo.ui;

import android.view.View;

/**
 * Callback interface for progress level changes.
 */
public interface OnProgressChangeListener {
    /**
     * Notification that the progress level has changed.
     *
     * @param circularSeekBar
     *            The SeekBar whose progress has changed
     * @param progress
     *            The current progress level.
     */
    void onProgressChanged(View circularSeekBar, int progress);
}
