/*
 * Holds one shared record of whether the app owns audio focus and whether a playing track was
 * ducked because focus was lost. acquire builds the helper once, with a callback that ducks,
 * restores or pauses the current track in the now-playing queue, and then requests focus. Ducking
 * and restoring are skipped while a cast session is active.
 */
package com.calrazo.homedj.domain;

import com.calrazo.Logger;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.cast.CastManager;

public class AudioFocus {
    private static AudioFocus _self;
    AudioFocusHelper mAudioFocusHelper = null;
    AudioFocusEnum mAudioFocus = AudioFocusEnum.NoFocusNoDuck;
    /**
     * Set when a focus loss ducked a playing track. A later focus gain then undoes the duck, and
     * release keeps focus instead of abandoning it.
     */
    public boolean PausedByLostFocus;

    /**
     * Returns the single instance, creating it on the first call.
     */
    public static AudioFocus Current() {
        if(_self == null) _self = new AudioFocus();
        return _self;
    }

    public void init(){
    }
    /** Abandons audio focus unless playback was paused because focus was lost. */
    void release() {
        if(mAudioFocusHelper != null && !PausedByLostFocus) mAudioFocusHelper.abandonFocus();
    }

    public void acquire() {
        // The helper and its callback are built only on the first call; later calls just request
        // focus again.
        if(mAudioFocusHelper == null) mAudioFocusHelper = new AudioFocusHelper(MyApp.GetApplicationContext(), new MusicFocusable() {
            @Override
            public void onGainedAudioFocus() {
                if(CastManager.Disabled || !CastManager.Current().isActive()){
                    if(AudioFocus.this.PausedByLostFocus){
                        try{
                            NowPlayingQueue.Current().UnDuck();
                        }catch(Throwable e){}
                        PausedByLostFocus = false;
                    }
                }
            }

            @Override
            public void onLostAudioFocus(boolean canDuck) {
                try {
                    if (CastManager.Disabled || !CastManager.Current().isActive()) {
                        // Only a loss while focus is held affects playback, so a loss reported
                        // before any grant is ignored.
                        if (mAudioFocus == AudioFocusEnum.Focused) {
                            TrackPlayer track;
                            track = NowPlayingQueue.Current().get_CurrentTrack();
                            if(track != null && track.IsPlaying()){
                                PausedByLostFocus = true;
                                NowPlayingQueue.Current().Duck(canDuck, track);
                            }
                        }
                    }
                }
                catch(Exception e){ Logger.Error.Write(e);}
            }

            @Override
            public void onRemoveFocus() {
                try {
                    if (NowPlayingQueue.Current() != null) {
                        TrackPlayer track = NowPlayingQueue.Current().get_CurrentTrack();
                        // Without a current track, returns here and leaves both flags unchanged.
                        if (track == null) return;
                        if (track.IsPlaying()) {
                            NowPlayingQueue.Current().Pause(true);
                        }
                    }
                    // Clearing the marker keeps a later focus gain from undoing a duck that no
                    // longer applies.
                    PausedByLostFocus = false;
                    mAudioFocus = AudioFocusEnum.NoFocusNoDuck;
                }
                catch (Throwable e){
                    Logger.Error.Write(e);
                }
            }
        });
        // mAudioFocus becomes Focused only when the system grants the request; a refusal leaves
        // the previous state in place.
        if (mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocusEnum.Focused;
        }
    }

    enum AudioFocusEnum { NoFocusNoDuck, NoFocusCanDuck, Focused };
}
