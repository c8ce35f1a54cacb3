/*
 * Signs in through J16Ui as the shared returning user, opens the Songs list and opens the menu of
 * row 1. Both tests then check the app's output against the driver's server library. Sharing must
 * hand out a chooser whose link serves exactly that song's audio bytes. The tags screen must show
 * the server record's fields and a path built from them. The Track returned by the row menu
 * supplies the id used to find the same record on the server.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.ui.ActivityTagInfo;
import com.calrazo.homedj.ui.TracksActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Jobs 42 and 43: sharing a song, and a song's tags and info, from the song menu of the Songs list. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndTagInfoTest {
    /** The app keeps its session between the tests of a class (one process), so they share one user. */
    static final String USER = "j16songs";

    @Test
    public void sharingASongSendsALinkThatPlaysIt() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        TracksActivity songs = ui.openSongs(ui.startReturningUser(USER));
        // The menu call returns the row's item, which is kept to look up the same song on the
        // server afterwards.
        Track song = (Track) ui.openRowMenu(songs, 1);
        assertTrue(ui.clickPopupItem(11));

        // The chooser leaves the app as an outside intent, and the ACTION_SEND intent it wraps is
        // carried in its EXTRA_INTENT.
        Intent chooser = ui.waitForOutside(i -> Intent.ACTION_CHOOSER.equals(i.getAction()), 20000);
        assertNotNull("the app offers the share chooser", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("I liked this song.", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("http://"));
        Library.Track shared = d.server.library.track(song.id);
        // The link is fetched over HTTP and compared byte for byte with the server's audio for
        // that track. This proves the link reaches and plays that song, not merely that it looks
        // like a URL.
        assertArrayEquals("the link plays the shared song", d.server.library.audio(shared), fetch(link));
    }

    @Test
    public void tagsAndInfoShowTheSongAndItsFileOnTheHomeComputer() throws Exception {
        AppDriver d = new AppDriver();
        J16Ui ui = new J16Ui(d);
        TracksActivity songs = ui.openSongs(ui.startReturningUser(USER));
        Track song = (Track) ui.openRowMenu(songs, 1);
        assertTrue(ui.clickPopupItem(200));

        ActivityTagInfo info = ui.runUntilScreen(ActivityTagInfo.class, 10000);
        assertNotNull(info);
        View row = info.findViewById(R.id._info_server_path_row);
        // The texts below are read only after the path row has become visible within ten seconds.
        assertTrue("the home computer's file path is shown", ui.runUntil(() -> row.getVisibility() == View.VISIBLE, 10000));
        Library.Track t = d.server.library.track(song.id);
        assertEquals(t.n, text(info, R.id._info_title));
        assertEquals(t.pn, text(info, R.id._info_artist));
        assertEquals(t.an, text(info, R.id._info_album));
        assertEquals(String.valueOf(t.y), text(info, R.id._info_year));
        String path = text(info, R.id._info_server_path);
        // The path must contain t.an and end with t.n, a dot and t.t. For a track with n "Field
        // Note 01" and t "wav", it must end in "Field Note 01.wav".
        assertTrue(path, path.contains(t.an) && path.endsWith(t.n + "." + t.t));
    }

    /**
     * Throws ClassCastException when the view is not a TextView, and NullPointerException when the
     * id is not on the screen.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the whole response body. HttpURLConnection throws on an error status, so a broken link
     * fails the test instead of returning an empty array.
     */
    static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // With an 8192-byte buffer, read blocks until at least one byte arrives or returns -1
            // at the end. The loop therefore stops only at the end of the body.
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toByteArray();
        } finally {
            // Disconnecting in finally releases the connection even when the read throws.
            c.disconnect();
        }
    }
}
