/*
 * Stands in for the Android system around the app under Robolectric. The constructor starts a
 * ReplacementServer, registers free storage and builds PlayerService ahead of time, so that its
 * binder answers bindService. open() runs an activity through its lifecycle. step() idles the main
 * looper and then takes the services and activities that the app queued. runUntil, runUntilScreen
 * and settle repeat step() with 25 ms sleeps until a condition holds or the app goes quiet.
 * services and _created record, for each class, the current controller and whether onCreate has
 * run, so that each service is created once and is built again only after it stops itself.
 */
package com.calrazo.homedj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.domain.PlayerService;
import com.calrazo.homedj.ui.LoginActivity;
import com.calrazo.homedj.ui.TheWallActivity;
import com.calrazo.homedj.ui.intro.ActivitySelectSignInMethod;
import com.calrazo.homedjlib.R;
import com.calrazo.stubs.server.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app as Android would under Robolectric: starts the activities and services that the app asks
 * for, binds services, and lets the main looper and the background threads run.
 */
public class AppDriver {
    /**
     * Polled after each step; a lambda or a method reference fits.
     */
    public interface Check { boolean ok(); }

    public final ReplacementServer server;
    public final Application app;
    /**
     * The activity last passed to open(), even one that finished in onCreate.
     */
    public Activity current;
    /**
     * One controller per service class; a rebuilt service replaces the entry.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Whether onCreate ran for the controller now held in services; prepare resets it to false.
     */
    private final Map<Class<?>, Boolean> _created = new HashMap<>();

    public AppDriver() throws Exception {
        server = ReplacementServer.start();
        app = RuntimeEnvironment.getApplication();
        // A device with 4 GB of free storage.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // Built ahead of time so that a screen which binds to the service before starting it still
        // receives its binder.
        prepare(PlayerService.class);
    }

    /** A service instance whose binder is handed to bindService, created (onCreate) when first started. */
    private ServiceController<? extends Service> prepare(Class<? extends Service> cls) {
        ServiceController<? extends Service> c = Robolectric.buildService(cls);
        services.put(cls, c);
        _created.put(cls, false);
        // onBind is called on the instance before onCreate. Only a non-null binder is registered
        // with the shadow application for this component.
        IBinder b = c.get().onBind(new Intent(app, cls));
        if (b != null) shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), b);
        return c;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        // Null for a class that was never prepared. The cast is unchecked and relies on the map
        // key being T's class.
        return c == null ? null : (T) c.get();
    }

    /**
     * Signs the user in as a returning user of this device would be (credentials stored by an earlier
     * sign-in), launches the app and runs it to the wall. The account is made on the server if it is new.
     */
    public TheWallActivity startSignedIn(String user, String password) {
        // The account is made only when missing, so a later call with another password does not
        // change it.
        if (server.accounts.get(user) == null) server.accounts.add(user, password, user + "@example.com");
        // The credentials are written before launch so that the app finds them when it starts.
        Preferences.Current().Secured().UserName(user);
        Preferences.Current().Secured().Password(SecurityToken.EncPassword(password));
        launch();
        // Null when the wall is not the current, unfinished screen within 60 s.
        return runUntilScreen(TheWallActivity.class, 60000);
    }

    /** Launches the app as a fresh install and signs in through the sign-in screens; returns the sign-in screen. */
    public LoginActivity signInThroughScreens(String user, String password) {
        launch();
        ActivitySelectSignInMethod intro = runUntilScreen(ActivitySelectSignInMethod.class, 20000);
        // A null result from runUntilScreen means the screen did not come within the time.
        if (intro == null) throw new AssertionError("a fresh install asks how to sign in");
        intro.findViewById(R.id._intro_sign_in).performClick();
        LoginActivity login = runUntilScreen(LoginActivity.class, 20000);
        ((EditText) login.findViewById(R.id._username)).setText(user);
        ((EditText) login.findViewById(R.id._password)).setText(password);
        // The click only begins signing in; the caller runs the driver to see the outcome.
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /** Launches the app from its launcher intent. */
    public Activity launch() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(i);
    }

    public Activity open(Intent i) {
        try {
            // The intent must name its component. The class is loaded by name and must extend
            // Activity, else asSubclass throws ClassCastException.
            Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i);
            // Set before create, so current names this activity even when it finishes during
            // onCreate.
            current = c.get();
            // Services that the screen starts are created before the bind callbacks run, as on a device;
            // a screen that finishes in onCreate is destroyed without being started.
            c.create();
            if (current.isFinishing()) {
                c.destroy();
                return current;
            }
            // Running this after create and again after start means that services requested in
            // onCreate exist before onStart, and those requested in onStart exist before onResume.
            startServices();
            c.start();
            startServices();
            // null means no saved state, as for a first launch.
            c.postCreate(null).resume().visible();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        return current;
    }

    /** One round: runs the main looper, then starts what the app asked for. True when something was started. */
    public boolean step() {
        // Posted main-thread work runs first; it may queue the services and activities that are
        // taken below.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication sa = shadowOf(app);
        boolean any = startServices();
        // Only one activity is opened per step; any others wait for later steps.
        Intent a = sa.getNextStartedActivity();
        // Intents without a component are taken off the queue and dropped.
        if (a != null && a.getComponent() != null) {
            open(a);
            any = true;
        }
        return any;
    }

    private boolean startServices() {
        boolean any = false;
        Intent s;
        // Drains every queued start, in the order they were queued.
        while ((s = shadowOf(app).getNextStartedService()) != null) {
            startService(s);
            any = true;
        }
        return any;
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = services.get(cls);
            // A created service that called stopSelf is destroyed and built again, as a device
            // would, so that the new instance gets onCreate before onStartCommand.
            if (c != null && Boolean.TRUE.equals(_created.get(cls)) && shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                c = null;
            }
            if (c == null) c = prepare(cls);
            // Never null here, because prepare always stores false for the class.
            if (!_created.get(cls)) {
                c.create();
                _created.put(cls, true);
            }
            // Every start uses flags 0 and startId 1.
            c.get().onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the app until the check holds; false when it doesn't within the time. */
    public boolean runUntil(Check check, long timeoutMs) {
        // Uses wall-clock time. The check is tested only after a step, so at least one step runs
        // even if it already holds. With a timeout of 0 or less, no step runs and the result is
        // false.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            if (check.ok()) return true;
            sleep(25);
        }
        return false;
    }

    /** Runs the app until the given screen is the current one and not finishing. */
    public <T extends Activity> T runUntilScreen(final Class<T> cls, long timeoutMs) {
        // The result of the wait is ignored. After a timeout, a screen of the right type is still
        // returned even if it is finishing.
        runUntil(() -> cls.isInstance(current) && !current.isFinishing(), timeoutMs);
        return cls.isInstance(current) ? cls.cast(current) : null;
    }

    /** Runs the app until no new screen has come for quietMs, at most timeoutMs. */
    public Activity settle(long quietMs, long timeoutMs) {
        // last starts at the call, so with nothing started the method returns after about quietMs.
        // Each step that starts something restarts the window. For example, with settle(500, 5000)
        // and a screen opened at 300 ms, it returns at about 800 ms.
        long end = System.currentTimeMillis() + timeoutMs, last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - last < quietMs) {
            if (step()) last = System.currentTimeMillis();
            sleep(25);
        }
        return current;
    }

    public static void sleep(long ms) {
        // The interrupt flag is set again, so the sleep ends early and callers can see it.
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The texts that the screen shows, in layout order. */
    public static void visibleTexts(View v, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, including visible children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Texts are trimmed, and blank texts are skipped.
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Depth first, with children in index order.
            for (int i = 0; i < g.getChildCount(); i++) visibleTexts(g.getChildAt(i), out);
        }
    }
}
