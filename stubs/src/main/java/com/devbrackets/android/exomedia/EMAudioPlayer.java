// Stand-in for ExoMedia's EMAudioPlayer (the library is not served with the API this app calls).
// It plays through android.media.MediaPlayer; callbacks arrive on the looper it was created on.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;

public class EMAudioPlayer {

    private final MediaPlayer _mediaPlayer = new MediaPlayer();
    private final Handler _handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private boolean _prepared;
    private boolean _released;
    private boolean _startWhenPrepared;
    private int _pendingSeek = -1;

    private OnPreparedListener _preparedListener;
    private OnErrorListener _errorListener;
    private OnBufferUpdateListener _bufferUpdateListener;
    private OnCompletionListener _completionListener;
    private OnSeekCompletionListener _seekCompletionListener;

    /**
     * The context is ignored here, while ExoMedia's EMAudioPlayer uses it to set up its playback
     * backend.
     */
    public EMAudioPlayer(Context context) {
        _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                _prepared = true;
                if (_pendingSeek >= 0) {
                    _mediaPlayer.seekTo(_pendingSeek);
                    _pendingSeek = -1;
                }
                if (_startWhenPrepared) {
                    _startWhenPrepared = false;
                    _mediaPlayer.start();
                }
                if (_preparedListener != null)
                    _preparedListener.onPrepared();
            }
        });
        _mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                _prepared = false;
                return _errorListener != null && _errorListener.onError();
            }
        });
        _mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (_bufferUpdateListener != null)
                    _bufferUpdateListener.onBufferingUpdate(percent);
            }
        });
        _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (_completionListener != null)
                    _completionListener.onCompletion();
            }
        });
        _mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (_seekCompletionListener != null)
                    _seekCompletionListener.onSeekComplete();
            }
        });
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        _preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        _errorListener = listener;
    }

    public void setOnBufferUpdateListener(OnBufferUpdateListener listener) {
        _bufferUpdateListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        _completionListener = listener;
    }

    public void setOnSeekCompletionListener(OnSeekCompletionListener listener) {
        _seekCompletionListener = listener;
    }

    @SuppressWarnings("deprecation")
    public void setAudioStreamType(int streamType) {
        _mediaPlayer.setAudioStreamType(streamType);
    }

    public void setDataSource(Context context, Uri uri) {
        _prepared = false;
        try {
            _mediaPlayer.setDataSource(context, uri);
        } catch (Exception e) {
            // reported as a playback error by prepareAsync
        }
    }

    public void prepareAsync() {
        try {
            _mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_released)
                        return;
                    if ((_errorListener == null || !_errorListener.onError()) && _completionListener != null)
                        _completionListener.onCompletion();
                }
            });
        }
    }

    public void start() {
        if (_prepared)
            _mediaPlayer.start();
        else
            _startWhenPrepared = true;
    }

    public void pause() {
        _startWhenPrepared = false;
        if (_prepared)
            _mediaPlayer.pause();
    }

    public void release() {
        _released = true;
        _prepared = false;
        _mediaPlayer.release();
    }

    public void setVolume(float left, float right) {
        if (!_released)
            _mediaPlayer.setVolume(left, right);
    }

    public int getAudioSessionId() {
        return _released ? 0 : _mediaPlayer.getAudioSessionId();
    }

    public boolean isPlaying() {
        return _prepared && _mediaPlayer.isPlaying();
    }

    public int getDuration() {
        return _prepared ? _mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return _prepared ? _mediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(int milliseconds) {
        if (_prepared)
            _mediaPlayer.seekTo(milliseconds);
        else
            _pendingSeek = milliseconds;
    }
}
