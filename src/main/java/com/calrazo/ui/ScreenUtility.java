/*
 * Process-wide singleton that describes the screen, created from the first activity passed to
 * initialize. It keeps that activity's Configuration object and computes the size bucket once.
 * Later initialize calls only refresh the shared Metrics in place. Current returns null until
 * initialize has succeeded.
 */
package com.calrazo.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtility {

    private static ScreenUtility _self;

    private Configuration _cfg;
    private int _screenSizeMask;
    public DisplayMetrics Metrics;

    public static ScreenUtility Current() {
        return _self;
    }

    public static void initialize(Activity ctx) {
        try {
            // Errors are swallowed, so a failed first call leaves Current() returning null.
            if (_self == null) _self = new ScreenUtility(ctx);
            else ctx.getWindowManager().getDefaultDisplay().getMetrics(_self.Metrics);
        }
        catch (Throwable err) { /*Don't care*/ }
    }

    private ScreenUtility(Activity ctx) {
        _cfg = ctx.getResources().getConfiguration();
        // Keeps only the size bits of screenLayout, which the isSmall through isXLarge checks
        // compare against.
        _screenSizeMask = _cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        Metrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(Metrics);
    }

    public boolean isPortrait() {
        // Reads the Configuration object kept from the first activity.
        return _cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isSmall() {
        return _screenSizeMask == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public boolean isNormal() {
        return _screenSizeMask == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public boolean isLarge() {
        return _screenSizeMask == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isXLarge() {
        return _screenSizeMask == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public boolean isAnyLarge() {
        return isLarge() || isXLarge();
    }
}
