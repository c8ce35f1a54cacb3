/*
 * MatrixCursor with caller-given columns; getItem returns null unconditionally.
 */
package com.calrazo.homedj.wcf;

import android.database.MatrixCursor;

public class ServiceCursor<T> extends MatrixCursor
{
	public ServiceCursor(String[] columnNames) {
		super(columnNames);
	}

	public T getItem()
	{
		return null;
	}
}
