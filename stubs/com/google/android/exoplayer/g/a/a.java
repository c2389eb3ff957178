// Stand-in for the ExoPlayer r1 library class: the ID3 APIC frame.
package com.google.android.exoplayer.g.a;

public class a extends d {
  /** MIME type (a) and description (b). */
  public String a;
  public String b;
}
