// Stand-in for the ExoPlayer r1 library class: the codec selector (its default instance).
package com.google.android.exoplayer;

public class o {
  public static final o a = new o();

  private o() {
  }
}
