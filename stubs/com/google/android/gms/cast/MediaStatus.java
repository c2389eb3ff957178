// Stand-in for the Cast receiver's player status (com.google.android.gms.cast.MediaStatus). The
// public constructor is the stand-in's own: RemoteMediaClient (another package) makes these.
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;

    private final int playerState;
    private final long streamPosition;

    public MediaStatus(int playerState, long streamPositionMs) {
        this.playerState = playerState;
        this.streamPosition = streamPositionMs;
    }

    public int getPlayerState() {
        return playerState;
    }

    /** Milliseconds. */
    public long getStreamPosition() {
        return streamPosition;
    }
}
