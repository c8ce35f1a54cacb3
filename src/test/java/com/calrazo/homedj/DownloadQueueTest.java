/*
 * Exercises the download queue screen against the stub server. Songs queued on mobile data wait,
 * Wi-Fi resumes them, and removing one song, Pause All and Cancel All change what stays queued and
 * what is pinned. Downloads.Hold freezes the server's reply for one song until release, which lets
 * a test observe the current-download panel and the notification, and cancel or pause in the
 * middle of a transfer. The static helpers open Albums or the queue and read row titles and the
 * list header, which the tests compare with exact strings.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.calrazo.homedj.Model.Storage;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.ui.AlbumsActivity;
import com.calrazo.homedj.ui.DownloadQueueActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.wcf.TrackService;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.Downloads;
import com.calrazo.stubs.server.Streaming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

    /**
     * Takes the first text of each row on the current screen as its title, so callers use it only
     * while the queue is showing.
     */
    static List<String> titles(AppDriver d) {
        List<String> out = new ArrayList<>();
        for (List<String> r : DownloadUi.rows(d.current)) out.add(r.get(0));
        return out;
    }

    @Test
    public void queueScreenShowsProgressAndStopsOneDownload() throws Throwable {
        AppDriver d = new AppDriver();
        // on mobile data the album's songs wait in the queue (downloads are for Wi-Fi only)
        TheWallActivity wall = DownloadUi.start(d, "j15_queue", false);
        assertNotNull(wall);
        // Clicks the _main view inside the wall's albums tile to open the Albums screen.
        wall.findViewById(R.id._albums).findViewById(R.id._main).performClick();
        assertNotNull(d.runUntilScreen(AlbumsActivity.class, 20000));
        assertTrue(d.runUntil(() -> DownloadUi.row(d.current, "Late Set") != null, 20000));
        assertTrue(DownloadUi.rowMenu(d.current, "Late Set", "Download"));
        assertTrue(d.runUntil(() -> ShadowToast.showedToast("Connect to WiFi for download."), 20000));

        assertTrue(DownloadUi.nav(d.current, "Download Queue"));
        DownloadQueueActivity q = d.runUntilScreen(DownloadQueueActivity.class, 20000);
        assertNotNull(q);
        assertTrue(d.runUntil(() -> titles(d).size() == 4, 20000));
        // All four songs of Late Set wait in album order, and the header counts them while paused.
        assertEquals("[Walking Bass, Smoky Room, Blue Hour, Midnight Swing]", titles(d).toString());
        assertEquals("DOWNLOAD QUEUE IS PAUSED. 4 ITEMS", header(q));

        // a song taken off the queue
        DownloadUi.clickRow(q, DownloadUi.row(q, "Midnight Swing"));
        // Clicking a queue row asks for confirmation, and the positive button removes the song,
        // leaving three.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.runUntil(() -> titles(d).size() == 3, 20000));

        // on Wi-Fi the queue resumes; the first song is held up by the computer, then stopped
        DownloadUi.network(d.app, true);
        // Holds the server's reply for Walking Bass under the signed-in user's token, so its
        // download stays in progress until release.
        Downloads.Hold hold = new Downloads(d.server).hold(SecurityToken.Current().UserToken(), DownloadUi.track(d, "Walking Bass").id);
        // While paused, the title menu offers Resume; once running, it offers Pause in that place,
        // as the next test checks.
        assertEquals("[Cancel All Downloads, Resume All Downloads]", DownloadUi.openTitleMenu(q).toString());
        assertTrue(DownloadUi.choose(q, "Resume All Downloads"));
        assertTrue(d.runUntil(hold::asked, 20000));
        assertTrue(d.runUntil(() -> "Walking Bass".equals(DownloadUi.text(q, R.id._download_title)), 20000));
        assertEquals(View.VISIBLE, q.findViewById(R.id._download_status).getVisibility());
        assertEquals("Blue Note Trio - Late Set", DownloadUi.text(q, R.id._download_line2));
        // Nothing has arrived while the reply is held, so the counter starts at 0kb.
        assertTrue(DownloadUi.text(q, R.id._download_kb), DownloadUi.text(q, R.id._download_kb).startsWith("0kb of "));
        assertEquals("Downloading", DownloadUi.rows(q).get(0).get(1));
        NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 9999 shows the running download, with the song title as its content text.
        Notification note = shadowOf(nm).getNotification(9999);
        assertNotNull("the download shows in the notification area", note);
        assertEquals("Walking Bass", shadowOf(note).getContentText().toString());
        q.findViewById(R.id._download_cancel).performClick();
        // The cancel button reads Cancelling while the held transfer has not ended.
        assertEquals("Cancelling", DownloadUi.text(q, R.id._download_cancel));
        // One driver step lets the cancel click take effect before the hold is released.
        d.step();
        hold.release();
        assertTrue(d.runUntil(() -> ShadowToast.showedToast("Track Walking Bass download is canceled."), 20000));
        assertTrue(d.runUntil(() -> titles(d).isEmpty(), 20000));
        // the panel showed each song's progress to the end, then closed
        long kb = d.server.library.audio(DownloadUi.track(d, "Blue Hour")).length / 1000;
        assertEquals("Blue Hour", DownloadUi.text(q, R.id._download_title));
        assertEquals(kb + "kb of " + kb + "kb", DownloadUi.text(q, R.id._download_kb));
        // The panel keeps showing the last finished song, Blue Hour, until it is hidden, and then
        // the download notification is gone.
        assertTrue(d.runUntil(() -> q.findViewById(R.id._download_status).getVisibility() == View.GONE, 10000));
        assertNull(shadowOf(nm).getNotification(9999));

        // The cancelled song and the removed song end up unpinned, while the two that downloaded
        // are pinned and hold the server's bytes.
        assertFalse(Track.Get(DownloadUi.track(d, "Walking Bass").id).get_IsPinned());
        assertFalse(Track.Get(DownloadUi.track(d, "Midnight Swing").id).get_IsPinned());
        for (String title : new String[]{"Smoky Room", "Blue Hour"}) {
            assertTrue(DownloadUi.pinned(d, title));
            DownloadUi.assertHasServerBytes(d, title);
        }
        DownloadUi.back(q);
        assertTrue(q.isFinishing());
    }

    /** Opens the album's menu on the Albums screen and chooses Download. */
    static void downloadAlbum(AppDriver d, String album) {
        assertTrue(DownloadUi.nav(d.current, "Albums"));
        assertNotNull(d.runUntilScreen(AlbumsActivity.class, 20000));
        // Waits for the album row because the list fills in after the screen opens.
        assertTrue(d.runUntil(() -> DownloadUi.row(d.current, album) != null, 20000));
        assertTrue(DownloadUi.rowMenu(d.current, album, "Download"));
    }

    static DownloadQueueActivity openQueue(AppDriver d) {
        assertTrue(DownloadUi.nav(d.current, "Download Queue"));
        DownloadQueueActivity q = d.runUntilScreen(DownloadQueueActivity.class, 20000);
        assertNotNull(q);
        return q;
    }

    /**
     * The header is the first text under _list_header and reports the paused, empty or count
     * state.
     */
    static String header(DownloadQueueActivity q) { return DownloadUi.texts(q, R.id._list_header).get(0); }

    @Test
    public void pauseAllStopsAfterTheCurrentSongAndCancelAllEmptiesTheQueue() throws Throwable {
        AppDriver d = new AppDriver();
        assertNotNull(DownloadUi.start(d, "j15_queue", false));
        downloadAlbum(d, "Signals");
        assertTrue(d.runUntil(() -> ShadowToast.showedToast("Connect to WiFi for download."), 20000));
        DownloadQueueActivity q = openQueue(d);
        // The Signals album queues three songs.
        assertTrue(d.runUntil(() -> titles(d).size() == 3, 20000));

        DownloadUi.network(d.app, true);
        // Holds Boot Sequence, the first song, so Pause can be chosen while it is downloading.
        Downloads.Hold hold = new Downloads(d.server).hold(SecurityToken.Current().UserToken(), DownloadUi.track(d, "Boot Sequence").id);
        DownloadUi.services(d);
        assertTrue(DownloadUi.openTitleMenu(q).contains("Resume All Downloads"));
        assertTrue(DownloadUi.choose(q, "Resume All Downloads"));
        assertTrue(d.runUntil(hold::asked, 20000));
        DownloadUi.services(d);
        assertEquals("[Cancel All Downloads, Pause All Downloads]", DownloadUi.openTitleMenu(q).toString());
        assertTrue(DownloadUi.choose(q, "Pause All Downloads"));
        DownloadUi.services(d);
        // The hold is released only after Pause was chosen, so the current song still finishes and
        // Pause takes effect after it.
        hold.release();
        // Polls until the header says paused and two songs remain; Boot Sequence has left the
        // queue and is pinned.
        assertTrue(d.runUntil(() -> { DownloadUi.services(d); return header(q).startsWith("DOWNLOAD QUEUE IS PAUSED") && titles(d).size() == 2; }, 20000));
        assertEquals("[Packet Loss, Carrier Wave]", titles(d).toString());
        assertTrue(Track.Get(DownloadUi.track(d, "Boot Sequence").id).get_IsPinned());

        assertTrue(DownloadUi.openTitleMenu(q).contains("Resume All Downloads"));
        // Cancel All also asks for confirmation, and confirming empties the queue and leaves the
        // waiting songs unpinned.
        assertTrue(DownloadUi.choose(q, "Cancel All Downloads"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.runUntil(() -> titles(d).isEmpty(), 20000));
        assertEquals("DOWNLOAD QUEUE IS EMPTY", header(q));
        assertFalse(Track.Get(DownloadUi.track(d, "Packet Loss").id).get_IsPinned());
        assertFalse(Track.Get(DownloadUi.track(d, "Carrier Wave").id).get_IsPinned());
        DownloadUi.back(q);
    }

    @Test
    public void aSongTheComputerRefusesStaysInTheQueueWithItsError() throws Throwable {
        AppDriver d = new AppDriver();
        // The last argument true starts on Wi-Fi, so the album's downloads start at once.
        assertNotNull(DownloadUi.start(d, "j15_queue", true));
        // The server refuses Tidewater for this user before the album is queued.
        new Downloads(d.server).refuse(SecurityToken.Current().UserToken(), DownloadUi.track(d, "Tidewater").id);
        downloadAlbum(d, "Harbour");
        // A throw from the lookup counts as not yet pinned, so polling goes on until Last Ferry is
        // pinned or 30 seconds pass.
        assertTrue(d.runUntil(() -> {
            try { return Track.Get(DownloadUi.track(d, "Last Ferry").id).get_IsPinned(); } catch (Throwable e) { return false; }
        }, 30000));
        DownloadQueueActivity q = openQueue(d);
        assertTrue(d.runUntil(() -> titles(d).size() == 1, 20000));
        // The refused song is the only row left; its texts are the title, the Not Found error, the
        // album and the artist.
        assertEquals("[Tidewater, Not Found, Harbour, Amber Lanes]", DownloadUi.rows(q).get(0).toString());
        // With only the failed song left, the header reads paused with 1 item.
        assertEquals("DOWNLOAD QUEUE IS PAUSED. 1 ITEMS", header(q));
        assertTrue(Track.Get(DownloadUi.track(d, "Salt and Stone").id).get_IsPinned());
        assertFalse(Track.Get(DownloadUi.track(d, "Tidewater").id).get_IsPinned());

        // the user takes it off the queue
        DownloadUi.clickRow(q, DownloadUi.row(q, "Tidewater"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(d.runUntil(() -> titles(d).isEmpty(), 20000));
        DownloadUi.back(q);
    }

    @Test
    public void aStartAskedForDuringADownloadTriesTheQueueAgain() throws Throwable {
        AppDriver d = new AppDriver();
        assertNotNull(DownloadUi.start(d, "j15_queue", true));
        String token = SecurityToken.Current().UserToken();
        long walkingBass = DownloadUi.track(d, "Walking Bass").id;
        // Holds Walking Bass so that a second request arrives while it is still downloading.
        Downloads.Hold hold = new Downloads(d.server).hold(token, walkingBass);
        DownloadUi.songs(d);
        DownloadUi.downloadSong(d, "Walking Bass");
        assertTrue(d.runUntil(hold::asked, 20000));
        // while Walking Bass downloads, the user asks for Blue Hour too, and the storage fills up
        // (80 MB free: a download must leave 100 MB)
        DownloadUi.downloadSong(d, "Blue Hour");
        // Both songs must be queued before the storage shrinks.
        assertTrue(d.runUntil(() -> DownloadUi.queue().size() == 2, 20000));
        d.settle(1000, 10000);
        // 20,000 available blocks of Robolectric's 4,096-byte block size are about 82 MB, which is
        // under the 100 MB a download must leave.
        ShadowStatFs.registerStats(Storage.MusicFolder(d.app).getParent(), 1 << 20, 20000, 20000);
        hold.release();

        // the running download stops at Walking Bass; the start made for Blue Hour tries the queue again
        String stream = "GET " + Streaming.STREAM + "/" + token + "/" + walkingBass;
        assertTrue("Walking Bass is tried again", d.runUntil(() -> Collections.frequency(DownloadUi.requestsSince(d, 0), stream) == 2, 30000));
        // After the retry, Walking Bass carries the space error and Blue Hour waits with nothing
        // after its colon.
        assertTrue(d.runUntil(() -> DownloadUi.queue().toString().equals(
            "[Walking Bass:Not enough space to save song: Walking Bass, Blue Hour:]"), 20000));
        // This class has no @After, so the test clears the download state itself for the tests
        // that follow.
        TrackService.dbResetDownloadState(true);
    }
}
