// Stand-in for the ExoPlayer r1 library class: the ID3 TXXX frame.
package com.google.android.exoplayer.g.a;

public class h extends d {
  /** Description (a) and value (b). */
  public String a;
  public String b;
}
