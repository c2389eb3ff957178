// Stand-in for the ExoPlayer r1 library class: the SmoothStreaming chunk source.
package com.google.android.exoplayer.h;

public class b {
  public b(com.google.android.exoplayer.j.j<c> manifestFetcher, a trackSelector,
      com.google.android.exoplayer.i.p dataSource, com.google.android.exoplayer.b.k formatEvaluator,
      long liveEdgeLatencyMs) {
  }
}
