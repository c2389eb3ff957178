// Stand-in for the Cast framework's remote player client
// (com.google.android.gms.cast.framework.media.RemoteMediaClient). load() keeps the MediaInfo and
// reports PLAYING (PAUSED if not autoplay) at the given position; setPlayerState() lets a test act
// as the receiver. Each status is applied and reported (every listener's onStatusUpdated) in a
// task posted to the main thread, in order.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    public interface Listener {
        void onMetadataUpdated();

        void onStatusUpdated();

        void onPreloadStatusUpdated();

        void onQueueStatusUpdated();

        void onSendingRemoteMediaRequest();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private volatile MediaInfo mediaInfo;
    private volatile MediaStatus mediaStatus;
    private volatile long streamDuration;

    /** Made by CastSession; public only because CastSession lives in another package. */
    public RemoteMediaClient() {
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void load(MediaInfo info, boolean autoplay, long playPositionMs) {
        mediaInfo = info;
        setPlayerState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, playPositionMs);
    }

    /** The last status delivered on the main thread; null until a load's status arrives. */
    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /** Test-facing: what the last load() sent to the receiver (null before any load). */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** Milliseconds; 0 unless a test set it with setStreamDuration. */
    public long getStreamDuration() {
        return streamDuration;
    }

    /** Test-facing: the length the receiver reports for the loaded stream, in milliseconds. */
    public void setStreamDuration(long durationMs) {
        streamDuration = durationMs;
    }

    /**
     * Test-facing: the receiver's player moves to the given MediaStatus.PLAYER_STATE_* at the
     * given position (ms). Like a receiver message, this arrives on the main thread: a posted task
     * sets the status that getMediaStatus() returns, then calls each listener's onStatusUpdated.
     */
    public void setPlayerState(int playerState, long positionMs) {
        final MediaStatus status = new MediaStatus(playerState, positionMs);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mediaStatus = status;
                for (Listener l : listeners) {
                    l.onStatusUpdated();
                }
            }
        });
    }
}
