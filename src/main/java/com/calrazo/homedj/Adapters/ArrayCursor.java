/*
 * MatrixCursor with a public Count that adapters copy as their total.
 */
package com.calrazo.homedj.Adapters;

import android.database.MatrixCursor;

public class ArrayCursor extends MatrixCursor 
{
	public int Count;
	
	public ArrayCursor(String[] columns)
	{
		super(columns);
	}
}
