/*
 * The test checks that a crash on a background thread is both sent to the server's LogError
 * endpoint and stored in the local errors table. That table entry is keyed by the message with a
 * "CRASH: " prefix and records the exception's class name.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An uncaught exception reaches MuzecastApplication.onError through the analytics crash reporter. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private static String storedError(String message) {
        // Returns the type_s of the first errors-table row whose message matches, or null when
        // there is none, so a test can wait for the row to appear.
        return DB.Execute("CrashReportTest", db -> {
            try (Cursor c = db.rawQuery("SELECT type_s FROM " + DB.TABLE_ERRORS + " WHERE message_s = ?", new String[]{message})) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        });
    }

    @Test
    public void anUncaughtExceptionIsReportedToTheServerAndKept() throws Exception {
        AppDriver d = PlaybackHelp.signedIn("t13b_crash");
        // The exception escapes the thread's run method uncaught, so the process's default
        // uncaught-exception handler deals with it.
        Thread worker = new Thread(() -> { throw new IllegalStateException("t13b worker gave up"); }, "t13b-worker");
        worker.start();
        // join waits for the thread to die, so the report has been triggered before the driver
        // starts waiting for its effects.
        worker.join();
        assertTrue(d.runUntil(() -> PlaybackHelp.requested(d, "POST /mobile/utility/LogError/"), 10000));
        assertTrue(d.runUntil(() -> storedError("CRASH: t13b worker gave up") != null, 5000));
        assertEquals(IllegalStateException.class.getName(), storedError("CRASH: t13b worker gave up"));
    }
}
