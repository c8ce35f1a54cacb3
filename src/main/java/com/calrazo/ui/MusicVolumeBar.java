/*
 * Circular seek bar tied to the music stream volume. While the bar is attached to a window, a
 * timer fires once a second and posts SetupCurrentVolume to the main thread. That method reloads
 * the maximum and current volume from the optional listener, or from AudioManager when the
 * listener returns a negative value. The _initializing flag marks these updates so the change
 * handler skips them, and _touched stops polling from moving the thumb while the user drags. A
 * user change goes to the listener's onChange first and reaches AudioManager only when onChange
 * returns false.
 */
package com.calrazo.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

public class MusicVolumeBar extends CircularSeekBar {

    private boolean _initializing;
    private AudioManager _audioManager;
    /**
     * Last maximum read by SetupCurrentVolume; it is 0 until the first poll.
     */
    private int _maxVolume = 0;
    private boolean _touched;
    private Timer _timer;
    private OnMusicVolumeListener _listener;

    public MusicVolumeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    public MusicVolumeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public MusicVolumeBar(Context context) {
        super(context);
        initialize();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On a repeated attach, the old timer is cancelled before a new one is made.
        if (_timer != null) {
            _timer.cancel();
            _timer.purge();
        }
        _timer = new Timer();
        // First poll after one second, then one every second. The timer thread only posts, so the
        // view and audio calls run on the main looper.
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SetupCurrentVolume();
                            } catch (Throwable ignore) {}
                        }
                    });
                } catch (Throwable ignore) {}
            }
        }, 1000, 1000);
    }

    public void setOnMusicVolumeListener(OnMusicVolumeListener listener) {
        _listener = listener;
        initialize();
    }

    private void SetupCurrentVolume() {
         // Skipped while the user is dragging, so a poll does not fight the touch position.
         if (!_touched) {
             try {
                // Set before setMax and setProgress so onProgressChanged ignores them instead of
                // writing the volume back; finally resets it even if a call throws.
                _initializing = true;
                _maxVolume = onGetMax();
                if (getMax() != _maxVolume) setMax(_maxVolume);
                int streamVolumeCurrent = -1;
                if (_listener != null) streamVolumeCurrent = _listener.onGetCurrent();
                // With no listener, or a negative value from it, the system STREAM_MUSIC volume is
                // used. Example: the listener returns -1 and AudioManager reports 7, so progress
                // becomes 7.
                if (streamVolumeCurrent < 0)
                    streamVolumeCurrent = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Updates only when the value differs and fits within the maximum; a value of 20
                // with a maximum of 15 is ignored.
                if (getProgress() != streamVolumeCurrent && streamVolumeCurrent <= getMax())
                    setProgress(streamVolumeCurrent);
             } finally {
                 _initializing = false;
             }
         }
     }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (_timer != null) {
            _timer.cancel();
            _timer.purge();
        }
        // Nulled so the next attach builds a fresh Timer, because a cancelled Timer cannot be
        // scheduled again.
        _timer = null;
    }

    /**
     * The listener's maximum is used when it is not negative; otherwise AudioManager's
     * STREAM_MUSIC maximum.
     */
    private int onGetMax() {
        int ret = -1;
        if (_listener != null) ret = _listener.onGetMax();
        if (ret < 0) ret = _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return ret;
    }

    /**
     * Runs from each constructor and again from setOnMusicVolumeListener. Each run installs a new
     * change listener, but fetches AudioManager only once.
     */
    public void initialize() {
        if (_audioManager == null)
            _audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        setOnSeekBarChangeListener(new OnCircularSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                _touched = false;
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                // Together with onStopTrackingTouch, marks a drag that the poller checks.
                _touched = true;
            }

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar,
                                          int progress, boolean fromUser) {

                // Ignores only progress set by SetupCurrentVolume; any other change, from the user
                // or from code, sets the volume.
                if (!_initializing) {
                    int volume = progress;
                    boolean handled = false;
                    if (_listener != null) handled = _listener.onChange(volume);
                    // Flags of 0 change the volume without showing the system volume UI.
                    if (!handled) _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                }
            }
        });
    }

    /**
     * A negative value from onGetCurrent or onGetMax means AudioManager is used instead; onChange
     * returns true when it has handled the new position itself.
     */
    public interface OnMusicVolumeListener {
        int onGetCurrent();
        int onGetMax();
        boolean onChange(int position);
    }
}
