/*
 * Makes BroadcastReceiver.peekService find a binder through the static driver. When the intent's
 * component class name matches a class in driver.services, the service stored there answers with
 * its onBind binder, unless it has stopped itself. Every other case gives null, including no
 * driver set and an intent with no component.
 */
package com.calrazo.homedj;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import static org.robolectric.Shadows.shadowOf;

/**
 * BroadcastReceiver.peekService as Android answers it (the binder of a service that is running and
 * bound, else null), for the services the test's AppDriver runs. Robolectric's own answer is always null.
 */
@Implements(BroadcastReceiver.class)
public class ShadowPeekingReceiver extends ShadowBroadcastReceiver {
    /** The driver whose services count as running. */
    public static AppDriver driver;

    @Implementation
    protected IBinder peekService(Context context, Intent service) {
        // The static field is read once, so the whole lookup uses one driver even if a test
        // replaces it meanwhile.
        AppDriver d = driver;
        if (d == null || service.getComponent() == null) return null;
        // Only the first class whose name matches is used, because the loop returns on it.
        for (Class<?> cls : d.services.keySet()) {
            if (!cls.getName().equals(service.getComponent().getClassName())) continue;
            Service s = d.services.get(cls).get();
            // A service that called stopSelf counts as not running, and so gives no binder.
            if (shadowOf(s).isStoppedBySelf()) return null;
            return s.onBind(service);
        }
        return null;
    }
}
