/*
 * Wraps the base player so that seeks, pauses and starts also send watch events through a
 * SessionManager, each before the base call runs. Positions go out in whole seconds by integer
 * division, so 90500 ms becomes 90.
 */
package com.sellevik.vod.utility;

import android.util.Log;

import com.google.android.exoplayer.i_2;

public class WatchTrackingPlayer extends com.google.android.exoplayer.j.q {
    SessionManager sessionTracker;

    public WatchTrackingPlayer(i_2 sampleSource, SessionManager tracker) {
        super(sampleSource);
        this.sessionTracker = tracker;
    }

    @Override
    public void seekTo(int timeMillis) {
        // A seek reports only while playing: a pause, then a seek, both at the target time rather
        // than the time being left.
        if(this.isPlaying()) {
            sessionTracker.sendEvent(ApiConstants.pauseAction, timeMillis / 1000);
            Log.i("TrackWatchEvent", "Pause: " + (timeMillis / 1000));
            sessionTracker.sendEvent(ApiConstants.seekAction, timeMillis / 1000);
            Log.i("TrackWatchEvent", "Seek: " + (timeMillis / 1000));
        }
        super.seekTo(timeMillis);
    }

    @Override
    public void pause() {
        // The position is read before super.pause, so the event carries the time at which playback
        // stops.
        sessionTracker.sendEvent(ApiConstants.pauseAction, this.getCurrentPosition() / 1000);
        Log.i("TrackWatchEvent", "Pause: " + (this.getCurrentPosition() / 1000));
        super.pause();
    }

    @Override
    public void start() {
        // A start is reported as a seek at the current position, sent before playback begins.
        sessionTracker.sendEvent(ApiConstants.seekAction, this.getCurrentPosition() / 1000);
        Log.i("TrackWatchEvent", "Seek On Start: " + (this.getCurrentPosition() / 1000));
        super.start();
    }
}
