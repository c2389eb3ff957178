// Stand-in for the ExoPlayer r1 library class: the chunk format evaluator (and its adaptive kind).
package com.google.android.exoplayer.b;

public interface k {
  class a implements k {
    public a(com.google.android.exoplayer.i.j bandwidthMeter) {
    }
  }
}
