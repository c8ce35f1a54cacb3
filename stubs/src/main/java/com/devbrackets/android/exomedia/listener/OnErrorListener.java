// Stand-in for ExoMedia's listener interface OnErrorListener (the library is not served with the API this app calls).
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError();
}
