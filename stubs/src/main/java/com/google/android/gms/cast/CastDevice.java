// Stand-in for Google Cast's CastDevice (the served play-services-cast lacks getCapabilities() and
// needs Play services). A device travels in a media route's extras.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {

    public static final int CAPABILITY_VIDEO_OUT = 1;

    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";
    private static final String EXTRA_CAPABILITIES = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_CAPABILITIES";

    private final String _deviceId;
    private final String _friendlyName;
    private final int _capabilities;

    public CastDevice(String deviceId, String friendlyName, int capabilities) {
        _deviceId = deviceId;
        _friendlyName = friendlyName;
        _capabilities = capabilities;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || !extras.containsKey(EXTRA_DEVICE_ID))
            return null;
        // A missing name or missing capabilities read as null and 0 here, while the library keeps
        // the whole device in one parcelable extra.
        return new CastDevice(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_FRIENDLY_NAME), extras.getInt(EXTRA_CAPABILITIES));
    }

    public void putInBundle(Bundle extras) {
        extras.putString(EXTRA_DEVICE_ID, _deviceId);
        extras.putString(EXTRA_FRIENDLY_NAME, _friendlyName);
        extras.putInt(EXTRA_CAPABILITIES, _capabilities);
    }

    public int getCapabilities() {
        return _capabilities;
    }
}
