// Stand-in for the ExoPlayer r1 library class: the ID3 GEOB frame.
package com.google.android.exoplayer.g.a;

public class c extends d {
  /** MIME type (a), file name (b) and description (c). */
  public String a;
  public String b;
  public String c;
}
