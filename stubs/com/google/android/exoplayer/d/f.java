// Stand-in for the ExoPlayer r1 library class: the unsupported-DRM exception.
package com.google.android.exoplayer.d;

public class f extends Exception {
  /** The reason; 1 is an unsupported scheme. */
  public final int a;

  public f(int reason) {
    this.a = reason;
  }
}
