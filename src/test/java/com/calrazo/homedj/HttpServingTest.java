/*
 * Runs HttpStreamerNew's loopback server against tracks placed in a fresh NowPlayingQueue and a
 * test database, and reads its answers over a raw socket. setUp swaps the queue's static instance
 * by reflection and tearDown puts the earlier one back, so the app's sign-in never runs. Each test
 * writes a cache file, records the total size and the bytes written through Track.Update, sends a
 * GET written by hand, and parses the status line, headers and body with small stream readers. A
 * complete file is checked against a Range answer, and a partly written file against a chunked
 * answer that only ends once the rest is appended and Update marks it complete.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.calrazo.homedj.HttpServer.HttpStreamerNew;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The loopback streamer that a cast device plays a track's cache file from
 * (TrackPlayer: HttpStreamerNew.Current().BaseUrl() + track id).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServingTest {
    private Application app;
    private Field queueField;
    /**
     * The queue instance that was there before the test, restored in tearDown.
     */
    private Object queueBefore;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestDb.start(app, true);
        // NowPlayingQueue.Initialize would also run the whole sign-in sequence; the streamer only
        // looks its tracks up in the queue.
        queueField = NowPlayingQueue.class.getDeclaredField("_self");
        queueField.setAccessible(true);
        queueBefore = queueField.get(null);
        Constructor<NowPlayingQueue> c = NowPlayingQueue.class.getDeclaredConstructor();
        c.setAccessible(true);
        // A new queue made through the private constructor starts empty, so the only tracks the
        // streamer finds are the ones the test adds.
        queueField.set(null, c.newInstance());
    }

    @After
    public void tearDown() throws Exception {
        queueField.set(null, queueBefore);
        TestDb.stop();
    }

    /** A queued track whose cache file holds the first {@code written} bytes of {@code data}. */
    private Track queuedTrack(final long id, byte[] data, int written) throws IOException {
        final Track t = new Track();
        t.id = id; t.n = "Song"; t.an = "Album"; t.pn = "Artist"; t.d = 100;
        // The track's row is saved first. Update then records the full length and the bytes
        // written so far, so a file with written below data.length counts as still downloading.
        // The track is queued last, because the streamer looks it up there.
        DB.Execute("save", new OnDbExecute<Object>() {
            public Object run(SQLiteDatabase db) { t.Save(db); return null; }
        });
        File file = new File(app.getCacheDir(), id + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data, 0, written); }
        t.Update(data.length, written, QualityEnum.Optimal, file.getPath());
        NowPlayingQueue.Current().Queue().add(new TrackPlayer(PlaylistItem.CastFrom(t)));
        return t;
    }

    private static byte[] audio(int size) {
        byte[] b = new byte[size];
        // Seeding with the size gives the same bytes for the same size on every run.
        new Random(size).nextBytes(b);
        return b;
    }

    /**
     * The port comes from the streamer's BaseUrl, but the connection always goes to 127.0.0.1. The
     * 10 s read timeout turns a stalled answer into an exception instead of a hang. Each header in
     * extraHeaders must end in CRLF, and the final CRLF ends the request.
     */
    private static Socket request(long trackId, String extraHeaders) throws IOException {
        URL base = new URL(HttpStreamerNew.Current().BaseUrl());
        Socket s = new Socket("127.0.0.1", base.getPort());
        s.setSoTimeout(10000);
        s.getOutputStream().write(("GET /" + trackId + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + extraHeaders + "\r\n").getBytes("US-ASCII"));
        return s;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        // Reads up to LF and drops every CR. A close before LF throws, so a cut-off header never
        // passes for a line.
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') b.write(c);
        }
        return b.toString("US-ASCII");
    }

    /** Status line under "", then headers by lower-case name. */
    private static Map<String, String> head(InputStream in) throws IOException {
        Map<String, String> h = new HashMap<>();
        h.put("", line(in));
        for (String l = line(in); !l.isEmpty(); l = line(in))
            h.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
        return h;
    }

    private static byte[] rest(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until end of stream, so it relies on the server closing the connection after the
        // body, or the read timeout throws.
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static byte[] dechunk(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Each size line is hex, and each chunk's data is followed by CRLF. The zero-size chunk
        // ends the loop, and the final empty line means no trailers are expected. For example, a
        // line "4e20" reads 20000 bytes.
        for (int size; (size = Integer.parseInt(line(in).trim(), 16)) > 0; ) {
            for (int i = 0; i < size; i++) {
                int c = in.read();
                if (c < 0) throw new IOException("chunk cut short");
                b.write(c);
            }
            assertEquals("", line(in));
        }
        assertEquals("", line(in));
        return b.toByteArray();
    }

    @Test
    public void rangeOfACachedTrackIsServedFromItsOffset() throws Exception {
        byte[] data = audio(50000);
        queuedTrack(501, data, data.length);

        try (Socket s = request(501, "Range: bytes=12345-\r\n")) {
            InputStream in = s.getInputStream();
            Map<String, String> h = head(in);
            assertTrue(h.get(""), h.get("").startsWith("HTTP/1.1 206"));
            // With 50000 bytes and a start at 12345, the last byte is 49999 and the length is
            // 50000 − 12345 = 37655.
            assertEquals("bytes 12345-49999/50000", h.get("content-range"));
            assertEquals("37655", h.get("content-length"));
            assertArrayEquals(Arrays.copyOfRange(data, 12345, data.length), rest(in));
        }
    }

    @Test
    public void trackStillDownloadingIsSentChunkedUntilItsFileIsComplete() throws Exception {
        byte[] data = audio(70000);
        // Only 20000 of the 70000 bytes are on disk when the request is made.
        Track t = queuedTrack(502, data, 20000);

        try (Socket s = request(502, "")) {
            InputStream in = s.getInputStream();
            Map<String, String> h = head(in);
            assertTrue(h.get(""), h.get("").startsWith("HTTP/1.1 200"));
            assertEquals("chunked", h.get("transfer-encoding"));

            // The remaining 50000 bytes are appended while the response is already open. Update
            // with written equal to the total marks the file complete, after which the chunked
            // body must carry all 70000 bytes and end.
            try (FileOutputStream out = new FileOutputStream(t.get_LocalPath(), true)) {
                out.write(data, 20000, data.length - 20000);
            }
            t.Update(data.length, data.length, QualityEnum.Optimal, t.get_LocalPath().getPath());

            assertArrayEquals(data, dechunk(in));
        }
    }
}
