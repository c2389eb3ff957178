// Stand-in for the ExoPlayer r1 library class: the HLS chunk source; it holds its playlist.
package com.google.android.exoplayer.f;

public class c {
  final h playlist;

  public c(boolean isMaster, com.google.android.exoplayer.i.p dataSource, h playlist, b selector,
      com.google.android.exoplayer.i.j bandwidthMeter, l timestampAdjusterProvider, int adaptiveMode) {
    this.playlist = playlist;
  }
}
