// Stand-in for ExoMedia's listener interface OnPreparedListener (the library is not served with the API this app calls).
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
