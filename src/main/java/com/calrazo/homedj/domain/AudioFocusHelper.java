/*
 * Wraps the system AudioManager focus calls for music playback and turns focus change codes into
 * calls on a MusicFocusable. requestFocus and abandonFocus share a class-wide lock and the same
 * listener. Abandoning focus also tells the focusable that focus was removed.
 */
package com.calrazo.homedj.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;

import com.calrazo.Logger;

@SuppressLint("NewApi")
class AudioFocusHelper {
    AudioManager mAM;
    MusicFocusable mFocusable;
    private AudioManager.OnAudioFocusChangeListener _listener;
    /**
     * Static, so requests and abandons from every helper instance run one at a time.
     */
    private static Object _lock = new Object();

    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
        // The same listener object is passed to both request and abandon, because the system
        // matches an abandon against the listener that requested focus.
        _listener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                onAudioFocusChangeImpl(focusChange);
            }
        };
    }

    public boolean requestFocus() {
        boolean result;
        synchronized (_lock) {
            // Only AUDIOFOCUS_REQUEST_GRANTED counts as success; any other result returns false
            // and triggers no callback.
            result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(_listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        return result;
    }

    public boolean abandonFocus() {
        boolean result;
        synchronized (_lock) {
            try {
                result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(_listener);
                // The focusable is notified after abandoning, whether or not the system reported
                // success.
                if(mFocusable != null) mFocusable.onRemoveFocus();
                if(Logger.I.IsEnabled) Logger.I.Write(this,"",String.format("Is Focus released? %b", result));

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including one thrown from onRemoveFocus, is reported as focus not
                // released.
                result = false;
            }
        }
        return result;
    }

    // handles focus changes reported to the listener
    private void onAudioFocusChangeImpl(int focusChange) {

        if(mFocusable == null) {
            Logger.Error.Write(this,"", "Focusable isntance not set");
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            // A permanent loss is forwarded as a loss without ducking, so playback pauses.
            case AudioManager.AUDIOFOCUS_LOSS:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            // A transient gain that allows ducking triggers nothing.
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                break;
        }
    }

}
