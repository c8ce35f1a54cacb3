/*
 * Holds process-wide static flags for activity visibility, car connection, launch state and exit
 * state. Callers set each flag through a named method and read it through a matching getter, with
 * no locking around any of them.
 */
package com.calrazo;

import android.app.Application;
import android.util.Log;

public abstract class ApplicationBase extends Application {
	private static boolean activityVisible;
	private static boolean _exiting;
	private static boolean _launched;
	private static boolean connectedToCar;
	
	public static boolean isActivityVisible() {
		return activityVisible;
	}
	
	public static void activityResumed() {
		activityVisible = true;
	}
	
	public static void activityPaused() {
		activityVisible = false;
	}

	public static boolean isConnectedToCar(){
		return connectedToCar;
	}

	public static void carConnected(String from){
		Log.e("MUZECAST", from + " CAR CONNECTED");
		connectedToCar = true;
	}

	public static void carDisconnected(String from){
		Log.e("MUZECAST", from + " CAR DISCONNECTED");
		connectedToCar = false;
	}
	
	public static void exiting(){
		// Marking the app as exiting also clears the launched flag, so isLaunched returns false
		// until launched is called again. Nothing here ever resets the exiting flag.
		_launched = false;
		_exiting = true;
	}
	
	public static boolean isExiting(){
		return _exiting;
	}
	
	public static void launched(){
		_launched = true;
	}
	
	public static boolean isLaunched(){
		return _launched;
	}
}
