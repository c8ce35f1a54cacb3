/*
 * A common contract for local and remote playback, so callers drive either the same way: set a
 * source, prepare, start, then pause, seek, chain a next player or release. Events reach a single
 * IPlayerListener set with setListener.
 */
package com.calrazo.homedj.players;

import com.calrazo.homedj.Model.Track;

import java.io.IOException;

public interface IPlayer{
    void setDataSource(String path, Track track, String mimeType) throws IOException;

    void prepareAsync() throws IOException;

    void start(int fromPos);

    void pause();

    void release();

    void setVolume(float volume);

    int get_AudioSessionId();

    void set_AudioSessionId(int sessionId);

    void isPlaying(boolean value);

    boolean isPlaying();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int pos);

    boolean setNextPlayer(IPlayer player);

    public void setListener(IPlayerListener listener);


     /**
      * Callbacks an IPlayer raises; OnFailed carries numeric what and extra codes, which the
      * players here fill with -1007 or 1004.
      */
     interface IPlayerListener {
        void OnPrepared(IPlayer sender);
        boolean OnFailed(IPlayer sender, Exception e, int what, int extra);
        void OnBufferUpdated(IPlayer sender, int progress);
        void OnCompleted(IPlayer sender);
        void OnNextPlayerSet(boolean result);
        void OnSeekCompleted(IPlayer sender, int position);
    }
}
