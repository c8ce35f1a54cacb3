/*
 * Carries errors across the event bus: logError publishes a throwable and a message as a local
 * broadcast, and a subscriber instance unpacks them on the shared publisher thread and hands them
 * to OnError, which subclasses override.
 */
package com.calrazo.eventbus;

import android.content.Context;
import android.content.Intent;

public class ErrorEventBus extends EventBusBase {
	
	public static final String ONERROR = BASE + "error";
	private static final String THROWABLE_PARAM = "ERROROBJ";
	
	/**
	 * Action list to pass as the actions argument when building a subscriber for errors.
	 */
	public static final String[] BUTTON_ALL = 
			new String[] { ONERROR };
	
	public ErrorEventBus(Context context, String[] actions) {
		super(context, false, actions);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String action = intent.getAction();
			if(ONERROR.equals(action)) {
				// A missing message extra reaches OnError as null.
				if(intent.hasExtra(PARAM_STR)) {
					OnError((Throwable)intent.getSerializableExtra(THROWABLE_PARAM), 
						intent.getStringExtra(PARAM_STR));					
				} else {
					OnError((Throwable)intent.getSerializableExtra(THROWABLE_PARAM), null);
				}
			} 
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	protected void OnError(Throwable ex, String msg) { }	
	
	//------------------------------------------------------
	//      Publish
	//------------------------------------------------------
	public void logError(Throwable ex, String msg) {
		Intent intent = new Intent(ONERROR);
		intent.putExtra(THROWABLE_PARAM, ex);
		intent.putExtra(PARAM_STR, msg);
		send(intent);
	}
}
