/*
 * Base for in-process event buses built on LocalBroadcastManager. An instance built with no
 * actions is a publisher: the first one starts a single static HandlerThread whose ServiceHandler
 * broadcasts every intent passed to send, so all buses share one publishing thread. An instance
 * built with actions is a subscriber: its receiver forwards each matching broadcast as a message
 * to a ReceiveHandler, which calls the subclass's onHandleIntent on the chosen looper. A
 * subscriber that does not use the current thread needs a publisher created first, because it runs
 * on the publisher thread's looper.
 */
package com.calrazo.eventbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.calrazo.IDisposable;
import com.calrazo.Logger;
import com.calrazo.ThreadUtils;

public abstract class EventBusBase implements IDisposable {

	protected static final String BASE = "com.calrazo.homedj.";

	protected static final String PARAM_STR = BASE + "param.str";
	protected static final String PARAM_STR2 = BASE + "param.str2";

	protected static final String PARAM_BOOL1 = BASE + "param.bool1";
	protected static final String PARAM_BOOL2 = BASE + "param.bool2";

	protected static final String PARAM_INT1 = BASE + "param.int1";
	protected static final String PARAM_INT2 = BASE + "param.int2";
	
	protected static final String PARAM_LONG1 = BASE + "param.long1";

	private static final int MSG_SERVICE = 0;
	private static final int MSG_RECEIVE = 999999999;
	
	private boolean _disposed;
	/**
	 * Shared by every instance and subclass and created under _lock; _handler belongs to the
	 * publisher that created it and uses that instance's _manager.
	 */
	private static HandlerThread _thread;
	private static Looper _looper;
	private static ServiceHandler _handler;
	private LocalBroadcastManager _manager;
	private BroadcastReceiver _receiver;
	private ReceiveHandler _receiveHandler;
	private static Object _lock = new Object();
	
	protected abstract void onHandleIntent(Intent intent);	
	protected void onEventFailed(Intent intent, Throwable ex) { }
	
	public EventBusBase(Context context, boolean useCurrentThread, String[] actions) {
		_manager  = LocalBroadcastManager.getInstance(context);

		if(actions == null || actions.length <= 0) { 
			// SETUP MESSAGE PUBLISHER
			synchronized(_lock) {
				if(_thread == null) {
					_thread = new HandlerThread(getClass().getName(), android.os.Process.THREAD_PRIORITY_DEFAULT) {
				        @Override
				        public void run() {

							// Wraps the looper's run so that ThreadUtils counts this thread while
							// it is alive.
							ThreadUtils.IncThreadCount("Event Bus");
							try {
					            super.run();
							} finally {
								ThreadUtils.DecThreadCount("Event Bus");
							}
				        }
					};
					_thread.setDaemon(true);

			        // Start the background thread
					_thread.start();
					// getLooper blocks until the started thread has prepared its looper, so the
					// handler below always gets a live one.
					_looper = _thread.getLooper();
					
					// Handler on the publisher thread that broadcasts the posted intents.
			        _handler = new ServiceHandler(_looper);
					Logger.V.Write(this, "", String.format("Setting up publisher for %s. Thread ID: %d", getClass().getName(), _thread.getId()));
				}
			}
		} else { // SETUP MESSAGE SUBSCRIBER
			IntentFilter mFilter = new IntentFilter();
			for (String action : actions) {
				mFilter.addAction(action);
			}
			_receiver = new BroadcastReceiver() {
	
				@Override
				public void onReceive(Context context, Intent intent) {
					// Broadcasts already queued when dispose ran are dropped here and again in
					// ReceiveHandler.
					if(_disposed) { return; }
					String action = intent.getAction();
					if(action != null && _receiveHandler != null) {
						Message msg = _receiveHandler.obtainMessage(MSG_RECEIVE);
						msg.obj = intent;
						_receiveHandler.sendMessage(msg);
					}
				}
			};
			
			Looper l = null;
			// With useCurrentThread, events are handled on the constructing thread's looper,
			// falling back to the main looper on a thread without one; otherwise they run on the
			// shared publisher thread.
			if(useCurrentThread) {
				l = Looper.myLooper();
				if(l == null) {
					Logger.Warn.Write(this, "", "Looper not found. Use Main");
					l = Looper.getMainLooper();
				}
			} else {
				// If no publisher has been built yet there is no looper to run on;
				// EventBus.baseInitialize creates the publishers.
				if(_thread == null) { throw new RuntimeException("There is no thread to handle events."); }
				l = _thread.getLooper();
				if(Logger.Warn.IsEnabled) { Logger.Warn.Write(this, "", "Use Publisher thread looper"); }
			}
			if(l == null) { throw new RuntimeException("Not running in separate thread"); }
			
			if(Logger.I.IsEnabled) { Logger.I.Write(this, "", String.format("---^^^^^^--- Setup event subscriber in tid: %d. Looper tid: %d, Process tid: %d", Thread.currentThread().getId(), l.getThread().getId(), android.os.Process.myTid())); }
			_receiveHandler = new ReceiveHandler(l);
			_manager.registerReceiver(_receiver, mFilter);
			if(Logger.V.IsEnabled) { Logger.V.Write(this, "", String.format("Setting up subscriber for %s. Use Current looper? %b", getClass().getName(), useCurrentThread)); }
		}
	}
	
	/**
	 * Works from any instance, publisher or subscriber, because _handler is static; before a
	 * publisher exists or after one is disposed, the event is only logged and lost.
	 */
	protected void send(Intent intent) {
		try {
			// WE TRY TO COMMUNICATE TO A PRIVATE THREAD
			if(_handler != null) {
				Message msg = _handler.obtainMessage(MSG_SERVICE);
				msg.obj = intent;
				_handler.sendMessage(msg);
			} else {
				Logger.Error.Write(this, "", "Trying to raise event with no handler. (" + intent.getAction() + ")");
			}
		} catch (Throwable e) {
			Logger.Error.Write(this, "", "Unable to post message: " + e.getMessage());
		}
	}
	
	/**
	 * A subscriber only unregisters itself. A publisher stops the shared thread and clears the
	 * statics, so every send logs an error until a new publisher is built, and other publishers'
	 * dispose finds nothing to stop. Repeated calls do nothing.
	 */
	@Override
	public void dispose() {
		if(_disposed) { return; }
	    if(_receiver != null) {
	    	// CLEANUP BROADCAST RECEIVE MESSAGE BUS
			try { _manager.unregisterReceiver(_receiver); } catch (Throwable e) { }
			try { if(_receiveHandler != null) { _receiveHandler.removeMessages(MSG_RECEIVE); } } catch (Throwable e) { }
	    	_receiveHandler = null;
			_receiver = null;
			_manager = null;
		} else {
			// CLEANUP MESSAGE PUBLISHER
			try { if(_handler != null) { _handler.removeMessages(MSG_SERVICE); } } catch (Throwable e) { }
			try { if(_looper != null && _looper.getThread() != null && _looper.getThread().isAlive() && !_looper.getThread().isInterrupted()) { _looper.quit(); } } catch (Throwable e) { }
			try { if(_thread != null) { _thread.interrupt(); } } catch (Throwable e) { }
			_thread = null;
			_looper = null;
			_handler = null;
		}
		_disposed = true;
	}
	
	private final class ReceiveHandler extends Handler {
		
	      public ReceiveHandler(Looper looper) {
	          super(looper);
	      }
	      
	      @Override
	      public void handleMessage(Message msg) {
	    	  // A throw from onHandleIntent is logged and passed to onEventFailed with the intent,
	    	  // so one bad event does not stop the looper.
	    	  if(_disposed || msg == null) { return; }
	          try {
	        	  if(msg.obj != null) {
		        	  Intent intent = (Intent)msg.obj;
					  EventBusBase.this.onHandleIntent(intent);
	        	  }
	          } catch (Throwable e) {
	    		  if(Logger.Warn.IsEnabled) { Logger.Warn.Write(e); }
	    		  if(msg != null && msg.obj != null) {
	    			  EventBusBase.this.onEventFailed((Intent)msg.obj, e);
	    		  } else {
	    			  EventBusBase.this.onEventFailed(null, e);
	    		  }
	          }
	      }
	}
	
	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
	      public ServiceHandler(Looper looper) {
	          super(looper);
	      }
	      
	      @Override
	      public void handleMessage(Message msg) {
	          try {
		    	  // Broadcasts reach every subscriber registered for the intent's action.
		    	  if(_manager != null) {
		        	  Intent intent = (Intent)msg.obj;
		    		  _manager.sendBroadcast(intent);
		    	  }
	          } catch (Throwable e) {
				e.printStackTrace();
	          }
	      }
	}
}
