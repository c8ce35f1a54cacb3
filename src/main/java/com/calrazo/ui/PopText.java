package com.calrazo.ui;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.calrazo.ApplicationBase;

public class PopText {

    /**
     * Returns a ToastStub whose show does nothing, so callers may call show without a second
     * toast.
     */
    public static ToastStub show(Context ctx, CharSequence text, int duration) {
        ToastStub ret = new ToastStub();
        // Do not show toast when connected to a car or when no activity is visible
        if (!ApplicationBase.isConnectedToCar() && ApplicationBase.isActivityVisible()) {
            Toast toast = Toast.makeText(ctx, text, duration);
            toast.show();
        }
        else Log.e("PopText", String.format("Toast not shown. IsCar? %b, IsShown? %b", ApplicationBase.isConnectedToCar(), ApplicationBase.isActivityVisible()));
        return ret;
    }
    public static ToastStub show(Context ctx, int resId, int duration) {
        ToastStub ret = new ToastStub();
        // Do not show toast when connected to a car or when no activity is visible
        if (!ApplicationBase.isConnectedToCar() && ApplicationBase.isActivityVisible()) {
            Toast toast = Toast.makeText(ctx, resId, duration);
            toast.show();
        }
        else Log.e("PopText", String.format("Toast not shown. IsCar? %b, IsShown? %b", ApplicationBase.isConnectedToCar(), ApplicationBase.isActivityVisible()));
        return ret;
    }
}
