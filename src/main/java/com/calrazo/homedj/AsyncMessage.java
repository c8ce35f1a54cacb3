/*
 * Packs a text and a state code into an android Message whose obj is the AsyncMessage itself, so
 * the receiving Handler reads both on its own thread.
 */
package com.calrazo.homedj;

import android.os.Handler;
import android.os.Message;

public class AsyncMessage {
	
	/**
	 * State codes to put in State; the Message's what field stays at its default.
	 */
	public static final int MESSAGE_OK = 0;
	public static final int MESSAGE_INVALID_LOGIN = 1;
	public static final int MESSAGE_PLAIN = 2;
	public static final int MESSAGE_RETRY = 3;
	public static final int MESSAGE_FAILED = 5;
	public static final int MESSAGE_TRIAL_ENDED = 10;

	public String Text;
	public int State;
	
	private Message _message;
	
	public AsyncMessage(String text, int state) {
		Text = text;
		State = state;
	}
	
	public void Send(Handler handler) {
		_message = new Message();
		_message.obj = this;
		handler.sendMessage(_message);
	}
	
	public static void Send(String message, int state, Handler handler) {
		AsyncMessage m = new AsyncMessage(message, state);
		m.Send(handler);
	}
}
