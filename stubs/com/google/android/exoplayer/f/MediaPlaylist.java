// Stand-in for the ExoPlayer r1 library class: the HLS media playlist.
package com.google.android.exoplayer.f;

public class MediaPlaylist extends h {
  /** The sum of the #EXTINF durations, in ms. */
  public final long durationMs;

  MediaPlaylist(long durationMs) {
    this.durationMs = durationMs;
  }
}
