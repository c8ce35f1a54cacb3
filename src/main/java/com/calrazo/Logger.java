/*
 * Provides one Logger per Android log level as static instances, each writing to Log.println with
 * a tag built from TAG plus the calling method name and thread id. Error-level entries are also
 * forwarded to EventBus.ErrorEvents, skipping repeats of the last forwarded message, which is
 * tracked under a shared lock. Every write method catches and prints its own exceptions, so
 * logging never throws to the caller.
 */
package com.calrazo;

import android.util.Log;

import com.calrazo.ServiceModel.WiFiOnlyModeException;
import com.calrazo.eventbus.EventBus;

public class Logger
{
	/**
	 * Levels below this are disabled at construction, so as set only the Error instance prints.
	 */
	public static final int MIN_LEVEL = Log.ERROR;
	private static String _lastErrorMessage;
	public static String TAG = "";

	public static Logger V = new Logger(Log.VERBOSE);
	public static Logger D = new Logger(Log.DEBUG);
	public static Logger I = new Logger(Log.INFO);
	public static Logger Warn = new Logger(Log.WARN);
	public static Logger Error = new Logger(Log.ERROR);
	
	private static Object _lastErrorLock = new Object();
	private int _level;
	/**
	 * This field is public and mutable, so callers can switch a level on or off at runtime.
	 */
	public boolean IsEnabled;
	
	private Logger(int level){
		_level = level;
		IsEnabled = level >= MIN_LEVEL;
	}
	
	private boolean isEnabled(){
		return IsEnabled;
	}
	
	/**
	 * methodName is unused. The tag takes the caller's method name from the stack instead.
	 */
	public void Write(String methodName, String message){
		try
		{
			if(message == null)
				message = "no error message";
			
			if(isEnabled()){
				// getMethodName reads stack element 4. On Android, frames 0-3 are the VM stack
				// helper, Thread.getStackTrace, getMethodName and Write, so the tag names Write's
				// caller, for example "play(12)" on thread 12.
				Log.println(_level, TAG + getMethodName(3), message);
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void Write(Throwable tr){
		try
		{
			if(isEnabled()){
				Log.println(_level, TAG + getMethodName(3), tr.getClass().getName() +" - " + tr.getMessage() + "\n" + Log.getStackTraceString(tr));

                // Only Error-level throwables reach the event bus. WiFiOnlyModeException is always
                // excluded, and nothing is sent when ErrorEvents returns null.
                if(!(tr instanceof WiFiOnlyModeException) && _level == Log.ERROR && EventBus.ErrorEvents() != null){
                    String msg = tr.getMessage();
                    if(msg == null)
                        msg = tr.getClass().getName();

                    synchronized (_lastErrorLock) {
                        // Only a message that differs from the last one forwarded is sent. A run
                        // of identical errors is reported once, but any different message in
                        // between lets it through again.
                        if (!msg.equals(_lastErrorMessage)) {
                            _lastErrorMessage = msg;

                            EventBus.ErrorEvents().logError(tr, null);
                        }
                    }
                }
            }
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public void PostMessage(String msg){
		try
		{
			if(msg == null)
				msg = "no error message";

			if(isEnabled()){
				// Unlike Write, this uses the bare TAG with no caller name. It also wraps the text
				// in NonLoggedException before forwarding.
				Log.println(_level, TAG, msg);

                if(_level == Log.ERROR && EventBus.ErrorEvents() != null){
					if(msg == null)
						msg = "";

					synchronized (_lastErrorLock) {
						if (!msg.equals(_lastErrorMessage)) {
							_lastErrorMessage = msg;

							EventBus.ErrorEvents().logError(new NonLoggedException(msg), null);
						}
					}
				}
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void Write(Throwable tr, String message){
		try
		{
			if(message == null)
				message = "no error message";
			
			if(isEnabled()){
				Log.println(_level, TAG + getMethodName(3), message + "\n" + Log.getStackTraceString(tr));

                if(!(tr instanceof WiFiOnlyModeException) && _level == Log.ERROR && EventBus.ErrorEvents() != null) {
                    // Deduplication is keyed on the message text, not the exception. So different
                    // exceptions logged with the same message in a row are forwarded only once.
                    String msg = message;
                    if (msg == null)
                        msg = "";

                    synchronized (_lastErrorLock) {
                        if (!msg.equals(_lastErrorMessage)) {
                            _lastErrorMessage = msg;
                            EventBus.ErrorEvents().logError(tr, message);
                        }
                    }
                }
            }
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void Write(Throwable tr, String format, Object... param){
		try
		{
			// Formatting runs before the enabled check, so a bad format string throws even for a
			// disabled level. That exception is caught below.
			String message = String.format(format, param);
			if(isEnabled()){
				Log.println(_level, TAG + getMethodName(3), message + "\n" + Log.getStackTraceString(tr));

                if(!(tr instanceof WiFiOnlyModeException) && _level == Log.ERROR && EventBus.ErrorEvents() != null) {
                    String msg = message;
                    if (msg == null)
                        msg = "";

                    synchronized (_lastErrorLock) {
                        if (!msg.equals(_lastErrorMessage)) {
                            _lastErrorMessage = msg;

                            EventBus.ErrorEvents().logError(tr, message);
                        }
                    }
                }
            }
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void Write(Object obj, String method, String message){
		try
		{
			if(message == null)
				message = "no error message";
			
			if(isEnabled()){
				// The method argument is ignored and the name comes from the stack, whereas the
				// format overload below uses the passed name.
				Log.println(_level, TAG + getClassMethMsgString(obj, getMethodName(3)), message);
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void Write(Object obj, String method, String format, Object... param){
		try
		{
			if(isEnabled()){
				Log.println(_level, TAG + getClassMethMsgString(obj, method), String.format(format, param));
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	private static String getClassMethMsgString(Object obj, String meth){
		// This strips the com.calrazo.homedj. prefix, so com.calrazo.homedj.ui.Player with meth
		// "play" becomes "ui.Player:play".
		return new StringBuilder(obj.getClass().getName().replace("com.calrazo.homedj.", ""))
        	.append(":").append(meth)
        .toString();
	}
	
	private static String getMethodName(int depth) {
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		return ste[depth + 1].getMethodName() + "(" + Thread.currentThread().getId() + ")";
	}
}
