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
import android.widget.TextView;

import com.calrazo.stubs.server.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app as Android would under Robolectric: starts the activities and services that the app asks
 * for, binds services, and lets the main looper and the background threads run.
 */
public class AppDriver {
    public interface Check { boolean ok(); }

    public final ReplacementServer server;
    public final Application app;
    public Activity current;
    public final Map<Class<?>, Service> services = new HashMap<>();

    public AppDriver() throws Exception {
        server = ReplacementServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Launches the app from its launcher intent. */
    public Activity launch() {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(i);
    }

    public Activity open(Intent i) {
        try {
            Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i).setup();
            current = c.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        return current;
    }

    /** One round: runs the main looper, then starts what the app asked for. True when something was started. */
    public boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication sa = shadowOf(app);
        boolean any = false;
        Intent s;
        while ((s = sa.getNextStartedService()) != null) {
            startService(s);
            any = true;
        }
        Intent a = sa.getNextStartedActivity();
        if (a != null && a.getComponent() != null) {
            open(a);
            any = true;
        }
        return any;
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service svc = services.get(cls);
            if (svc == null) {
                svc = Robolectric.buildService(cls, intent).create().get();
                services.put(cls, svc);
                IBinder b = svc.onBind(intent);
                if (b != null) shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), b);
            }
            svc.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the app until the check holds; false when it doesn't within the time. */
    public boolean runUntil(Check check, long timeoutMs) {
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
        runUntil(() -> cls.isInstance(current) && !current.isFinishing(), timeoutMs);
        return cls.isInstance(current) ? cls.cast(current) : null;
    }

    /** Runs the app until no new screen has come for quietMs, at most timeoutMs. */
    public Activity settle(long quietMs, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs, last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - last < quietMs) {
            if (step()) last = System.currentTimeMillis();
            sleep(25);
        }
        return current;
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The texts that the screen shows, in layout order. */
    public static void visibleTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) visibleTexts(g.getChildAt(i), out);
        }
    }
}
