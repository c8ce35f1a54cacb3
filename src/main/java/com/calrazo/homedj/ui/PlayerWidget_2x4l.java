/*
 * Sets up a WidgetBase player widget with the widget_2x4l layout: no thumbnail, not configurable,
 * with a progress bar and a song counter. onUpdate sets the instance's enabled flag before
 * delegating to the base class, and isEnabled reports that flag.
 */
package com.calrazo.homedj.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.calrazo.homedjlib.R;

public class PlayerWidget_2x4l extends WidgetBase {
    @Override
    protected int getLayoutResourceId() {
        return R.layout.widget_2x4l;
    }

    @Override
    protected boolean isThumb() {
        return false;
    }

    @Override
    protected boolean isConfigrable() {
        return false;
    }

    @Override
    protected boolean isProgressSupport() {
        return true;
    }

    @Override
    protected boolean HasSongCounter() {
        return true;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        isEnabled = true;
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    protected boolean isEnabled() {
        return isEnabled;
    }

    private boolean isEnabled;

    private static PlayerWidget_2x4l sInstance;

    /**
     * Lazily creates one shared instance under the class lock. Its enabled flag stays false unless
     * onUpdate is called on that very same instance.
     */
    synchronized public static PlayerWidget_2x4l getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerWidget_2x4l();
        }
        return sInstance;
    }

    @Override
    protected Class<PlayerWidget_2x4l> getClassToken() {
        return PlayerWidget_2x4l.class;
    }
}
