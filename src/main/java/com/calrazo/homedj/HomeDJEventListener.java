/*
 * Callback for an exit, given the activity it came from.
 */
package com.calrazo.homedj;

import android.app.Activity;

public interface HomeDJEventListener {
	 void OnExit(Activity from);
}
