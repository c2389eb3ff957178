// Stand-in for the ExoPlayer r1 library class: the player control (MediaPlayerControl over the player).
package com.google.android.exoplayer.j;

import android.widget.MediaController;

import com.google.android.exoplayer.i_2;

public class q implements MediaController.MediaPlayerControl {
  private final i_2 player;

  public q(i_2 player) {
    this.player = player;
  }

  @Override
  public void start() {
    player.setPlayWhenReady(true);
  }

  @Override
  public void pause() {
    player.setPlayWhenReady(false);
  }

  @Override
  public void seekTo(int timeMillis) {
    // This passes the time straight on, whereas the library's control seeks to 0 when the duration
    // is unknown and otherwise clamps to the duration.
    player.seekTo(timeMillis);
  }

  @Override
  public boolean isPlaying() {
    return player.getPlayWhenReady();
  }

  @Override
  public int getCurrentPosition() {
    return (int) player.getCurrentPosition();
  }

  @Override
  public int getDuration() {
    long duration = player.getDuration();
    return duration == i_2.UNKNOWN_TIME ? 0 : (int) duration;
  }

  @Override
  public int getBufferPercentage() {
    return player.getBufferedPercentage();
  }

  @Override
  public boolean canPause() {
    return true;
  }

  @Override
  public boolean canSeekBackward() {
    return true;
  }

  @Override
  public boolean canSeekForward() {
    return true;
  }

  @Override
  public int getAudioSessionId() {
    return 0;
  }
}
