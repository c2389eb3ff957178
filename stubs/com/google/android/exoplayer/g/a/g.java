// Stand-in for the ExoPlayer r1 library class: the ID3 comment frame.
package com.google.android.exoplayer.g.a;

public class g extends d {
  /** Description. */
  public String a;
}
