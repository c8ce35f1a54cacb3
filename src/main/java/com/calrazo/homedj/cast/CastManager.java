/*
 * Lazily creates one shared cast manager and hands it out through Current(). It also holds a
 * global disable flag and the callback type used to report remote command results.
 */
package com.calrazo.homedj.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;

public class CastManager {
    public static boolean Disabled;
    private static ICastManager _self;

    public static ICastManager Current() {
        if (_self == null) _self = new CastManagerV2();
        return _self;
    }

    private CastManager() {
    }

    public interface OnRemoteCallResult {
        void OnSuccess();

        void OnError(@NonNull Status status);
    }

}
