// Stand-in for Google Cast's MediaStatus: the stand-in receiver's player state.
package com.google.android.gms.cast;

public class MediaStatus {

    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    /**
     * Cast's MediaStatus also defines PLAYER_STATE_UNKNOWN and PLAYER_STATE_BUFFERING, which this
     * stub leaves out.
     */
    public static final int PLAYER_STATE_PAUSED = 3;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_ERROR = 4;

    private final int _playerState;
    private final int _idleReason;

    MediaStatus(int playerState, int idleReason) {
        _playerState = playerState;
        _idleReason = idleReason;
    }

    public int getPlayerState() {
        return _playerState;
    }

    public int getIdleReason() {
        return _idleReason;
    }
}
