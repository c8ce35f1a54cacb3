/*
 * Carries the player state shown on home-screen widgets and persists it as one JSON line in the
 * private file widget.dat. Send pushes the object to the four widget providers only while the
 * screen is on, then optionally saves it; FromCache reads it back with Gson, replacing the saved
 * IsPlaying with live NowPlayingQueue state.
 */
package com.calrazo.homedj.Model;

import android.content.Context;

import com.google.gson.Gson;
import com.calrazo.Logger;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.PlayerService;
import com.calrazo.homedj.domain.ScreenReceiver;
import com.calrazo.homedj.ui.PlayerWidget_1_4;
import com.calrazo.homedj.ui.PlayerWidget_2x4;
import com.calrazo.homedj.ui.PlayerWidget_2x4l;
import com.calrazo.homedj.ui.PlayerWidget_4x4;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class WidgetData {
    // True only when FromCache found no current queue; as a public field, Gson also writes it into
    // the saved JSON.
    @SuppressWarnings("FieldCanBeLocal")
    public boolean isFromCache;
    public int CurrentSongIndex;
    public int TotalSongs;
    public boolean CanPlay;
    public boolean CanNext;
    public boolean CanPrev;
    public boolean IsPlaying;
    public String SongTitle;
    public String Artist;
    public String Album;
    public int CurrentTime;
    public int TotalTime;
    public long AlbumHash;
    public String Reason;

    public WidgetData() {
    }

    public WidgetData(String message) {
        Reason = message;
    }

    public static WidgetData FromJson(String json) {
        Gson gson = new Gson();
        WidgetData w = gson.fromJson(json, WidgetData.class);
        return w;
    }

    // Returns null when widget.dat is missing or on any read or parse failure. An empty file also
    // ends as null: readLine gives null, Gson returns null for it, and the next field access
    // throws into the handler.
    public static WidgetData FromCache(Context ctx) {
        WidgetData w = null;
        FileInputStream fos = null;
        try {
            File f = ctx.getFileStreamPath("widget.dat");
            if (!f.exists())
                return null;
            fos = ctx.openFileInput("widget.dat");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fos));
            String line = reader.readLine();
            w = WidgetData.FromJson(line);
            // The saved IsPlaying is always overwritten; with no queue, e.g. after a process
            // restart, the widget shows paused whatever was stored.
            if (NowPlayingQueue.Current() != null) {
                w.isFromCache = false;
                w.IsPlaying = NowPlayingQueue.Current().IsPlaying();
            } else {
                w.isFromCache = true;
                w.IsPlaying = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.Error.Write("FromCache", String.format("Failed to load from local store: %s", e.getMessage()));
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return w;
    }

    public String ToJson() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return json;
    }

    // The cache is written whether or not the screen is on. An exception from any provider skips
    // the remaining providers and the save, and is only printed.
    public void Send(PlayerWidget_1_4 mAppWidgetProvider1x4, PlayerWidget_2x4 mAppWidgetProvider2x4, PlayerWidget_2x4l mAppWidgetProvider2x4l, PlayerWidget_4x4 mAppWidgetProvider4x4, PlayerService context, boolean saveToCache) {
        try {
            if (ScreenReceiver.IsScreenOn) {
                mAppWidgetProvider1x4.updateData(context, this);
                mAppWidgetProvider2x4.updateData(context, this);
                mAppWidgetProvider2x4l.updateData(context, this);
                mAppWidgetProvider4x4.updateData(context, this);

            }
            if (saveToCache) {
                String json = ToJson();
                SaveToCache(context, json);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // Replaces widget.dat; Gson's compact output has no line breaks, so FromCache's single
    // readLine gets it all. Write errors are logged, while a close failure propagates to Send.
    private void SaveToCache(Context ctx, String json) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = ctx.openFileOutput("widget.dat", Context.MODE_PRIVATE);
            fos.write(json.getBytes());
        } catch (Exception ex) {
            Logger.Error.Write(this, "", String.format("Failed to save to locak store: %s", ex.getMessage()));
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    public static void UpdateTrackInfo(Context appContext, Track t) {
    }
}
