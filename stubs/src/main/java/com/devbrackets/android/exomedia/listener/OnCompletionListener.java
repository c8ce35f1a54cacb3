// Stand-in for ExoMedia's listener interface OnCompletionListener (the library is not served with the API this app calls).
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
