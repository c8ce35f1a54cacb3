/*
 * Database callback like OnDbExecute, but it also takes one typed argument.
 */
package com.calrazo.homedj;

import android.database.sqlite.SQLiteDatabase;

public interface OnParameterizedDbExecute<T, ParameterT>
{
	T run(SQLiteDatabase db, ParameterT parameter);
}
