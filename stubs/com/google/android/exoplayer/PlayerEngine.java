// Stand-in for the ExoPlayer r1 library class: the player engine behind the player interface (i_2).
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain player clock. prepare goes PREPARING at once, then BUFFERING and READY on the next
 * turns of the main looper. While READY with playWhenReady the position advances with
 * SystemClock.elapsedRealtime; when it reaches the duration the state becomes ENDED (a delayed
 * message on the main looper checks for it). Listeners are called on the main thread.
 */
public final class PlayerEngine implements i_2 {
  /** Used when no sample source knows the duration. */
  public static final long DEFAULT_DURATION_MS = 10000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
  private final Runnable endCheck = new Runnable() {
    @Override
    public void run() {
      if (advancing() && getCurrentPosition() >= durationMs) {
        setState(STATE_ENDED);
      } else {
        schedule();
      }
    }
  };

  private int state = STATE_IDLE;
  private boolean playWhenReady;
  private long durationMs = UNKNOWN_TIME;
  private long positionMs;
  private long baseRealtime;

  @Override
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public void prepare(z... renderers) {
    durationMs = DEFAULT_DURATION_MS;
    long known = UNKNOWN_TIME;
    for (z renderer : renderers) {
      if (renderer != null) {
        for (v source : renderer.sources) {
          if (source != null) {
            known = Math.max(known, source.durationMs());
          }
        }
      }
    }
    if (known > 0) {
      durationMs = known;
    }
    positionMs = Math.min(positionMs, durationMs);
    setState(STATE_PREPARING);
    handler.post(() -> setState(STATE_BUFFERING));
    handler.post(() -> setState(STATE_READY));
  }

  @Override
  public int getPlaybackState() {
    return state;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady != playWhenReady) {
      freeze();
      this.playWhenReady = playWhenReady;
      schedule();
      notifyListeners();
    }
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void seekTo(long ms) {
    positionMs = Math.max(0, durationMs == UNKNOWN_TIME ? ms : Math.min(ms, durationMs));
    baseRealtime = SystemClock.elapsedRealtime();
    if (state == STATE_ENDED) {
      setState(STATE_READY);
    } else {
      schedule();
    }
  }

  @Override
  public long getCurrentPosition() {
    if (!advancing()) {
      return positionMs;
    }
    return Math.min(positionMs + SystemClock.elapsedRealtime() - baseRealtime, durationMs);
  }

  @Override
  public long getDuration() {
    return durationMs;
  }

  @Override
  public int getBufferedPercentage() {
    return state == STATE_READY || state == STATE_ENDED ? 100 : 0;
  }

  @Override
  public void release() {
    handler.removeCallbacksAndMessages(null);
    listeners.clear();
    freeze();
    state = STATE_IDLE;
  }

  private boolean advancing() {
    return state == STATE_READY && playWhenReady;
  }

  /** Fixes the position reached so far as the new base. */
  private void freeze() {
    positionMs = getCurrentPosition();
    baseRealtime = SystemClock.elapsedRealtime();
  }

  private void schedule() {
    handler.removeCallbacks(endCheck);
    if (advancing()) {
      handler.postDelayed(endCheck, Math.max(0, durationMs - positionMs));
    }
  }

  private void setState(int newState) {
    freeze();
    state = newState;
    schedule();
    notifyListeners();
  }

  private void notifyListeners() {
    for (Listener listener : listeners) {
      listener.onPlayerStateChanged(playWhenReady, state);
    }
  }
}
