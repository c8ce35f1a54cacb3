package com.calrazo.homedj.Model;

import android.database.Cursor;

/**
 * Callback that receives a new Cursor when a filter changes.
 */
public interface OnFilterChangedListener {
	void Changed(Cursor cursor);
}
