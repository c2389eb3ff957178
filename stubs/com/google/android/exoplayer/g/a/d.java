// Stand-in for the ExoPlayer r1 library class: the ID3 frame base.
package com.google.android.exoplayer.g.a;

public abstract class d {
  /** The frame id. */
  public String e;
}
