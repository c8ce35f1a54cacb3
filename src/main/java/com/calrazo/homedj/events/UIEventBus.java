/*
 * Defines the UI event bus with four actions that carry no extras. Each sender method sends an
 * Intent holding only its action, and onHandleIntent maps the action back to an empty On* hook
 * that subclasses override.
 */
package com.calrazo.homedj.events;

import android.content.Context;
import android.content.Intent;

import com.calrazo.eventbus.EventBusBase;

public class UIEventBus extends EventBusBase {
    public static final String PLAYLIST_CREATED = "com.calrazo.homedj.events.ui.playlistcreated";
    public static final String SHOW_PLAYER_SCREEN = "com.calrazo.homedj.events.ui.showplayer";
    public static final String WIDGET_CFG_CHANGED = "com.calrazo.homedj.events.ui.widgetcfgchanged";
    public static final String WIDGET_SONG_COUNT_CHANGED = "com.calrazo.homedj.events.ui.song_count_changed";


    /**
     * Holds all four UI actions, the same set onHandleIntent handles.
     */
    public static final String ALL[] = {
            PLAYLIST_CREATED,
            SHOW_PLAYER_SCREEN,
            WIDGET_CFG_CHANGED,
            WIDGET_SONG_COUNT_CHANGED
    };

    /**
     * Always passes true as handlerMode to EventBusBase.
     */
    public UIEventBus(Context context, String etype[]) { super(context, true, etype); }
    protected void OnPlaylistCreated() { }
    protected void OnShowPlayerScreen() { }
    protected void OnWidgetConfigChanged() { }
    protected void OnSongCountChanged() { };

    /**
     * Actions not matched below fall through and are ignored, whereas the playback bus throws for
     * an unknown action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();

        if(PLAYLIST_CREATED.equals(action)) {
            OnPlaylistCreated();
        } else if(SHOW_PLAYER_SCREEN.equals(action)) {
            OnShowPlayerScreen();
        } else if(WIDGET_SONG_COUNT_CHANGED.equals(action)) {
            OnSongCountChanged();
        } else if(WIDGET_CFG_CHANGED.equals(action)) {
            OnWidgetConfigChanged();
        }
    }

    public void playlistCreated() {
        Intent intent = new Intent(PLAYLIST_CREATED);
        send(intent);
    }

    public void showPlayer() {
        Intent intent = new Intent(SHOW_PLAYER_SCREEN);
        send(intent);
    }

    public void widgetConfigChanged() {
        Intent intent = new Intent(WIDGET_CFG_CHANGED);
        send(intent);
    }

    public void songCountChanged() {
        Intent intent = new Intent(WIDGET_SONG_COUNT_CHANGED);
        send(intent);
    }
}
