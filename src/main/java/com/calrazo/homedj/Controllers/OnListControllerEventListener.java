/*
 * Receives a list controller's load-state changes and news of each new adapter.
 */
package com.calrazo.homedj.Controllers;

public interface OnListControllerEventListener
{
	public void LoadStateChanged(ListControllerLoadState state);
	public void DataSourceChanged();
}
