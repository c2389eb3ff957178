// Stand-in for the ExoPlayer r1 library class: the codec utility (holder of its decoder-query exception).
package com.google.android.exoplayer;

public class q {
  public static class b extends Exception {
  }
}
