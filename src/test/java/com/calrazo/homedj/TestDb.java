/*
 * Makes a test's database behave as in a new process. start first calls stop, deletes the database
 * file only for a fresh install, and then calls DB.Init. stop closes the open DB singleton, clears
 * the static field that holds it, and nulls the cached statements.
 */
package com.calrazo.homedj;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.Artist;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.domain.DownloadService;
import com.calrazo.homedj.domain.PlaylistSyncService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app's database as a process sees it. Statics outlive a Robolectric test, so the open
 * connection and the statements compiled against it are dropped as a process end would.
 */
final class TestDb {
    /**
     * These classes keep static SQLiteStatement fields compiled against the connection that stop
     * closes, so those fields are cleared along with it.
     */
    private static final Class<?>[] STATEMENT_HOLDERS = {Track.class, Playlist.class, PlaylistItem.class,
            Album.class, Artist.class, FileDownloadInfo.class, DownloadService.class, PlaylistSyncService.class};

    static void start(Context context, boolean freshInstall) throws Exception {
        stop();
        // Without freshInstall the file is kept, so the data of the earlier process is reopened.
        if (freshInstall) context.deleteDatabase("HomeDJ.db");
        DB.Init(context);
    }

    static void stop() throws Exception {
        Field self = DB.class.getDeclaredField("_self");
        self.setAccessible(true);
        DB open = (DB) self.get(null);
        if (open != null) open.close();
        // After this field is cleared, the next DB.Init builds a new instance instead of reusing
        // the closed one.
        self.set(null, null);
        // Every static field whose declared type is exactly SQLiteStatement is set to null in
        // these classes, whatever its name.
        for (Class<?> c : STATEMENT_HOLDERS)
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == SQLiteStatement.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
    }
}
