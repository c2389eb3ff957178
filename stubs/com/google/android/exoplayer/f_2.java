// Stand-in for the ExoPlayer r1 library class: the player's load control.
package com.google.android.exoplayer;

public class f_2 {
  public f_2(com.google.android.exoplayer.i.i allocator) {
  }
}
