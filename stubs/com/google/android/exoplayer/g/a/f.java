// Stand-in for the ExoPlayer r1 library class: the ID3 PRIV frame.
package com.google.android.exoplayer.g.a;

public class f extends d {
  /** Owner. */
  public String a;
}
