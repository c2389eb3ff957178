/*
 * Logs each player state change, error and video size, stamped with the seconds since start() was
 * called; stop() logs the total time.
 */
package com.sellevik.vod.utility;

import android.os.SystemClock;
import android.util.Log;

/**
 * Logs the player's state changes, errors and video sizes, each with the seconds since start.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
    DemoPlayer.InternalErrorListener {

  private static final String TAG = "EventLogger";

  /**
   * Stays 0 until start(), so lines logged before it are stamped with the seconds since the device
   * booted, the base elapsedRealtime counts from.
   */
  private long sessionStartTimeMs;

  public void start() {
    sessionStartTimeMs = SystemClock.elapsedRealtime();
    Log.d(TAG, "Logging started");
  }

  public void stop() {
    Log.d(TAG, "Logging stopped after " + getSessionTimeString() + " s");
  }

  @Override
  public void onStateChanged(boolean playWhenReady, int state) {
    Log.d(TAG, getSessionTimeString() + " s: state " + getStateString(state)
        + (playWhenReady ? ", playing when ready" : ", paused"));
  }

  @Override
  public void onError(Exception e) {
    Log.e(TAG, getSessionTimeString() + " s: player error", e);
  }

  @Override
  public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
      float pixelWidthHeightRatio) {
    Log.d(TAG, getSessionTimeString() + " s: video " + width + "x" + height + ", rotation "
        + unappliedRotationDegrees + ", pixel ratio " + pixelWidthHeightRatio);
  }

  private String getSessionTimeString() {
    // Locale.US keeps the decimal point a dot; for example 1530 ms after start gives "1.53".
    return String.format(java.util.Locale.US, "%.2f",
        (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
  }

  /**
   * Codes outside the five states print as unknown.
   */
  private static String getStateString(int state) {
    switch (state) {
      case DemoPlayer.STATE_IDLE:
        return "idle";
      case DemoPlayer.STATE_PREPARING:
        return "preparing";
      case DemoPlayer.STATE_BUFFERING:
        return "buffering";
      case DemoPlayer.STATE_READY:
        return "ready";
      case DemoPlayer.STATE_ENDED:
        return "ended";
      default:
        return "unknown";
    }
  }
}
