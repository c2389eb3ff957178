// Stand-in for the ExoPlayer r1 library class: the player interface (PlayerEngine implements it).
package com.google.android.exoplayer;

public interface i_2 {
  int STATE_IDLE = 1;
  int STATE_PREPARING = 2;
  int STATE_BUFFERING = 3;
  int STATE_READY = 4;
  int STATE_ENDED = 5;

  /** -1: the duration is not known yet. */
  long UNKNOWN_TIME = -1;

  interface Listener {
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
  }

  void addListener(Listener listener);

  void prepare(z... renderers);

  int getPlaybackState();

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  void seekTo(long positionMs);

  long getCurrentPosition();

  long getDuration();

  int getBufferedPercentage();

  void release();
}
