/*
 * Tracks screen on and off broadcasts in a static flag and relays each change to the power lock
 * listener on a background thread. On screen off it may also pause playback.
 */
package com.calrazo.homedj.domain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrazo.BackgroundThread;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.events.EventBus;

//Listens for SCREEN_ON and SCREEN_OFF; may pause playing media when the screen turns off
public class ScreenReceiver extends BroadcastReceiver {
    /**
     * Set on the receiving thread before the background thread starts, so it changes even if the
     * listener calls fail.
     */
    public static boolean IsScreenOn = true;
    /**
     * Pausing on screen off needs both this static switch and the PauseOnScreenOff preference to
     * be true; the switch defaults to false.
     */
    public static boolean PauseOnScreenOff = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        try{
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            IsScreenOn = false;
        	
            new BackgroundThread("ScreenOff"){

				@Override
				protected void OnRun() {
					// Any throwable, including one from an absent listener, is swallowed here, so
					// a failed relay does not escape the thread.
					try {
						EventBus.PowerLockEvents().screenOff();
						if(PauseOnScreenOff && Preferences.Current().PauseOnScreenOff()){
							EventBus.MediaButtonEvents().pause("OnScreenOff", true);
						}
					} catch (Throwable e) {
					}
					
				}
            	
            }.start();
	            
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            IsScreenOn = true;
            
            new BackgroundThread("ScreenOn"){

				@Override
				protected void OnRun() {
					try {
							EventBus.PowerLockEvents().screenOn();
					} catch (Throwable e) {
					}
					
				}
            	
            }.start();
        }
        }
        catch(Throwable ex){
        }
    }
}
