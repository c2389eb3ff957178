// Stand-in for the ExoPlayer r1 library class: the sample source interface.
package com.google.android.exoplayer;

public interface v {
  /** The media's duration in ms when this source knows it, else -1. */
  default long durationMs() {
    return -1;
  }
}
