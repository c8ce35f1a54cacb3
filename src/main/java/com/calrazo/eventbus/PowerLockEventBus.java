/*
 * Event bus for power-lock and screen-state signals. acquire, release, screenOff and screenOn each
 * publish a bare intent carrying one of four actions, and a subscriber instance maps each action
 * back to its overridable hook on the shared publisher thread.
 */
package com.calrazo.eventbus;

import android.content.Context;
import android.content.Intent;

public class PowerLockEventBus extends EventBusBase {

	public static final String REQUEST = BASE + "powerlock_request";
	public static final String RELEASE = BASE + "powerlock_release";
	public static final String SCREENOFF = BASE + "screenoff";
	public static final String SCREENON = BASE + "screenon";
	
	/**
	 * Action list to pass when building a subscriber that receives all four signals.
	 */
	public static final String[] ALL = 
			new String[] {REQUEST, RELEASE, SCREENOFF, SCREENON};
	
	public PowerLockEventBus(Context context, String[] actions) {
		super(context, false, actions);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String action = intent.getAction();
			// Actions outside the four are ignored. Exceptions from a hook are printed and
			// swallowed, so onEventFailed is never reached from here.
			if(REQUEST.equals(action)) {
				OnAcquire();
			} else if(RELEASE.equals(action)) {
				OnRelease();			
			} else if(SCREENOFF.equals(action)) {
				OnScreenOff();
			} else if(SCREENON.equals(action)) {
				OnScreenOn();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	protected void OnAcquire() { }
	protected void OnRelease() { }
	protected void OnScreenOff() { }
	protected void OnScreenOn() { }
	
	//------------------------------------------------------
	//      Publish
	//------------------------------------------------------
	public void acquire() {
		Intent intent = new Intent(REQUEST);
		send(intent);
	}
	public void release() {
		Intent intent = new Intent(RELEASE);
		send(intent);
	}
	public void screenOff() {
		Intent intent = new Intent(SCREENOFF);
		send(intent);
	}
	public void screenOn() {
		Intent intent = new Intent(SCREENON);
		send(intent);
	}
}
