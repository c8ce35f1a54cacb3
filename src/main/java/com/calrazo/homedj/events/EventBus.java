/*
 * Keeps the media button, queue and UI buses as static singletons. initialize first sets up the
 * base bus, then creates each of the three buses that is still null, and the getters return null
 * before that. close disposes the media button and queue buses and the base bus but leaves the UI
 * bus, so a later initialize reuses it.
 */
package com.calrazo.homedj.events;

import android.content.Context;

import com.calrazo.Logger;

public class EventBus extends com.calrazo.eventbus.EventBus {
	
	private static MediaButtonEventBus _mediaButton;
	private static NowPlayingQueueEventBus _queue;
	private static UIEventBus _ui;
	
	public static void initialize(Context c) {
		baseInitialize(c);
		if(_mediaButton == null) {
			Logger.Error.Write("EventBus", "------------- STARTED MEDIA BUTTON EVENT BUS INIT");
			_mediaButton = new MediaButtonEventBus(c, false, null);
		}
		
		if(_queue == null) {
			Logger.Error.Write("EventBus", "------------- STARTED QUEUE EVENT BUS INIT");
			_queue = new NowPlayingQueueEventBus(c, false, null);
		}
		
		if(_ui == null) {
			Logger.Error.Write("EventBus", "------------- STARTED UI EVENT BUS INIT");
			_ui = new UIEventBus(c, null);
		}
	}	
	
	public static MediaButtonEventBus MediaButtonEvents() {
		return _mediaButton;
	}
	
	public static NowPlayingQueueEventBus QueueEvents() {
		return _queue;
	}
	
	public static UIEventBus UIEvents() {
		return _ui;
	}
	
	public static void close() {
		if(_mediaButton != null)
			_mediaButton.dispose();
		_mediaButton = null;
		
		// Dispose failures are swallowed so closeBaseBus still runs.
		try { if(_queue != null) _queue.dispose(); } catch(Throwable t) {}
		_queue = null;
		
		closeBaseBus();
	}
}
