/*
 * Static holder for one publisher of each bus kind. baseInitialize must run before the accessors
 * return anything but null. closeBaseBus disposes both buses and clears them, so a later
 * baseInitialize builds fresh ones.
 */
package com.calrazo.eventbus;

import android.content.Context;

import com.calrazo.Logger;

public class EventBus {

	private static ErrorEventBus _errorEventBus;
	private static PowerLockEventBus _powerLockBus;
	
	/**
	 * Idempotent: only missing buses are created, each with null actions so that it acts as a
	 * publisher.
	 */
	protected static void baseInitialize(Context context) {
		if(_errorEventBus == null) {
			Logger.Error.Write("EventBus", "------------- STARTED ERROR EVENT BUS INIT");
			_errorEventBus = new ErrorEventBus(context, null);
		}
		if(_powerLockBus == null) {
			Logger.Error.Write("EventBus", "------------- STARTED POWER EVENT BUS INIT");
			_powerLockBus = new PowerLockEventBus(context, null);
		}
	}
	
	public static ErrorEventBus ErrorEvents() { return _errorEventBus; }
	public static PowerLockEventBus PowerLockEvents() { return _powerLockBus; }
	
	protected static void closeBaseBus() {
	    if(_errorEventBus != null) {
	    	_errorEventBus.dispose();
	    }
	    _errorEventBus = null;

	    if(_powerLockBus != null) {
	    	_powerLockBus.dispose();
	    }
	    _powerLockBus = null;
	}
}
