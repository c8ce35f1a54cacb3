// Stand-in for ExoMedia's listener interface OnBufferUpdateListener (the library is not served with the API this app calls).
package com.devbrackets.android.exomedia.listener;

public interface OnBufferUpdateListener {
    void onBufferingUpdate(int percent);
}
