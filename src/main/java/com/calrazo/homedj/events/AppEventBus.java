/*
 * Sends and receives app-started and app-ready events as intents whose action is the event name.
 * onHandleIntent maps each action to an empty hook that subclasses override, and it ignores any
 * other action.
 */
package com.calrazo.homedj.events;

import android.content.Context;
import android.content.Intent;

import com.calrazo.eventbus.EventBusBase;

public class AppEventBus extends EventBusBase {
	public static final String EVENT_APP_STARTED = "com.calrazo.homedj.events.app.started";
	public static final String EVENT_APP_READY = "com.calrazo.homedj.events.app.ready";
	
	public AppEventBus(Context c, String[] actions) {
		super(c, false, actions);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String event = intent.getAction();
		if(EVENT_APP_STARTED.equals(event)) {
			OnAppStarted();
		}
		else if(EVENT_APP_READY.equals(event)) {
			OnAppReady();
		}
	}
	
	protected void OnAppStarted() {}
	protected void OnAppReady() {}
	
	/**
	 * Only the action is set; the intent carries no extras.
	 */
	public void appStarted() {
		Intent i = new Intent(EVENT_APP_STARTED);
		send(i);
	}
	
	public void appReady() {
		Intent i = new Intent(EVENT_APP_READY);
		send(i);
	}
}
