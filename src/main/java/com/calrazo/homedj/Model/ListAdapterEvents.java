/*
 * Callbacks for load completion and for progress as a position against a total.
 */
package com.calrazo.homedj.Model;

public interface ListAdapterEvents {
	void OnLoadComplete();
	void OnProgress(int position, int total);
}
