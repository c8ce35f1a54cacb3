/*
 * Picks the IPlayer for a track: a cast player while casting is active, otherwise the ExoPlayer or
 * MediaPlayer wrapper, depending on preferences.
 */
package com.calrazo.homedj.players;

import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.cast.CastManager;

public class PlayerFactory {

    
    
    public static IPlayer getPlayer(String title, int duration){
	
	// Casting takes priority over the ExoPlayer preference, and the title is not passed to
	// CastPlayer.
	if (CastManager.Current().isActive())
	{
	    return new CastPlayer(duration);
	}
	else
	{
	    if (Preferences.Current().UseExoPlayer()){
		return new MyExoPlayer(title);
	    }
	    else{
		return new MyMediaPlayer(title, duration);
	    }
	}
	
    }
    
}
