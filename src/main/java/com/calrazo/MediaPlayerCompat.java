/*
 * Wraps one MediaPlayer created with the object and guards audio-session calls by API level, so
 * older devices get -1 or a silent no-op.
 */
package com.calrazo;

import android.media.MediaPlayer;
import android.os.Build;

public class MediaPlayerCompat {

	private MediaPlayer _player = new MediaPlayer();
	
	public int getAudioSessionId(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			return _player.getAudioSessionId();
		} else {
			return -1;
		}
	}
	
	public void  setAudioSessionId(int id){
		// Ids of zero or less are ignored.
		if (id > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			_player.setAudioSessionId(id);
			Logger.I.Write(this, "", String.format("NEXT PLAYER AUDIO SESSION ID: %d IS SET", id));
		}
	}
	
	public MediaPlayer Internal(){
		return _player;
	}

	public  void release(){
		_player.release();
		_player = null;
	}
	
}
