/*
 * Declares an adapter that filters by a starting-letter string. It supplies a LettersAdapter for
 * the letter list, saves and restores that list's Parcelable state, and returns the adapter for
 * another prefix through getNext.
 */
package com.calrazo.homedj.interfaces;

import android.content.Context;
import android.os.Parcelable;

import com.calrazo.homedj.Adapters.LettersAdapter;

public interface IAlphabetizedAdapter {
    String get_StartsWith();
    void set_StartsWith(String val);
    LettersAdapter getLettersAdapter(Context mContext);
    boolean isLetterFilterSupported();
    boolean AlwaysShow();
    Parcelable get_lettersListState();
    void set_lettersListState(Parcelable state);
    IAlphabetizedAdapter getNext(String startsWith);
}
