/*
 * Collects the helpers the account tests use. They reset process-wide state between tests, set the
 * device's network, and wait for and operate dialogs, screens, the navigation drawer and the
 * settings list. They also read what the stub server recorded. Waits go through AppDriver.runUntil
 * with a condition and a time limit; on time-out a helper returns null or false and leaves the
 * assertion to the test. Several helpers reach into Android and Robolectric internals by
 * reflection: a static field of WebApiSettings, the main message queue's list, and a task result's
 * fields.
 */
package com.calrazo.homedj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.api.WebApiSettings;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.ui.ExitActivity;
import com.calrazo.homedjlib.R;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helpers for the start and account jobs: the state a new process or a fresh install starts with,
 * the dialogs the app shows, and the exit screen, whose last step ends the process.
 */
class AccountUi {

    /**
     * The app driver, except that a screen which finishes itself in onCreate is destroyed at once and never
     * started, as Android does (the splash of a fresh install would otherwise bind to the player service in
     * onStart and run the start sequence behind the sign-in screens).
     */
    /**
     * What a new process starts with, for the static state the start path reads: nothing playing or queued,
     * no start sequence run, online, no server version checked yet, no recovery PIN, the sign-in service's
     * address not yet looked up. (Tests of one class share one process.)
     */
    static void newProcess() {
        // The queue is cleared only when one exists, so the reset also works before anything has
        // created it.
        if (NowPlayingQueue.Current() != null) NowPlayingQueue.Current().clear();
        NowPlayingQueue.InitController().Close();
        // Reset by field name through reflection, so renaming that field in WebApiSettings breaks
        // this helper at run time, not at compile time.
        ReflectionHelpers.setStaticField(WebApiSettings.class, "_securityAuthUrl", null);
        WCFClient.SetOfflineMode(false);
        SecurityToken.ServerVersion = null;
        SecurityToken.SecPin = null;
    }

    /** A new process on a fresh install: the app's preferences (and stored credentials) start empty. */
    static void freshInstall(AppDriver d) {
        newProcess();
        // Clearing the cached instance first keeps the previous test's preferences from carrying
        // over into the new load.
        Preferences._this = null;
        Preferences.load(d.app, SecurityToken.GetDeviceInfo().DeviceID);
    }

    /** A user who has accepted the terms, seen this version's notes and dealt with the security-question reminder. */
    static void pastFirstRunPrompts() {
        // Each call records one prompt as handled; together they skip all three first-run prompts.
        Preferences.Current().TermsAccepted();
        Preferences.Current().UpdateShowWhatIsNew();
        Preferences.Current().ShouldNotifyAboutSecurityQuestion(false);
    }

    /** Makes Wi-Fi (or mobile data) the device's active, connected network. */
    static void network(Context app, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(ni);
    }

    /** Runs the app until a dialog with the title is showing; returns it, or null. */
    static AlertDialog dialog(AppDriver d, String title, long ms) {
        final AlertDialog[] found = new AlertDialog[1];
        // A one-slot array holds the result because the lambda cannot assign a local. It is set
        // only on a match, so a time-out returns null.
        d.runUntil(() -> {
            Dialog dl = ShadowDialog.getLatestDialog();
            // Only the most recent dialog is checked, so an older dialog with this title still
            // showing beneath a newer one is not found.
            if (dl instanceof AlertDialog && dl.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dl).getTitle()))) {
                found[0] = (AlertDialog) dl;
                return true;
            }
            return false;
        }, ms);
        return found[0];
    }

    static String message(AlertDialog dl) {
        // String.valueOf turns a missing message into the text "null" rather than null.
        return String.valueOf(shadowOf(dl).getMessage());
    }

    static void click(AlertDialog dl, int which) {
        // which is one of the DialogInterface BUTTON_ constants; a dialog without that button
        // gives null here and the click throws.
        dl.getButton(which).performClick();
    }

    static void type(View screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(View screen, int id) {
        // As in message, a null text comes back as the string "null".
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    static String error(View screen, int id) {
        CharSequence e = ((TextView) screen.findViewById(id)).getError();
        // A field with no error gives null, not an empty string.
        return e == null ? null : e.toString();
    }

    /** The texts the screen shows. */
    static List<String> texts(View screen) {
        List<String> out = new ArrayList<>();
        // AppDriver.visibleTexts does the collecting and appends to the list.
        AppDriver.visibleTexts(screen, out);
        return out;
    }

    /** The last mail the sign-in service sent to the address. */
    static String lastMail(AppDriver d, String to) {
        String text = null;
        // The list's lock is held while iterating, so code that also synchronizes on it cannot
        // change it mid-loop. The address match ignores case, the last match wins, and null means
        // no mail was found.
        synchronized (d.server.accounts.mail) {
            for (com.calrazo.stubs.server.Accounts.Mail m : d.server.accounts.mail) if (to.equalsIgnoreCase(m.to)) text = m.text;
        }
        return text;
    }

    /**
     * The exit screen stops the services in the background and then, on the main thread, ends the process
     * with System.exit, which would end the test JVM too. Waits for its background work to hand the result to
     * the main thread and takes that one message out of the queue; the main looper can run on afterwards.
     */
    static boolean keepProcessAlive(long ms) {
        // Scans the queue repeatedly until the deadline, sleeping 20 ms between scans.
        long end = System.currentTimeMillis() + ms;
        MessageQueue queue = Looper.getMainLooper().getQueue();
        while (System.currentTimeMillis() < end) {
            // Android's MessageQueue locks itself while changing its pending list, so holding that
            // lock gives a consistent chain to walk. mMessages is the head of that list, and each
            // message links to the next.
            synchronized (queue) {
                for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                    // The class is matched by name because AsyncTaskResult is a private nested
                    // class of AsyncTask.
                    if (m.obj != null && m.obj.getClass().getName().equals("android.os.AsyncTask$AsyncTaskResult")) {
                        Object task = ReflectionHelpers.getField(m.obj, "mTask");
                        // Only results from ExitActivity's nested or anonymous task classes match;
                        // results of other tasks stay queued.
                        if (task.getClass().getName().startsWith(ExitActivity.class.getName() + "$")) {
                            // Removing by what and obj drops just this pending result and leaves
                            // the rest of the queue untouched.
                            m.getTarget().removeMessages(m.what, m.obj);
                            return true;
                        }
                    }
                }
            }
            AppDriver.sleep(20);
        }
        // False means the exit task's result never reached the queue before the deadline.
        return false;
    }

    /**
     * Runs the app until it starts an intent with the action for another app (the driver drops those; every
     * start is also logged "for result", which the driver doesn't read).
     */
    static Intent outsideIntent(AppDriver d, String action, long ms) {
        final Intent[] found = new Intent[1];
        d.runUntil(() -> {
            ShadowActivity.IntentForResult r;
            // Each pass drains every logged start, so each start is consumed as it is checked. A
            // later match replaces an earlier one.
            while ((r = shadowOf(d.app).getNextStartedActivityForResult()) != null) {
                // Only intents with no component set and the wanted action count.
                if (r.intent.getComponent() == null && action.equals(r.intent.getAction())) found[0] = r.intent;
            }
            return found[0] != null;
        }, ms);
        return found[0];
    }

    /** The browser opens the page at the address, the user signed in there (HTTP Basic); returns the HTTP status. */
    static int browse(android.net.Uri page, String user, String password) throws java.io.IOException {
        // Opens a real java.net connection rather than going through any Android shadow.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(page.toString()).openConnection();
        // The credential is user:password, encoded as UTF-8 bytes and then Base64.
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        try {
            return c.getResponseCode();
        } finally {
            // The connection is closed whether or not reading the status throws.
            c.disconnect();
        }
    }

    /** The user comes back to the screen from another app: its pause and stop, then restart, start and resume run. */
    static void backFromOtherApp(Activity a) {
        // The lifecycle calls go through Instrumentation in the order Android uses when the user
        // returns, so each callback's side effects run as they would on a device.
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(a);
        in.callActivityOnStop(a);
        in.callActivityOnRestart(a);
        in.callActivityOnStart(a);
        in.callActivityOnResume(a);
    }

    /** Opens the navigation drawer, taps the item with the text and lets the drawer close (its action runs then). */
    static boolean nav(Activity a, String text) {
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        ListView list = (ListView) a.findViewById(R.id.left_drawer);
        // The drawer opens without animation, and idling the main looper then runs the work this
        // queues.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // Each row view is built fresh from the adapter and searched for the text, and that
            // same view is the one clicked.
            View v = ad.getView(i, null, list);
            if (texts(v).contains(text)) {
                list.performItemClick(v, i, ad.getItemId(i));
                // The drawer slides shut frame by frame; its action runs once it is closed.
                for (int f = 0; f < 120 && drawer.isDrawerVisible(GravityCompat.START); f++) {
                    // At most 120 frames of 16 ms, about two seconds, are advanced; computeScroll
                    // moves the drawer's slide on one frame each time.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                    drawer.computeScroll();
                }
                shadowOf(Looper.getMainLooper()).idle();
                // False if the drawer was still visible after the frames ran out; false below
                // means no row had the text.
                return !drawer.isDrawerVisible(GravityCompat.START);
            }
        }
        return false;
    }

    /** Taps the settings entry with the key, as a user would in the list. */
    @SuppressWarnings("deprecation")
    static boolean clickPreference(PreferenceActivity a, String key) {
        ListView list = a.getListView();
        ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Object item = ad.getItem(i);
            // Rows are matched by preference key, not by the title shown; rows that are not
            // Preference items are skipped.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Returns true as soon as the click is made, without waiting for whatever the
                // click starts.
                list.performItemClick(ad.getView(i, null, list), i, ad.getItemId(i));
                return true;
            }
        }
        return false;
    }
}
