/*
 * Carries playback commands as intents. Each public sender builds an intent whose action is one of
 * the constants below, adds an int or boolean extra where the command needs one, and calls send.
 * onHandleIntent maps the received action back to a matching empty On hook for subclasses to
 * override. Sender and receiver must use the same extra keys, because a key changed on one side
 * makes the receiver fall back to its default value.
 */
package com.calrazo.homedj.events;

import android.content.Context;
import android.content.Intent;

import com.calrazo.eventbus.EventBusBase;
import com.calrazo.homedj.domain.NowPlayingQueue;

public class MediaButtonEventBus extends EventBusBase {
	public static final String BUTTON_PLAY = "com.calrazo.homedj.button.play";
	public static final String BUTTON_PAUSE = "com.calrazo.homedj.button.pause";	
	public static final String BUTTON_STOP = "com.calrazo.homedj.button.stop";
	public static final String BUTTON_NEXT = "com.calrazo.homedj.button.next";
	public static final String BUTTON_PREV = "com.calrazo.homedj.button.prev";
	public static final String BUTTON_FAST_FORWARD = "com.calrazo.homedj.button.ff";
	public static final String BUTTON_REWIND = "com.calrazo.homedj.button.rew";
	public static final String BUTTON_SEEK = "com.calrazo.homedj.button.seek";
	public static final String BUTTON_SEEK_COMPLETE = "com.calrazo.homedj.button.seekcomplete";
	public static final String BUTTON_TOGGLE_REPEAT = "com.calrazo.homedj.button.toggle_repeat";
	public static final String BUTTON_TOGGLE_SHUFFLE = "com.calrazo.homedj.button.toggle_shuffle";
	public static final String BUTTON_TOGGLE_FADE = "com.calrazo.homedj.button.toggle_fade";
	public static final String BUTTON_PLAY_FROM_POS = "com.calrazo.homedj.button.play_from_pos";
	
	/**
	 * Holds all thirteen action constants declared above.
	 */
	public static final String[] BUTTON_ALL = new String[] 
		{ BUTTON_PLAY, BUTTON_PAUSE, BUTTON_STOP, BUTTON_NEXT, BUTTON_PREV, BUTTON_TOGGLE_REPEAT, 
		  BUTTON_TOGGLE_SHUFFLE, BUTTON_TOGGLE_FADE, BUTTON_PLAY_FROM_POS, BUTTON_SEEK, BUTTON_FAST_FORWARD, BUTTON_REWIND,
		  BUTTON_SEEK_COMPLETE };
	
	public MediaButtonEventBus(Context c, boolean useNewLooper, String[] addedActions) {
		super(c, useNewLooper, addedActions);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String button = intent.getAction();
		// An action with no matching branch is dropped without any call.
		if(BUTTON_PLAY.equals(button)) {
			OnPlay();
		}
		else if(BUTTON_PAUSE.equals(button)) {
			// A pause intent without the flag is treated as updateState true.
			boolean updateState = intent.getBooleanExtra("com.calrazo.homedj.param.bool1", true);
			OnPause(updateState);
		}
		else if(BUTTON_NEXT.equals(button)) {
			OnNext();
		}
		else if(BUTTON_PREV.equals(button)) {
			OnPrev();
		}
		else if(BUTTON_TOGGLE_REPEAT.equals(button)) {
			OnToggleRepeat();
		}
		else if(BUTTON_TOGGLE_SHUFFLE.equals(button)) {
			OnToggleShuffle();
		}
		else if(BUTTON_TOGGLE_FADE.equals(button)) {
			OnToggleFade();
		}
		else if(BUTTON_PLAY_FROM_POS.equals(button)) {
			// A missing position arrives here as -1, but a seek below falls back to 0 instead.
			int pos = intent.getIntExtra("com.calrazo.homedj.param.int1", -1);
			OnPlayFromPos(pos);
		}
		else if(BUTTON_STOP.equals(button)) {
			OnStop();
		}
		else if(BUTTON_SEEK.equals(button)) {
			int pos = intent.getIntExtra("com.calrazo.homedj.param.int1", 0);
			OnSeek(pos);
		}
		else if(BUTTON_FAST_FORWARD.equals(button)) {
			OnFastForward();
		}
		else if(BUTTON_REWIND.equals(button)) {
			OnRewind();
		}
		else if(BUTTON_SEEK_COMPLETE.equals(button)) {
			OnSeekComplete();
		}
	}	
	
	protected void OnPlay() {}
	protected void OnPause(boolean updateState) {}
	protected void OnStop() {}
	protected void OnNext() {}
	protected void OnPrev() {}
	protected void OnFastForward() {}
	protected void OnRewind() {}
	protected void OnSeek(int pos) {}
	protected void OnToggleRepeat() {}
	protected void OnToggleShuffle() {}
	protected void OnToggleFade() {}
	protected void OnPlayFromPos(int pos) {}
	protected void OnSeekComplete() {}
	
	/**
	 * Sends pos as the int extra that onHandleIntent reads for a seek.
	 */
	public void seek(int pos) {
		Intent i = new Intent(BUTTON_SEEK);
		i.putExtra("com.calrazo.homedj.param.int1", pos);
		send(i);
	}
	
	public void togglePlayPause(String who) {
		// Decides from the current queue at call time: it pauses with updateState true if a queue
		// exists and is playing, and otherwise sends play, including when no queue exists. The who
		// argument is not sent.
		if(NowPlayingQueue.Current() != null && NowPlayingQueue.Current().IsPlaying()) {
			pause("togglePlayPause", true);
		}
		else {
			play();
		}
	}

	public void play() {
		Intent i = new Intent(BUTTON_PLAY);
		send(i);
	}

	/**
	 * The who argument is not put into the intent; only updateState travels, as the boolean extra.
	 */
	public void pause(String who, boolean updateState) {
		Intent i = new Intent(BUTTON_PAUSE);
		i.putExtra("com.calrazo.homedj.param.bool1", updateState);
		send(i);
	}
	
	public void stop() {
		Intent i = new Intent(BUTTON_STOP);
		send(i);
	}

	/**
	 * This overload of play sends the play-from-position action, not plain play.
	 */
	public void play(int pos) {
		Intent i = new Intent(BUTTON_PLAY_FROM_POS);
		i.putExtra("com.calrazo.homedj.param.int1", pos);
		send(i);
	}
	
	public void next() {
		Intent i = new Intent(BUTTON_NEXT);
		send(i);		
	}

	public void prev() {
		Intent i = new Intent(BUTTON_PREV);
		send(i);
	}
	
	public void toggleRepeat() {
		Intent i = new Intent(BUTTON_TOGGLE_REPEAT);
		send(i);
	}
	
	public void toggleFade() {
		Intent i = new Intent(BUTTON_TOGGLE_FADE);
		send(i);
	}
	
	public void toggleShuffle() {
		Intent i = new Intent(BUTTON_TOGGLE_SHUFFLE);
		send(i);
	}
	
	public void ff() {
		Intent i = new Intent(BUTTON_FAST_FORWARD);
		send(i);
	}

	public void rew() {
		Intent i = new Intent(BUTTON_REWIND);
		send(i);
	}
	
	/**
	 * No extra is added; the handler calls OnSeekComplete with no arguments.
	 */
	public void seekComplete() {
		Intent i = new Intent(BUTTON_SEEK_COMPLETE);
		send(i);
	}
}
