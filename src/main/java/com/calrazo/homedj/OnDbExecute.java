/*
 * Callback that runs work against an open SQLite database and returns a result.
 */
package com.calrazo.homedj;

import android.database.sqlite.SQLiteDatabase;

public interface OnDbExecute<T>
{
	T run(SQLiteDatabase db);
}
