/*
 * Handler that forwards each message's obj, cast to ArtworkRequest, to one listener on the thread
 * of its Looper.
 */
package com.calrazo.homedj.views;

import android.os.Handler;
import android.os.Message;

class ImageNotifyHandler extends Handler
{
    private final OnImageUpdateListener _onImageUpdate;

    public ImageNotifyHandler(OnImageUpdateListener onImageUpdateListener)
    {
        _onImageUpdate = onImageUpdateListener;
    }

    @Override
    public void handleMessage(Message msg)
    {
        // With a null listener, messages are dropped.
        if (_onImageUpdate != null)
            _onImageUpdate.onImageUpdate((ArtworkRequest)msg.obj);
    }
}
