/*
 * Wraps an ExoMedia EMAudioPlayer as an IPlayer for local playback. It registers itself as the
 * player's prepared, error, buffering, completion and seek listener and forwards each event to the
 * IPlayerListener. The constructor creates the underlying player on the main thread and blocks
 * until it exists. Each instance increments MusicPlayer.InstanceCounter, and release decrements it
 * under a shared static lock. A player given to setNextPlayer is started from 0 when this one
 * completes, before OnCompleted is raised.
 */
package com.calrazo.homedj.players;

import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntRange;

import com.devbrackets.android.exomedia.EMAudioPlayer;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;
import com.calrazo.Logger;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.domain.MusicPlayer;

import java.io.IOException;

public class MyExoPlayer implements IPlayer,
        OnPreparedListener,
        OnErrorListener,
        OnBufferUpdateListener,
        OnCompletionListener,
        OnSeekCompletionListener{

    protected  int audioStreamType = AudioManager.STREAM_MUSIC;
    private EMAudioPlayer _player;
    private String _title;
    private IPlayerListener _listener;
    private IPlayer _nextPlayer;

    public MyExoPlayer(String title){

        // The counter is shared by all instances, so every update goes through the class-wide
        // _lock.
        synchronized (_lock){
            MusicPlayer.InstanceCounter++;
        }

        _title = title;

        // The EMAudioPlayer is built on the main looper while this thread polls every 250 ms until
        // it appears; if interrupted, the loop stops and the listener setup below runs anyway.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _player = new EMAudioPlayer(MyApp.GetApplicationContext());
                _player.setAudioStreamType(audioStreamType);
            }
        });

        while (_player==null){
            //wait
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                break;
            }
        }

        _player.setOnPreparedListener(this);
        _player.setOnErrorListener(this);
        _player.setOnBufferUpdateListener(this);
        _player.setOnCompletionListener(this);
        _player.setOnSeekCompletionListener(this);
    }


    private int _tempAudioSessionId;

    @Override
    public void set_AudioSessionId(int sessionId){
        _tempAudioSessionId = sessionId;
    }

    @Override
    public void setDataSource(String path, Track track, String mimeType) throws IOException {
        // Track and MIME type are ignored; the path is parsed as a Uri and opened with the
        // application context.
        _player.setDataSource(MyApp.GetApplicationContext(), Uri.parse(path));
    }

    @Override
    public void prepareAsync() throws IOException {
        _player.prepareAsync();
    }

    @Override
    public void start(int fromPos) {
        _player.start();
    }

    @Override
    public void pause() {
        _player.pause();
    }

    @Override
    public void release() {
        _player.setOnPreparedListener(null);
        _player.setOnErrorListener(null);
        _player.setOnBufferUpdateListener(null);
        _player.setOnCompletionListener(null);
        _player.setOnSeekCompletionListener(null);
        _player.release();
        _nextPlayer = null;
        synchronized (_lock){
            MusicPlayer.InstanceCounter--;
        }
    }

    @Override
    public void setVolume(float volume) {
        _player.setVolume(volume, volume);
    }

    @Override
    public int get_AudioSessionId() {
        // Reports 0 instead of the player's own session id when the UseGlobalSessionID preference
        // is on.
        return Preferences.Current().UseGlobalSessionID() ? 0 : _player.getAudioSessionId();
    }

    @Override
    public void isPlaying(boolean value) {

    }

    @Override
    public boolean isPlaying() {
        return _player.isPlaying();
    }

    @Override
    public int getDuration() {
        return _player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return _player.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        _player.seekTo(pos);
    }

    @Override
    public boolean setNextPlayer(IPlayer player) {
        _nextPlayer = player;
        if(_listener!=null)
            _listener.OnNextPlayerSet(_nextPlayer!=null);
        return _nextPlayer != null;
    }

    /**
     * Static, so all instances lock on the same object while changing the instance counter.
     */
    private static Object _lock = new Object();

    @Override
    public void setListener(IPlayerListener listener){
        _listener = listener;
    }

    @Override
    public void onPrepared() {
        if(_listener != null)
            _listener.OnPrepared(this);

    }

    @Override
    public boolean onError() {
        Exception ex = new Exception("Playback failed");
        Logger.Error.Write(ex);
        if(_listener != null)
            _listener.OnFailed(this, ex, 1004, 0);
        return false;
    }


    @Override
    public void onBufferingUpdate( @IntRange(from = 0, to = 100) int percent) {
        if(_listener!=null){
            _listener.OnBufferUpdated(this, percent);
        }
    }

    @Override
    public void onCompletion() {

        if(_listener!=null){
            if(_nextPlayer!=null)
                _nextPlayer.start(0);
            _listener.OnCompleted(this);
        }
    }

    @Override
    public void onSeekComplete() {
        if(_listener!=null){
            _listener.OnSeekCompleted(this, _player.getCurrentPosition());
        }
    }
}
