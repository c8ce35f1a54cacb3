/*
 * Sets up a WidgetBase player widget with the widget_1_4 layout: it shows a thumbnail, is
 * configurable, and has no progress bar or song counter. onUpdate sets the instance's enabled flag
 * before delegating to the base class, and isEnabled reports that flag.
 */
package com.calrazo.homedj.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.calrazo.homedjlib.R;

public class PlayerWidget_1_4 extends WidgetBase {
    @Override
    protected int getLayoutResourceId() {
        return R.layout.widget_1_4;
    }

    @Override
    protected boolean isThumb() {
        return true;
    }

    @Override
    protected boolean isConfigrable() {
        return true;
    }

    @Override
    protected boolean isProgressSupport() {
        return false;
    }

    @Override
    protected boolean HasSongCounter() {
        return false;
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

    private static PlayerWidget_1_4 sInstance;

    /**
     * Lazily creates one shared instance under the class lock. Its enabled flag stays false unless
     * onUpdate is called on that same instance.
     */
    synchronized public static PlayerWidget_1_4 getInstance() {
        if (sInstance == null) {
            sInstance = new PlayerWidget_1_4();
        }
        return sInstance;
    }

    @Override
    protected Class<PlayerWidget_1_4> getClassToken() {
        return PlayerWidget_1_4.class;
    }
}
