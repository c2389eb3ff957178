// Stand-in for the ExoPlayer r1 library class: the HLS timestamp adjuster provider.
package com.google.android.exoplayer.f;

public class l {
  public l() {
  }
}
