/*
 * Sets up a WidgetBase player widget with the widget_4x4 layout: no thumbnail, not configurable,
 * with a progress bar and a song counter. onUpdate sets the instance's enabled flag before
 * delegating to the base class, and isEnabled reports that flag.
 */
package com.calrazo.homedj.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.calrazo.homedjlib.R;

public class PlayerWidget_4x4 extends WidgetBase {
    @Override
    protected int getLayoutResourceId() {
        return R.layout.widget_4x4;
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

    private static PlayerWidget_4x4 sInstance;

    /**
     * Lazily creates one shared instance under the class lock. Its enabled flag stays false unless
     * onUpdate is called on that same instance.
     */
    synchronized public static PlayerWidget_4x4 getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerWidget_4x4();
        }
        return sInstance;
    }

    @Override
    protected Class<PlayerWidget_4x4> getClassToken() {
        return PlayerWidget_4x4.class;
    }
}
